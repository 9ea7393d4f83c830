/*
 * Checks NotificationBeanManager's keyed set of sounds. Adding a bean under a key starts its loop,
 * and adding under a key already in use ends the old bean's player. Removing by key ends only that
 * bean's player, and removing all ends whatever is left. The create listener records players in
 * creation order, so index 2 is the third sound started.
 */
package com.evvemex.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationBeanManagerTest {

    @Test
    public void addedBeansPlayUntilRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        List<MediaPlayer> created = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            created.add(player);
            players.add(shadow);
        });
        Uri first = Uri.parse("file:///sounds/first.mp3");
        Uri second = Uri.parse("file:///sounds/second.mp3");
        for (Uri sound : new Uri[] {first, second}) {
            // Registering both files with a 1000 ms duration lets MediaPlayer.create prepare them.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        NotificationBeanManager manager = NotificationBeanManager.getInstance();

        manager.addNotificationBean("1", new NotificationBean(context, first));
        manager.addNotificationBean("2", new NotificationBean(context, second));
        assertEquals(State.STARTED, players.get(0).getState());
        assertEquals(State.STARTED, players.get(1).getState());
        assertTrue(created.get(0).isLooping());

        manager.addNotificationBean("2", new NotificationBean(context, first));
        // Replacing key 2 releases its old player, which the shadow reports as END, and starts a
        // new player for first.
        assertEquals(State.END, players.get(1).getState());
        assertEquals(State.STARTED, players.get(2).getState());

        manager.removeNotificationBean("1");
        // An unknown key is ignored without error and leaves the remaining player playing.
        manager.removeNotificationBean("unknown");
        assertEquals(State.END, players.get(0).getState());
        assertEquals(State.STARTED, players.get(2).getState());

        // Only the player for key 2 is still registered, so clearing ends it.
        manager.removeAllNotificationBean();
        assertEquals(State.END, players.get(2).getState());
    }
}
