/*
 * Runs as a foreground service that subscribes to a RabbitMQ queue through RabbitMqThread and
 * turns each delivered message into either an in-app broadcast or a status-bar notification.
 * onCreate pins its own persistent notification and then starts the subscriber, handing it
 * incomingMessageHandler. Consumer threads post each message body to that handler under the
 * "content" key. The handler asks BackgroundUtil whether the app's process is running: if so, it
 * broadcasts the raw JSON to this package; if not, it posts a notification showing the JSON's
 * "content" field. Both branches share taskNumber as the notification id.
 */
package com.evvemex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvemex.bean.processutil.BackgroundUtil;
import com.evvemex.rabbit.RabbitMqThread;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

public class MyService extends Service implements ShutdownListener {

    /**
     * Application context used by the handler for the process check, the PendingIntents and the
     * notification builder.
     */
    Context context;
    // 通知ID，每条新通知递增
    private int taskNumber = 99;

    /**
     * Only logged. A missing "value" extra sets it to null, which logs as "null".
     */
    private String initData = "";

    private RabbitMqThread rabbitMqThread;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this.getApplicationContext();
        //设置service为前台服务，提高优先级
        Intent innerIntent = new Intent(this, MainActivity.class);
        // Request code 0 and no flags: tapping the foreground notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, innerIntent, 0);
        Notification notification = new Notification.Builder(this)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle("人脸识别")
                .setContentText("运行中")
                .setSmallIcon(android.R.drawable.title_bar)
                .setContentIntent(pendingIntent).build();
        // Plain assignment replaces any flags the builder set, leaving only FLAG_ONGOING_EVENT.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // Id 12346 lies apart from message notification ids, which start at 100 and count up from
        // taskNumber.
        startForeground(12346, notification);

        // The handler field is already set here because field initializers run before onCreate. In
        // the shown RabbitMqThread, the "logs" name is used only by the publish path, and sub
        // binds its own exchange and queue.
        rabbitMqThread = new RabbitMqThread("logs", this, incomingMessageHandler);
        rabbitMqThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, such as when the system restarts the service, leaves initData at its
        // previous value.
        if (intent != null) {
            initData = intent.getStringExtra("value");
        }

        Log.i("tag", String.valueOf(initData));
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Closing the connection does network I/O, which is not allowed on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                rabbitMqThread.stopThread();
            }
        }).start();
        stopSelf();
        super.onDestroy();
    }

    /**
     * Built without a Looper, so it binds to the thread that constructs the service, the main
     * thread. handleMessage therefore runs there, although deliveries arrive on consumer pool
     * threads.
     */
    Handler incomingMessageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String msgJson = msg.getData().getString("content");
            if (BackgroundUtil.getRunningAppProcesses(context, "com.evvemex")) {
                // 如果应用处于最上层或者正在运行，则发送广播通知UI更新显示消息，不执行后续代码
                Intent i = new Intent();
                i.setAction("com.example.communication.RECEIVER");
                // Only this app receives the message.
                i.setPackage(getPackageName());
                i.putExtra("progress", msgJson);
                // taskNumber is not incremented in this branch, so notId is the id last used for a
                // notification, 99 before any.
                i.putExtra("notId", taskNumber);
                sendBroadcast(i);
            } else {
                // 应用不在前台，执行后续代码-->建立对应消息通知
                PendingIntent contentIntent = null;

                // Incrementing before use gives each notification a fresh id and request code: the
                // first is 100, then 101.
                taskNumber = taskNumber + 1;
                Intent intent = new Intent("com.example.communication.RECEIVER");
                intent.setPackage(getPackageName());
                intent.putExtra("progress", msgJson);
                intent.putExtra("notId", taskNumber);

                // Using taskNumber as the request code keeps different notifications'
                // PendingIntents apart. FLAG_UPDATE_CURRENT refreshes the extras of a matching
                // existing one.
                contentIntent = PendingIntent.getBroadcast(context, taskNumber, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                //消息删除时发送的广播
                Intent deleteBroadcast = new Intent("com.example.communication.RECEIVER");
                deleteBroadcast.setPackage(getPackageName());
                deleteBroadcast.putExtra("progress", msgJson);
                deleteBroadcast.putExtra("notId", taskNumber);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, taskNumber, deleteBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Builder builder = new Notification.Builder(context)
                        .setTicker("显示于屏幕顶端状态栏的文本")
                        .setSmallIcon(R.drawable.title_bar);
                builder.setOngoing(true);
                builder.setAutoCancel(true);
                JSONObject obj = null;
                String content = "";
                try {
                    // A parse failure leaves obj null, so the notification text stays "".
                    obj = JSON.parseObject(msgJson);
                } catch (Exception e) {
                    Log.i("JSON", JSON.toJSONString(obj));
                }

                if (obj != null) {

                    content = obj.getString("content");
                }
                Notification notification = builder.setContentIntent(contentIntent).setDeleteIntent(pendingIntent)
                        .setContentTitle("消息").setContentText(content).build();
                // Durations in milliseconds, alternating off and on: wait 0, vibrate 100, pause
                // 200, vibrate 300.
                notification.vibrate = new long[]{0, 100, 200, 300};
                // Plain assignment replaces the flags that setOngoing and setAutoCancel produced,
                // keeping only FLAG_NO_CLEAR.
                notification.flags = Notification.FLAG_NO_CLEAR;


                NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Each message gets its own id, so it adds an entry instead of replacing the
                // previous one.
                nManager.notify(taskNumber, notification);
            }
        }
    };

    public class MsgBinder extends Binder {
        public MyService getService() {
            return MyService.this;
        }
    }

    @Override
    public void shutdownCompleted(ShutdownSignalException e) {

    }
}
