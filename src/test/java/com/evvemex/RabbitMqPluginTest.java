/*
 * Drives RabbitMqPlugin and its listener service against the broker, using a queue name unique to
 * each test. registerListener turns the page's settings into a start intent, and the test plays
 * Android by building RabbitMqListenerService from it. It then waits for the service's consumer
 * before publishing to exchange evvemex.test with routing key shop.1. Every answer on the
 * registerListener callback lands in answers, whose first entry is the registration's own OK.
 * tearDown destroys any service still held and deletes the queue, so tests share no broker state.
 */
package com.evvemex;

import static com.evvemex.Harness.await;
import static com.evvemex.Harness.call;
import static com.evvemex.Harness.consumers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalvedor.cordova.rabbitmq.RabbitMqListenerService;
import com.dalvedor.cordova.rabbitmq.RabbitMqPlugin;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RabbitMqPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh UUID per test instance keeps tests from seeing each other's messages or consumers.
     */
    private final String queue = "evvemex-test-" + UUID.randomUUID();
    /**
     * A one-element JSON array in the shape registerListener reads; rabbitqueuename ties the
     * service to this test's queue.
     */
    private final String settings = "[{\"rabbitip\":\"127.0.0.1\",\"rabbitname\":\"mq_user\","
            + "\"rabbitpasswd\":\"YOUR_RABBITMQ_PASSWORD\",\"rabbitchangesname\":\"evvemex.test\","
            + "\"rabbitqueuename\":\"" + queue + "\",\"routingkey\":\"shop.1\"}]";
    private MainActivity activity;
    private Connection broker;
    private ServiceController<RabbitMqListenerService> service;
    private List<PluginResult> answers;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        broker = Harness.broker("/");
    }

    @After
    public void tearDown() throws Exception {
        // Tests that destroy the service themselves set the field to null so it is not destroyed
        // twice.
        if (service != null) {
            service.destroy();
        }
        try (Channel channel = broker.createChannel()) {
            channel.queueDelete(queue);
        }
        broker.close();
    }

    /** registerListener, then Android starts the service it asks for. */
    private void listen() throws Exception {
        answers = call(activity, "RabbitMqPlugin", "registerListener", settings);
        // The plug-in only asks Android to start the service; Robolectric records the intent, and
        // the test creates the service from it and gives it one start command.
        service = Robolectric.buildService(RabbitMqListenerService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // One consumer shows the service is subscribed before the test publishes anything.
        await(() -> consumers(broker, queue) == 1);
    }

    private void publish(String message) throws Exception {
        try (Channel channel = broker.createChannel()) {
            // The message goes to the exchange with the settings' routing key, so it reaches the
            // queue through the binding rather than by queue name.
            channel.basicPublish("evvemex.test", "shop.1", null, message.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void registerListenerStartsTheServiceOnce() throws Exception {
        answers = call(activity, "RabbitMqPlugin", "registerListener", settings);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RabbitMqListenerService.class.getName(), started.getComponent().getClassName());
        assertEquals("127.0.0.1", started.getStringExtra("host"));
        assertEquals(5672, started.getIntExtra("port", 0));
        assertEquals("/", started.getStringExtra("virtual_host"));
        assertEquals("evvemex.test", started.getStringExtra("exchange_name"));
        assertEquals(queue, started.getStringExtra("queue_name"));
        assertEquals("shop.1", started.getStringExtra("routingkey"));
        assertEquals(PluginResult.Status.OK.ordinal(), answers.get(0).getStatus());
        // The kept callback lets later messages arrive as further answers on this same call.
        assertTrue(answers.get(0).getKeepCallback());
        service = Robolectric.buildService(RabbitMqListenerService.class, started).create();
        // A restart after the process is killed gets this intent again, not null.
        assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(started, 0, 1));
        // Calling onStartCommand directly returns the mode and also starts the connection that
        // this wait then observes.
        await(() -> consumers(broker, queue) == 1);

        // A second registration while the service runs is refused with ERROR and starts no
        // service.
        PluginResult again = call(activity, "RabbitMqPlugin", "registerListener", settings).get(0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), again.getStatus());
        // The message is JSON-encoded, hence the quotes inside the string.
        assertEquals("\"rabbitmq listener already running.\"", again.getMessage());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void settingsWithoutRoutingKeyStartNothing() {
        // Removing only routingkey from the settings is enough for a JSON error and no service
        // start.
        String partial = settings.replace(",\"routingkey\":\"shop.1\"", "");
        PluginResult answer = call(activity, "RabbitMqPlugin", "registerListener", partial).get(0);

        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), answer.getStatus());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Changes the broker's settings, as its operator would. */
    private static void rabbitmqctl(String arguments) throws Exception {
        // The command is split on spaces, so no argument may contain one; the test fails unless
        // rabbitmqctl exits with 0.
        assertEquals(0, new ProcessBuilder(("rabbitmqctl -q " + arguments).split(" ")).inheritIO().start().waitFor());
    }

    @Test
    public void serviceConnectsToTheVirtualHostItIsGivenOnceItMay() throws Exception {
        // With no permissions on evvemex-test the service's first connect fails and is logged
        // under tag Rabbitmq. Granting them afterwards must let the service connect without being
        // restarted, which the consumer count on that host proves.
        rabbitmqctl("clear_permissions -p evvemex-test mq_user");
        call(activity, "RabbitMqPlugin", "registerListener", settings);
        // The extra overrides the "/" the plug-in put in the intent, so the service connects to
        // evvemex-test.
        Intent intent = shadowOf(app).getNextStartedService().putExtra("virtual_host", "evvemex-test");
        service = Robolectric.buildService(RabbitMqListenerService.class, intent).create().startCommand(0, 1);
        await(() -> ShadowLog.getLogsForTag("Rabbitmq").stream().anyMatch(log -> "连接MQ服务器错误".equals(log.msg)));
        rabbitmqctl("set_permissions -p evvemex-test mq_user .* .* .*");
        try (Connection virtualHost = Harness.broker("evvemex-test")) {
            await(() -> consumers(virtualHost, queue) == 1);
            service.destroy();
            service = null;
            // The queue lives on evvemex-test, which tearDown's deletion on "/" does not reach, so
            // it is deleted here.
            await(() -> consumers(virtualHost, queue) == 0);
            try (Channel channel = virtualHost.createChannel()) {
                channel.queueDelete(queue);
            }
        }
    }

    @Test
    public void messageInFrontReachesThePageAndPlaysItsAudioOnce() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener records shadows in creation order, so players.get(0) is the first player
        // created after this line.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (String clip : new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"}) {
            // MediaInfo(1000, 0) gives each clip a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // lost.mp3 fails to load, so playback has to go on past it to reach a.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/lost.mp3"), new IOException("unreachable"));
        call(activity, "OpenMap", "openMap", "[\"true\",\"changePlay\"]");
        listen();

        for (String clip : new String[] {"lost", "a", "a", "b"}) {
            publish("{\"shop\":1,\"extraMessage\":{\"audio\":\"127.0.0.1/" + clip + ".mp3\"}}");
        }
        // Five answers are the registration OK plus one for each of the four published messages,
        // the repeated a included.
        await(() -> answers.size() == 5);

        JSONObject message = new JSONObject(answers.get(1).getMessage());
        assertEquals("receiveMessage", message.getString("type"));
        assertEquals(1, message.getInt("shop"));
        // A message that arrives while the app is in front also starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ShadowMediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource("http://127.0.0.1/a.mp3"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Idling for 1000 ms, the length of a, ends it; b then plays on the same player, so the
        // second a was not played again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(DataSource.toDataSource("http://127.0.0.1/b.mp3"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void messageNotInFrontPostsNotificationsThatDeliverOnTap() throws Exception {
        // This is called before listen, so every message arrives while the app is not in front.
        Harness.leaveApp();
        listen();
        publish("{\"shop\":1}");
        publish("{\"shop\":2}");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ids count up from 100, one per message, so 101 appearing means both were posted.
        await(() -> shadowOf(manager).getNotification(101) != null);

        Notification first = shadowOf(manager).getNotification(100);
        assertEquals("通知", shadowOf(first).getContentTitle());
        assertEquals("有顾客进店，请查看通知信息", shadowOf(first).getContentText());
        // There is still only the registration OK, because messages that arrive in the background
        // are not passed to the page yet.
        assertEquals(1, answers.size());

        // Tapping the first notification delivers its message to the page and removes notification
        // 100.
        first.contentIntent.send();
        await(() -> answers.size() == 2);
        assertEquals(1, new JSONObject(answers.get(1).getMessage()).getInt("shop"));
        assertNull(shadowOf(manager).getNotification(100));
    }

    @Test
    public void stopListenerStopsTheServiceAndTheCallback() throws Exception {
        listen();
        // stopListener answers NO_RESULT and asks Android to stop the service, which the test sees
        // as a recorded stop request.
        List<PluginResult> stopped = call(activity, "RabbitMqPlugin", "stopListener", "[]");
        assertEquals(1, stopped.size());
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), stopped.get(0).getStatus());
        assertEquals(RabbitMqListenerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The service is still running because the stop was only recorded. It still broadcasts
        // this message, but the plug-in no longer forwards it to the callback.
        publish("{\"shop\":1}");
        await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> RabbitMqPlugin.INTENT_ACTION_RECEIVEMQMESSAGE.equals(i.getAction())));
        // Idling runs any pending receiver work, so a late forwarded answer would show up before
        // the count check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());

        // Destroying by hand plays the stop Android would perform, after which the consumer count
        // drops to 0.
        service.destroy();
        service = null;
        await(() -> consumers(broker, queue) == 0);
    }
}
