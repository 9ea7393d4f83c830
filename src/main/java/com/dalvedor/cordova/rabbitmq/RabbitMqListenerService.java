/*
 * Runs a foreground Android service that holds a RabbitMQ consumer on a background thread and
 * turns each delivered message into a broadcast to the Cordova plugin. The broadcast is sent at
 * once when BackgroundUtil reports the app; otherwise a status-bar notification is posted whose
 * tap sends it. onStartCommand copies connection settings from the start intent into fields, and
 * the inner client reads them each time it connects. The client's consumer passes each message
 * body to incomingMessageHandler, so the broadcast, notification and audio work run on the
 * handler's thread. Audio URLs from a message's extraMessage.audio are queued in mp3List and
 * played one at a time by mRunnable, and the MediaPlayer completion listener advances that queue.
 * onDestroy stops the client on a separate thread and releases the player.
 */
package com.dalvedor.cordova.rabbitmq;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvemex.MainActivity;
import com.evvemex.R;
import com.evvemex.bean.processutil.BackgroundUtil;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.cordova.LOG;

public class RabbitMqListenerService extends Service 
{
    /**
     * Set as the what of each Message sent to incomingMessageHandler; handleMessage reads only the
     * "content" string from the bundle and does not check what.
     */
    public static final int SUBSCRIBE = -20163645;
	private static final String LOG_TAG = "Rabbitmq";
	private String userId = null;
	private String host = null;
	private int port = ConnectionFactory.DEFAULT_AMQP_PORT;
	private String virtualHost = "/";
    private String exchangeName = "";
    private String queueName = "";
	private String userName = "";
    private String routingKey = "";
	private String password = "";
    private RabbitMqConsumeClient rabbitMqConsumeClient;
    private Thread mqThread = null;
	/**
	 * Play queue: the head is the clip playing or about to play. mRunnable reads the head without
	 * removing it, and the completion listener removes it once it has finished.
	 */
	private LinkedList<String> mp3List = new LinkedList<String>();
	/**
	 * Created with the service and released and set to null in onDestroy, which is why mRunnable
	 * checks it for null before use.
	 */
	private MediaPlayer player = new MediaPlayer();
	/**
	 * Created without a Looper, so it posts mRunnable to the thread that constructs the service,
	 * which is the thread on which prepare() blocks.
	 */
	private Handler runnableHandler = new Handler();
	/**
	 * True from a successful start until the queue drains in the completion listener or a clip
	 * fails to load; handleMessage posts a new play task only while it is false.
	 */
	private boolean playing = false;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Removes the finished head, keeps it as preUrl, and drops any following entries equal to
		// it. For example, the queue [a, a, b] becomes [b] after a finishes, so b plays next.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				preUrl = mp3List.removeFirst();
				while(mp3List.size() > 0 && mp3List.getFirst().equals(preUrl)){
					mp3List.removeFirst();
				}
				if(mp3List.size() > 0){
					playMedia();
				}else{
					playing = false;
					// Drops a play task that is still pending, so an idle player is not started on
					// an empty queue.
					runnableHandler.removeCallbacks(mRunnable);
				}
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Saved for the handler's BackgroundUtil check and PendingIntents; it is set before the
		// first start launches the client thread, so it exists before any message can arrive.
		context = this.getApplicationContext();

		//前台服务通知
	         Intent notificationIntent = new Intent(this, MainActivity.class);   
	         PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);   
	         Notification noti = new Notification.Builder(this)   
	         .setDefaults(Notification.DEFAULT_ALL)   
	         .setContentTitle("人脸识别")
	         .setContentText("运行中")
	         .setSmallIcon(android.R.drawable.title_bar)   
	         .setContentIntent(pendingIntent) 
	         .build();   
	         //定义通知的行为 
	         noti.flags = Notification.FLAG_ONGOING_EVENT;   
	         // Id 12346 stays clear of the message notifications, whose ids start at 100 because
	         // taskNumber is incremented before each use.
	         startForeground(12346, noti);
	         // Host, virtual host, exchange, queue and routing key are replaced only when their
	         // extra differs from the empty string, so an empty extra keeps the current value.
	         // Port keeps its current value when the extra is absent, and the user name and
	         // password are always replaced.
	         if(!"".equals(intent.getStringExtra("host")))
	     	{
	     		this.host = intent.getStringExtra("host");
	     	}
			this.port = intent.getIntExtra("port", this.port);
			if(!"".equals(intent.getStringExtra("virtual_host")))
			{
				this.virtualHost = intent.getStringExtra("virtual_host");
			}

			if(!"".equals(intent.getStringExtra("exchange_name")))
			{
				this.exchangeName = intent.getStringExtra("exchange_name");
			}
			
			if(!"".equals(intent.getStringExtra("queue_name")))
			{
				this.queueName = intent.getStringExtra("queue_name");
			}

            if(!"".equals(intent.getStringExtra("routingkey")))
			{
				this.routingKey = intent.getStringExtra("routingkey");
			}
			this.userName = intent.getStringExtra("user_name");
			this.password = intent.getStringExtra("password");
			
		// Only the first start creates the client. Later starts just update the fields, which are
		// read again the next time connectToRabbitMqServer runs. The settings come only from the
		// intent, so after its process is killed the service is restarted with the last one.
		if (rabbitMqConsumeClient == null) 
		{
			rabbitMqConsumeClient = new RabbitMqConsumeClient(this.userId);
			
			new Thread(rabbitMqConsumeClient).start();
			
			return START_REDELIVER_INTENT;
		} 
		else 
		{
			return START_REDELIVER_INTENT;
		}
	}

	@Override
	public void onDestroy() 
	{
		Log.e(LOG_TAG, "onDestroy>>>>>>>>>>>>>>>>>>>>");
		
		// Closing the connection does network I/O, which Android does not allow on the main
		// thread, so stopListen runs on its own thread.
		new Thread(new Runnable(){

			@Override
			public void run() {
				rabbitMqConsumeClient.stopListen();
			}
			
		}).start();
		// The player is released right away; a play task still pending finds player null and
		// returns.
		player.release();
		player = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	/**
	 * Runs on its own thread. It opens the connection, declares the exchange, queue and binding,
	 * and consumes with auto-ack, forwarding each body to incomingMessageHandler. stop and
	 * connection are volatile because stopListen is called from another thread.
	 */
	class RabbitMqConsumeClient implements Runnable 
	{
		private ConnectionFactory factory = new ConnectionFactory();
		
		private String currentUserId = null;
		
		private volatile Connection connection = null;

		private volatile boolean stop = false;

		public RabbitMqConsumeClient(String currentUserId) {
			this.currentUserId = currentUserId;
		}

		@Override
		public void run() {
			// connection starts out null, so the first pass always connects at once.
			if (connection == null || !connection.isOpen()) 
			{
				connectToRabbitMqServer();
			}

			// This keeps the thread alive and retries a first connect that failed. stop is checked
			// after each 5 s sleep, so the thread ends up to 5 s after stopListen.
			while (true) {

				try 
				{
					Thread.sleep(5000);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}

				if (stop == true) 
				{
					break;
				}

				// Only a null connection is retried. Once newConnection has returned, connection
				// stays set, and dropped connections are left to the automatic recovery enabled in
				// setupConnectionFactory.
				if (connection == null) 
				{
					connectToRabbitMqServer();
				}
			}
		}

		private void setupConnectionFactory() 
		{
			LOG.i(LOG_TAG, "registerListener>>>>>>>>>host>>>>>>>>>>>>>>" + host );
			factory.setHost(host);
			LOG.i(LOG_TAG, "registerListener>>>>>>>>>port>>>>>>>>>>>>>>" + port );
			factory.setPort(port);
			LOG.i(LOG_TAG, "registerListener>>>>>>>>>userName>>>>>>>>>>>>>>" + userName );
			factory.setUsername(userName);
			LOG.i(LOG_TAG, "registerListener>>>>>>>>>password>>>>>>>>>>>>>>******");
			factory.setPassword(password);
			LOG.i(LOG_TAG, "registerListener>>>>>>>>>virtualHost>>>>>>>>>>>>>>" + virtualHost );
			factory.setVirtualHost(virtualHost);
			// With recovery enabled, the client library tries to reopen a dropped connection every
			// 3000 ms without this class calling connectToRabbitMqServer.
			factory.setAutomaticRecoveryEnabled(true);
			factory.setNetworkRecoveryInterval(3000);
		}

		public void playMp3(){

		}

		/**
		 * Sets stop before closing, so both run() and a connect still in progress see it and do
		 * not keep the connection open.
		 */
		public void stopListen() {
			this.stop = true;

			if (connection != null) 
			{
				try 
				{
					connection.close();
				} 
				catch (Exception e) 
				{
					Log.e(LOG_TAG, "断开连接MQ服务器错误", e);
				}
			}
		}

		/**
		 * Acts only when a connection exists. It closes that connection and connects again with
		 * the current fields; if close throws, the new connect is skipped and the error is only
		 * logged.
		 */
		public void reConnectToRabbitMqServer(String currentUserId) 
		{
			Log.i(LOG_TAG, "RabbitMqConsumeClient#reConnectToRabbitMqServer>>>>>>>>>>>>>>>>>>>>>");
			this.currentUserId = currentUserId;

			if (connection != null) 
			{
				try 
				{
					connection.close();

					connectToRabbitMqServer();
				} 
				catch (Exception e) 
				{
					Log.e(LOG_TAG, "重新连接MQ服务器错误", e);
				}
			}
		}

		private void connectToRabbitMqServer() 
		{
			setupConnectionFactory();
			try 
			{
				// connection is assigned before the declarations, so if one of them fails, run()
				// no longer retries because connection is already non-null.
				connection = factory.newConnection();
				Channel channel = connection.createChannel();
				//声明一个交换机
	            //参数：exchange的名称；exchange的类型；exchange是否持久化
				LOG.i(LOG_TAG, "registerListener>>>>>>>>>exchangeName>>>>>>>>>>>>>>" +  exchangeName);
	            // If an exchange of this name already exists with a different type or durability,
	            // the broker refuses the declaration and the exception reaches the catch below.
	            channel.exchangeDeclare(exchangeName, BuiltinExchangeType.TOPIC, false);
	            //声明队列
	            //参数:队列的名称；队列的持久化；队列是否专有且仅对此连接可见；队列是否自动删除；队列的额外参数
	            LOG.i(LOG_TAG, "registerListener>>>>>>>>>>>>queue_name>>>>>>>>>>>"+ queueName);
	            channel.queueDeclare(queueName, false,false,false,null);
				LOG.i(LOG_TAG, "registerListener>>>>>>>>>>>>routingKey>>>>>>>>>>>"+ routingKey);
	            // The exchange is a topic exchange, so the routing key may hold the wildcards *
	            // and #.
	            channel.queueBind(queueName, exchangeName, routingKey);
	            
				final Consumer consumer = new DefaultConsumer(channel) 
				{
					@Override
					public void handleDelivery(String consumerTag,Envelope envelope,AMQP.BasicProperties properties, byte[] body) throws IOException 
					{
						 // handleDelivery runs on the client library's consumer thread, so the
						 // decoded text is passed to the handler in a Bundle under "content".
						 String message = new String(body,"UTF-8");

			             Message msg = new Message();

			             msg.what = SUBSCRIBE;

			             Bundle data = new Bundle();

		                 data.putString("content", message);

			             msg.setData(data);
			             incomingMessageHandler.sendMessage(msg);
						
					}
					
				};
	            //参数：队列名称；autoAck
				channel.basicConsume(queueName, true, consumer);
				// stopListen may have run while this connected.
				if (stop) 
				{
					connection.close();
				}
	        } 
			catch (Exception e) 
			{
				// Recovery does not apply before a connection exists, so run() tries a failed first
				// connect again every 5 s. A failed declare on an open connection is only logged.
				Log.e(LOG_TAG, "连接MQ服务器错误", e);
			}
		}
	}
	Context context;
	/**
	 * Its Handler() constructor binds it to the Looper of the thread that constructs the service,
	 * which is where handleMessage runs.
	 */
	@SuppressLint("HandlerLeak")
	Handler incomingMessageHandler = new Handler() 
	{

		@Override
		public void handleMessage(Message msg) 
		{
			String message = msg.getData().getString("content");
			// When BackgroundUtil reports "com.evvemex", the message is broadcast at once. Otherwise
			// a notification is posted whose tap sends the same broadcast.
			if(BackgroundUtil.getRunningAppProcesses(context,"com.evvemex")){
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(RabbitMqPlugin.INTENT_ACTION_RECEIVEMQMESSAGE);
				broadcastIntent.setPackage(getPackageName());
				broadcastIntent.putExtra(RabbitMqPlugin.INTENT_TOKEN_EXTRA, RabbitMqPlugin.RECEIVER_TOKEN);
				broadcastIntent.putExtra(RabbitMqPlugin.INTENT_MESSAGE_EXTRA, message);
				broadcastIntent.putExtra("notId", taskNumber);
				RabbitMqListenerService.this.sendBroadcast(broadcastIntent);
				// If the body is not JSON, jsonObj stays null and the audio block below is
				// skipped.
				JSONObject jsonObj = null;
				try
				{
					jsonObj = JSON.parseObject(message);
				}
				catch(Exception e)
				{
					Log.i("JSON",JSON.toJSONString(jsonObj));
				}
				//begin**************处理声音*****************
				SharedPreferences sp = getSharedPreferences("playState", Context.MODE_PRIVATE);
				Boolean playState = sp.getBoolean("playState", false);
				Log.i("1111",playState+"------------"+playing);
				Log.i("1111",JSON.toJSONString(jsonObj)+"[[[");
				if (jsonObj != null && jsonObj.getJSONObject("extraMessage") != null && jsonObj.getJSONObject("extraMessage").getString("audio") != null)
				{
                                        if(playState) {
                                        	if (!preUrl.equals("http://" + jsonObj.getJSONObject("extraMessage").getString("audio"))) {
                                                mp3List.addLast("http://" + jsonObj.getJSONObject("extraMessage").getString("audio"));
                                            }
                                         }
                                           // Starts playback only when idle; otherwise the
                                           // completion listener picks up the queued clip. A
                                           // play task still pending is replaced, so it runs once.
                                           if (playing == false) {
                                              if (playState == true) {
                                                  runnableHandler.removeCallbacks(mRunnable);
                                                  runnableHandler.post(mRunnable);
                                               }
                                          }                               

				} 
				//end**************处理声音*****************
			}else{
				// Incremented first, so the first message outside the foreground gets 100. It
				// serves as notification id, PendingIntent request code and the "notId" extra that
				// the plugin uses to cancel the notification.
				taskNumber++;
				Intent broadcastIntent = new Intent(RabbitMqPlugin.INTENT_ACTION_RECEIVEMQMESSAGE);
				broadcastIntent.setPackage(getPackageName());
				broadcastIntent.putExtra(RabbitMqPlugin.INTENT_TOKEN_EXTRA, RabbitMqPlugin.RECEIVER_TOKEN);
				broadcastIntent.putExtra(RabbitMqPlugin.INTENT_MESSAGE_EXTRA, message);
				broadcastIntent.putExtra("notId", taskNumber);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(RabbitMqListenerService.this.context, taskNumber, broadcastIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				Intent deleteIntent = new Intent(RabbitMqPlugin.INTENT_ACTION_RECEIVEMQMESSAGE);
				deleteIntent.setPackage(getPackageName());
				deleteIntent.putExtra(RabbitMqPlugin.INTENT_TOKEN_EXTRA, RabbitMqPlugin.RECEIVER_TOKEN);
				deleteIntent.putExtra(RabbitMqPlugin.INTENT_MESSAGE_EXTRA, message);
				deleteIntent.putExtra("notId", taskNumber);
				// It has the same request code, action and package as pendingIntent, so Android
				// matches them as one PendingIntent and the tap and the dismiss send the same
				// broadcast.
				PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(RabbitMqListenerService.this.context, taskNumber, deleteIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				Notification.Builder builder = new Notification.Builder(RabbitMqListenerService.this.context)
						.setTicker("显示于屏幕顶端状态栏的文本")
						.setSmallIcon(R.drawable.title_bar);
				builder.setOngoing(true);
				builder.setAutoCancel(true);


				// The notification always shows this fixed text; the message itself travels only
				// in the broadcast extras.
				String content = "有顾客进店，请查看通知信息";
				JSONObject jsonObj = null;
				try
				{
					jsonObj = JSON.parseObject(message);
				}
				catch(Exception e)
				{
					Log.i("JSON",JSON.toJSONString(jsonObj));
				}
				Notification notification = builder.setContentIntent(pendingIntent)
						.setDeleteIntent(pendingIntentCancel).setContentTitle("通知").setContentText(content).build();

				// The vibrate pattern waits 0 ms, vibrates for 100 ms, pauses for 200 ms, then
				// vibrates for 300 ms.
				notification.vibrate = new long[] {0 , 100 , 200 , 300};	//第一个值为启动等待时间
				notification.flags = Notification.FLAG_NO_CLEAR;

				NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				nManager.notify(taskNumber, notification);

				//begin**************处理声音*****************
				SharedPreferences sp = getSharedPreferences("playState", Context.MODE_PRIVATE);
				Boolean playState = sp.getBoolean("playState", false);
				Log.i("1111",playState+"------------"+playing);
				if (jsonObj != null && jsonObj.getJSONObject("extraMessage") != null && jsonObj.getJSONObject("extraMessage").getString("audio") != null)
				{
                                        if(playState) {
                                        	if (!preUrl.equals("http://" + jsonObj.getJSONObject("extraMessage").getString("audio"))) {
                                                mp3List.addLast("http://" + jsonObj.getJSONObject("extraMessage").getString("audio"));
                                            }
                                        }
                                           if (playing == false) {
                                              if (playState == true) {
                                                  runnableHandler.removeCallbacks(mRunnable);
                                                  runnableHandler.post(mRunnable);
                                               }
                                          }


				}
				//end**************处理声音*****************
			}
		}
	};
    /**
     * URL of the last clip to finish; it is empty until the first completion, so every URL differs
     * from it at first.
     */
    private String preUrl = "";
    /**
     * Plays the head of mp3List without removing it. prepare() is synchronous, so it blocks the
     * main thread while the URL loads. A clip that fails to load is dropped and the next one
     * tried. Does nothing once onDestroy has released the player.
     */
    private Runnable mRunnable = new Runnable(){
		@Override
		public void run() {
			try {
				if (mp3List.isEmpty() || player == null) {
					return;
				}
				String url = mp3List.getFirst();
				Log.i("1111",url+"*-----*");
				player.reset();
				player.setDataSource(url);
				player.prepare();
				// Set only after prepare() succeeds, so a load failure leaves playing false for
				// the catch below.
				playing = true;
				player.start();
			} catch (IOException e) {
				e.printStackTrace();
				mp3List.removeFirst();
				playing = false;
				playMedia();
			}
		}
	};
	/**
	 * Posts only when there is a clip to play. The completion listener and the failure path in
	 * mRunnable call it to move on to the next clip.
	 */
	private void playMedia(){
		if(mp3List.size() > 0){
			runnableHandler.post(mRunnable);
		}
	}
	/**
	 * Next notification id minus one; it counts up by one for each message shown as a
	 * notification.
	 */
	private int taskNumber = 99;
}
