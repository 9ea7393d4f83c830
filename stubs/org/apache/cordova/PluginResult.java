// Stand-in for Cordova's Android framework (org.apache.cordova), which can't run here: see README.md.
package org.apache.cordova;

import org.json.JSONObject;

/** One answer to the page: a status and a message, encoded as JSON text. */
public class PluginResult {
    /**
     * Cordova's enum has four more statuses before INVALID_ACTION, so getStatus numbers differ
     * here: INVALID_ACTION is 3, not 7.
     */
    public enum Status { NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR }

    private final Status status;
    private final String encodedMessage;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, (String) null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.encodedMessage = message == null ? "null" : JSONObject.quote(message);
    }

    public PluginResult(Status status, boolean b) {
        this.status = status;
        this.encodedMessage = Boolean.toString(b);
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.encodedMessage = message.toString();
    }

    public void setKeepCallback(boolean b) {
        this.keepCallback = b;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public int getStatus() {
        return status.ordinal();
    }

    public String getMessage() {
        return encodedMessage;
    }

    @Override
    public String toString() {
        return status + " " + encodedMessage + (keepCallback ? " (callback kept)" : "");
    }
}
