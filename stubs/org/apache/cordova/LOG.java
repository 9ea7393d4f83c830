// Stand-in for Cordova's Android framework (org.apache.cordova), which can't run here: see README.md.
package org.apache.cordova;

import android.util.Log;

/** Cordova's log helper, handing on to android.util.Log. */
public class LOG {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
