package com.evvemex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.evvemex.bean.Constants;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the page and the device in tests: plug-in calls, the main looper, the app's place, the broker. */
final class Harness {

    /** Sends a call through the Cordova stand-in's bridge; the list gets every answer on its callback. */
    static List<PluginResult> call(MainActivity activity, String service, String action, String args) {
        List<PluginResult> answers = new ArrayList<>();
        activity.appView.exec(service, action, args, new CallbackContext(action, (id, result) -> answers.add(result)));
        return answers;
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The app's process then runs only its foreground service: the app is not in front. */
    static void leaveApp() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.evvemex";
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    static Connection broker(String virtualHost) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setVirtualHost(virtualHost);
        factory.setHost(Constants.rbmq_host);
        factory.setUsername(Constants.rbmq_username);
        factory.setPassword(Constants.rbmq_password);
        return factory.newConnection();
    }

    /** Consumers on the queue; 0 while it doesn't exist. */
    static long consumers(Connection broker, String queue) {
        try (Channel channel = broker.createChannel()) {
            return channel.consumerCount(queue);
        } catch (Exception e) {
            return 0;
        }
    }
}
