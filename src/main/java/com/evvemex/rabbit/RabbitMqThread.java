package com.evvemex.rabbit;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evvemex.bean.Constants;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This is not a Thread itself. start() spawns one that runs sub or pub, chosen by the last
 * constructor or builder call.
 */
public class RabbitMqThread {

	private static final String TAG = RabbitMqThread.class.getSimpleName();
	public static final int SUBSCRIBE = -20163645;
	
	private ConnectionFactory conFac;
	private String exchange = "";
	private String type = "sub";
	private String uuid = "";
	private Context context = null;
	private volatile boolean stop = false;
	private volatile Connection connection = null;
	private ExecutorService executor = null;
	private Handler handler = null;
	private String message = "";
	private String areas = "";
	
	public RabbitMqThread(String exchange){
		this.exchange = exchange;
	}
	
	public RabbitMqThread(String exchange, Context context, Handler handler){
		this(exchange);
		this.type = "sub";
		this.context = context;
		this.handler = handler;
	}
	
	public RabbitMqThread receiveMsg(Handler handler) {
		this.type = "sub";
		this.handler = handler;
		return this;
	}
	
	public RabbitMqThread(String exchange, String message){
		this(exchange);
		this.type = "pub";
		this.message = message;
	}
	
	public RabbitMqThread sendMessage(String message) {
		this.type = "pub";
		this.message = message;
		return this;
	}
	
	/**
	 * Closes the subscription's connection, so no more messages reach the handler. It does network
	 * I/O, so call it off the main thread.
	 */
	public void stopThread() {
		this.stop = true;
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		executor.shutdown();
	}
	
	/**
	 * Every call builds a new factory and thread, so calling twice opens two connections.
	 */
	public void start(){
		this.init();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if("sub".equals(type)){
					sub();
				}
				
				if("pub".equals(type)){
					pub();
				}
			}
		}).start(); 
	}
	
	private void init(){
		try {
			conFac = new ConnectionFactory();
			conFac.setHost(Constants.rbmq_host);
			conFac.setPort(Constants.rbmq_port);
			conFac.setUsername(Constants.rbmq_username);
			conFac.setPassword(Constants.rbmq_password);
			conFac.setVirtualHost(Constants.rbmq_virtual_host);
			// Consumer callbacks run on this pool. handler.sendMessage moves each message onto the
			// handler's thread. pub and stopThread shut it down after closing the connection.
			executor = Executors.newFixedThreadPool(10);
			conFac.setSharedExecutor(executor);
			conFac.setAutomaticRecoveryEnabled(true);
			// The interval is in milliseconds: reconnection attempts come 5 s apart.
			conFac.setNetworkRecoveryInterval(5000);
		} catch(Exception e){
			init();
		}
	}
	
	private void sub(){
		try {
			// sub ignores the exchange field and always uses androidWorkUnit. The queue name is
			// fixed, so every client using it shares one queue and each message reaches only one
			// of them.
			String queueName = "makalu0001";
			connection = conFac.newConnection();
			Channel channel = connection.createChannel();
			channel.exchangeDeclare("androidWorkUnit", "fanout");
			// A durable, non-exclusive queue that is not auto-deleted keeps messages published
			// while no consumer is connected.
			channel.queueDeclare(queueName, true, false, false, null);
			channel.queueBind(queueName, "androidWorkUnit", "");

			Consumer consumer = new DefaultConsumer(channel) {
			  @Override
			  public void handleDelivery(String consumerTag, Envelope envelope,
			                             AMQP.BasicProperties properties, byte[] body) throws IOException {
			    String message = new String(body, "UTF-8");
			    Message msg = new Message();
			    msg.what = SUBSCRIBE;
			    Bundle data = new Bundle();
			    data.putString("content", message);
			    msg.setData(data);
			    
			    // handler is only set by the three-argument constructor or receiveMsg, and it must
			    // not be null here.
			    handler.sendMessage(msg);
			  }
			};
			// With auto-ack, the broker drops each message once it is delivered, even if handling
			// it later fails.
			channel.basicConsume(queueName, true, consumer);
			// stopThread may have run while this connected.
			if (stop) {
				connection.close();
			}

		} catch (Exception e) {
            // Connection errors are printed only, and no retry follows. On success, sub returns
            // but the connection stays open and deliveries continue until stopThread.
            e.printStackTrace();
        }
	}
	
	private void pub(){
		try {
			Connection connection = conFac.newConnection();
			Channel channel = connection.createChannel();
				channel.exchangeDeclare(exchange, "fanout");
				// A fanout exchange ignores the empty routing key. getBytes uses the platform
				// charset, which is UTF-8 on Android.
				channel.basicPublish(exchange, "", null, message.getBytes());
				
				channel.close();
				connection.close();
				executor.shutdown();
		} catch (Exception e) {
            e.printStackTrace();
        }
	}
}
