/*
 * Exercises the OpenMap plug-in's openMap action through the bridge: the second JSON argument
 * picks the sub-command and the first carries its data. Route requests check for an installed map
 * app, downloadApk hands its URL to DownloadApkService, and changePlay with getPlayState keeps a
 * flag. A local HTTP server serves one fixed APK at /app.apk and 404 for every other path, and it
 * is stopped after each test.
 */
package com.evvemex;

import static com.evvemex.Harness.await;
import static com.evvemex.Harness.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenMapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private HttpServer server;
    private final byte[] apk = "PK\3\4 an apk".getBytes();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Port 0 lets the system pick a free port; download reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
            // For a 404, -1 means no body; for 200 the declared length must match the bytes
            // written below.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? apk.length : -1);
            if (found) {
                exchange.getResponseBody().write(apk);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void routeOpensInAMapOrShowsToastAndAnswersOk() {
        List<PluginResult> answers = call(activity, "OpenMap", "openMap", "[\"dlat=30.1&dlon=120.2\",\"高德地图\"]");

        // With no map app installed the plug-in shows a toast and starts nothing, yet still
        // answers OK.
        assertEquals("没有安装高德地图，建议选择其他地图", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(PluginResult.Status.OK.ordinal(), answers.get(0).getStatus());

        PackageInfo aMap = new PackageInfo();
        aMap.packageName = "com.autonavi.minimap";
        // Registering the map app's package with the package manager is what makes the same call
        // now start a route intent aimed at it.
        shadowOf(app.getPackageManager()).installPackage(aMap);
        answers = call(activity, "OpenMap", "openMap", "[\"dlat=30.1&dlon=120.2\",\"高德地图\"]");
        Intent route = shadowOf(app).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", route.getPackage());
        // The coordinates are embedded as given, between other query parameters.
        assertTrue(route.getDataString().contains("&dlat=30.1&dlon=120.2&"));
        assertEquals(PluginResult.Status.OK.ordinal(), answers.get(0).getStatus());
    }

    private ServiceController<DownloadApkService> download(String file) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
        // downloadApk answers once at call time; the download itself happens in the service.
        assertEquals(1, call(activity, "OpenMap", "openMap", "[\"" + url + "\",\"downloadApk\"]").size());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(url, started.getStringExtra("apkUrl"));
        // Robolectric does not start services by itself, so the test builds the service from the
        // captured intent and delivers one start command.
        return Robolectric.buildService(DownloadApkService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void downloadedApkIsSavedAndOpenedInTheInstaller() throws Exception {
        ServiceController<DownloadApkService> service = download("app.apk");
        // This turns true when the worker thread calls stopSelf, which happens after install or
        // after a failed download.
        await(() -> shadowOf(service.get()).isStoppedBySelf());

        // The download folder from Constants resolves to yy under the external files directory.
        File saved = new File(activity.getExternalFilesDir(null), "yy/app.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The authority is the package name plus .provider, and the path repeats the folder and
        // file name.
        assertEquals("content://com.evvemex.provider/yy/app.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void failedDownloadOpensNothing() throws Exception {
        ServiceController<DownloadApkService> service = download("missing.apk");
        await(() -> shadowOf(service.get()).isStoppedBySelf());

        // The server's 404 makes download throw before install, so no activity starts and no file
        // is created.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(activity.getExternalFilesDir(null), "yy/missing.apk").exists());
    }

    @Test
    public void playStateAnswersOnItsOwnCallback() {
        call(activity, "OpenMap", "openMap", "[\"true\",\"changePlay\"]");
        // getPlayState takes an empty first argument; after changePlay true it answers OK with
        // "true".
        PluginResult on = call(activity, "OpenMap", "openMap", "[\"\",\"getPlayState\"]").get(0);
        assertEquals(PluginResult.Status.OK.ordinal(), on.getStatus());
        assertEquals("true", on.getMessage());

        call(activity, "OpenMap", "openMap", "[\"false\",\"changePlay\"]");
        PluginResult off = call(activity, "OpenMap", "openMap", "[\"\",\"getPlayState\"]").get(0);
        // An off state comes back as ERROR, so the page can tell the flag from which callback
        // fires as well as from the message.
        assertEquals(PluginResult.Status.ERROR.ordinal(), off.getStatus());
        assertEquals("false", off.getMessage());
    }
}
