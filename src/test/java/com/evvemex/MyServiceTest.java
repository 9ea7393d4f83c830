/*
 * Runs MyService against the broker named in Constants, on virtual host "/", and feeds its queue
 * makalu0001 by publishing through RabbitMqThread. While the app counts as in front, a message
 * becomes a broadcast aimed at the app's own package. After Harness.leaveApp the same kind of
 * message becomes notification 100 instead. Destroying the service must remove its consumer from
 * the queue.
 */
package com.evvemex;

import static com.evvemex.Harness.await;
import static com.evvemex.Harness.consumers;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evvemex.rabbit.RabbitMqThread;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void publishedMessagesBecomeBroadcastsOrNotifications() throws Exception {
        try (Connection broker = Harness.broker("/")) {
            try (Channel channel = broker.createChannel()) {
                // Messages left from earlier runs would otherwise be delivered first and break the
                // checks below; a queue that doesn't exist yet makes this throw, which is ignored.
                channel.queuePurge("makalu0001");
            } catch (Exception noQueueYet) {
            }
            ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
            // Exactly one consumer shows the service has subscribed before anything is published.
            await(() -> consumers(broker, "makalu0001") == 1);

            new RabbitMqThread("androidWorkUnit", "{\"content\":\"在前台\"}").start();
            await(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
            Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
            assertEquals("com.example.communication.RECEIVER", broadcast.getAction());
            assertEquals("com.evvemex", broadcast.getPackage());
            assertEquals("{\"content\":\"在前台\"}", broadcast.getStringExtra("progress"));
            assertEquals(99, broadcast.getIntExtra("notId", 0));

            // Marks the app's process as holding only a foreground service, so the service must
            // now treat the app as not in front.
            Harness.leaveApp();
            new RabbitMqThread("androidWorkUnit", "{\"content\":\"在后台\"}").start();
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            await(() -> shadowOf(manager).getNotification(100) != null);
            Notification notification = shadowOf(manager).getNotification(100);
            assertEquals("消息", shadowOf(notification).getContentTitle());
            assertEquals("在后台", shadowOf(notification).getContentText());
            assertEquals("com.evvemex", shadowOf(notification.contentIntent).getSavedIntent().getPackage());

            service.destroy();
            // The count falling to 0 shows the service cancelled its subscription on destroy.
            await(() -> consumers(broker, "makalu0001") == 0);
        }
    }
}
