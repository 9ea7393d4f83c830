package com.evvemex;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's only activity: the Cordova page named by res/xml/config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
