// Stand-in for Cordova's Android framework (org.apache.cordova), which can't run here: see README.md.
package org.apache.cordova;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

/** The web view that shows the page, and the bridge from the page to the plug-ins. */
public class CordovaWebView {
    private final WebView view;
    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<>();

    public CordovaWebView(Context context) {
        view = new WebView(context);
    }

    public View getView() {
        return view;
    }

    public Context getContext() {
        return view.getContext();
    }

    public void loadUrl(String url) {
        view.loadUrl(url);
    }

    void addPlugin(String service, CordovaPlugin plugin) {
        plugins.put(service, plugin);
    }

    public CordovaPlugin getPlugin(String service) {
        return plugins.get(service);
    }

    /** What the page's cordova.exec(success, error, service, action, args) reaches. */
    public void exec(String service, String action, String rawArgs, CallbackContext callbackContext) {
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(rawArgs), callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            LOG.e("CordovaWebView", "Error in " + service + "." + action, e);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }

    void handleDestroy() {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
    }
}
