/*
 * Builds the activity through its full setup, then checks that launching loads the start page and
 * wires both plug-ins to this activity and its web view.
 */
package com.evvemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dalvedor.cordova.rabbitmq.RabbitMqPlugin;

import org.apache.cordova.openmap.OpenMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsThePageAndCreatesThePlugins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The launch URL resolves to the bundled index.html, which the shadow WebView records as
        // its last load.
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) activity.appView.getView()).getLastLoadedUrl());
        assertTrue(activity.appView.getPlugin("OpenMap") instanceof OpenMap);
        RabbitMqPlugin rabbit = (RabbitMqPlugin) activity.appView.getPlugin("RabbitMqPlugin");
        // The RabbitMQ plug-in must see this activity both as its Cordova host and as its web
        // view's context.
        assertEquals(activity, rabbit.cordova.getActivity());
        assertEquals(activity, rabbit.webView.getContext());
    }
}
