// Stand-in for Cordova's Android framework (org.apache.cordova), which can't run here: see README.md.
package org.apache.cordova;

import android.app.Activity;

/** What a plug-in reaches of its host: the activity. */
public interface CordovaInterface {
    Activity getActivity();
}
