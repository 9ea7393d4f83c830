// Stand-in for Cordova's Android framework (org.apache.cordova), which can't run here: see README.md.
package org.apache.cordova;

/**
 * The callback of one call from the page. Results go to the page's receiver until one is sent
 * without keepCallback; later ones are dropped, as Cordova does.
 */
public class CallbackContext {
    /** The page's side: what JavaScript's success and error callbacks would get. */
    public interface Receiver {
        void onResult(String callbackId, PluginResult result);
    }

    private final String callbackId;
    private final Receiver receiver;
    private boolean finished;

    public CallbackContext(String callbackId, Receiver receiver) {
        this.callbackId = callbackId;
        this.receiver = receiver;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        synchronized (this) {
            if (finished) {
                LOG.w("CallbackContext", "Attempted to send a second callback for ID: " + callbackId);
                return;
            }
            finished = !pluginResult.getKeepCallback();
        }
        receiver.onResult(callbackId, pluginResult);
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
