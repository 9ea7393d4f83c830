package com.evvemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app under Robolectric and plays its web page: each plug-in call given on the command
 * line goes through the Cordova stand-in, and every answer is printed, also those that come later,
 * for the given number of seconds. Android's part, starting the services that the app asks for,
 * is played here too. Not a test: run it with ./start.sh (see README.md).
 *
 * Arguments: SECONDS SERVICE ACTION JSON_ARGS [SERVICE ACTION JSON_ARGS ...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;

    public static void main(String[] args) {
        // Robolectric loads this class again in its own class loader: the arguments go across as a property.
        System.setProperty("start.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("start.args").split("\n");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 1; i + 2 < args.length; i += 3) {
            CallbackContext callback = new CallbackContext(args[i] + "." + args[i + 1] + " " + args[i + 2],
                    (call, result) -> System.out.println(call + " -> " + result));
            activity.appView.exec(args[i], args[i + 1], args[i + 2], callback);
            runAndroid();
        }
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(args[0]);
        while (System.currentTimeMillis() < end) {
            runAndroid();
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    private void runAndroid() throws Exception {
        ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = android.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = android.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        for (Intent intent; (intent = android.getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
