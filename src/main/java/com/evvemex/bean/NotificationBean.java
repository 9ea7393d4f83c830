/*
 * startMusic creates a player for the sound and loops it; stopMusic stops and releases that player
 * and clears the field, so a second stop does nothing.
 */
package com.evvemex.bean;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * The sound of one notification: it loops from startMusic() until stopMusic().
 */
public class NotificationBean {
    private final Context context;
    private final Uri soundUri;
    private MediaPlayer mediaPlayer;

    public NotificationBean(Context context, Uri soundUri) {
        this.context = context;
        this.soundUri = soundUri;
    }

    public void startMusic() {
        // MediaPlayer.create returns null when the sound can't be prepared; then nothing plays and
        // stopMusic has nothing to release.
        mediaPlayer = MediaPlayer.create(context, soundUri);
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    public void stopMusic() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
