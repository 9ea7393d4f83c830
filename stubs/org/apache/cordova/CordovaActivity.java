// Stand-in for Cordova's Android framework (org.apache.cordova), which can't run here: see README.md.
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host activity: reads res/xml/config.xml (launch page, preferences, plug-ins), creates each
 * plug-in with the activity, the web view and the preferences, and loads the page.
 */
public class CordovaActivity extends Activity {
    /** Public in this stand-in only: the caller that plays the page reaches the bridge through it. */
    public CordovaWebView appView;
    protected CordovaPreferences preferences;
    protected String launchUrl;
    protected CordovaInterface cordovaInterface;
    private final Map<String, String> pluginClasses = new LinkedHashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadConfig();
    }

    protected void loadConfig() {
        preferences = new CordovaPreferences();
        XmlResourceParser xml = getResources().getXml(getResources().getIdentifier("config", "xml", getPackageName()));
        try {
            String feature = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = xml.getName();
                if ("content".equals(tag)) {
                    // Here src always goes under the asset folder, while Cordova's own config
                    // parser keeps a src that already has a scheme as it is.
                    launchUrl = "file:///android_asset/www/" + xml.getAttributeValue(null, "src");
                } else if ("preference".equals(tag)) {
                    preferences.set(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                } else if ("feature".equals(tag)) {
                    feature = xml.getAttributeValue(null, "name");
                } else if ("param".equals(tag) && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    pluginClasses.put(feature, xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Can't read config.xml", e);
        } finally {
            xml.close();
        }
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    protected void init() {
        cordovaInterface = () -> this;
        appView = new CordovaWebView(this);
        for (Map.Entry<String, String> entry : pluginClasses.entrySet()) {
            try {
                // Every plug-in is created along with the view, unlike Cordova, which creates one
                // on its first call unless its feature asks to load at start.
                CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.getValue()).newInstance();
                plugin.privateInitialize(cordovaInterface, appView, preferences);
                appView.addPlugin(entry.getKey(), plugin);
            } catch (ReflectiveOperationException e) {
                LOG.e("CordovaActivity", "Can't create plug-in " + entry.getValue(), e);
            }
        }
        setContentView(appView.getView());
    }

    @Override
    public void onDestroy() {
        if (appView != null) {
            appView.handleDestroy();
        }
        super.onDestroy();
    }
}
