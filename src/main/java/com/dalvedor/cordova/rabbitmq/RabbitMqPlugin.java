/*
 * Starts RabbitMqListenerService with settings from JavaScript and passes its broadcasts back to
 * the JavaScript callback. The registerListener action keeps the callback, registers a broadcast
 * receiver once and starts the service. Each broadcast that carries RECEIVER_TOKEN brings
 * MainActivity forward, cancels that message's notification and sends the parsed JSON, tagged type
 * "receiveMessage", as a kept result. stopListener and onDestroy unregister the receiver and stop
 * the service.
 */
package com.dalvedor.cordova.rabbitmq;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.evvemex.MainActivity;
import com.rabbitmq.client.ConnectionFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class RabbitMqPlugin extends CordovaPlugin 
{
	private static final String LOG_TAG = "Rabbitmq";
	public static final String INTENT_ACTION_RECEIVEMQMESSAGE = "rabbitmqplugin.intent.action.receivemqmessage";
	public static final String INTENT_MESSAGE_EXTRA = "intent_message_extra";
	static final String INTENT_TOKEN_EXTRA = "intent_token_extra";
	/**
	 * A new random value each time the class loads; the service adds it to every broadcast, and
	 * the receiver ignores any broadcast that lacks it.
	 */
	static final String RECEIVER_TOKEN = UUID.randomUUID().toString();
	private BroadcastReceiver receiver;
	private CallbackContext rabbitmqCallbackContext = null;

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException 
	{
		boolean requestHandled = false; 
		if ("registerListener".equals(action)) 
		{
			// A second registration with the same settings string gets an error while a callback
			// is held; a different string replaces the callback and restarts the service with the
			// new settings.
			if(this.rabbitmqCallbackContext != null && args.getString(0) != null && args.getString(0).equals(this.initData))
			{
				callbackContext.error("rabbitmq listener already running.");

				requestHandled = true;
			}
			else
			{
				this.manager = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				
				rabbitmqCallbackContext = callbackContext;	
				Log.i(LOG_TAG, "registerListener");
				initData = args.get(0).toString();
				registerListener(initData);
				PluginResult pr = new PluginResult(PluginResult.Status.OK);
				// Keeping the callback lets receiveMessage send every later message on this same
				// callback.
				pr.setKeepCallback(true);
				callbackContext.sendPluginResult(pr);
				requestHandled = true;
			}
		}
		else if("stopListener".equals(action)) 
		{
			// Cleared first, so a broadcast that arrives afterwards is not sent to JavaScript.
			this.rabbitmqCallbackContext = null;
			this.initData = null;
			this.removeMqListener();
			
			PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
			pr.setKeepCallback(true);
			callbackContext.sendPluginResult(pr);
			requestHandled = true;
		}
		return requestHandled;
	}
	
	
	@Override
	public void onDestroy() 
	{
		this.removeMqListener();
	}
	
	private void removeMqListener() 
	{
		if (this.receiver !=null) 
		{
			try 
			{
				// The receiver is unregistered before the service is stopped; if unregistering
				// throws, the service keeps running and the receiver field stays set.
				webView.getContext().unregisterReceiver(this.receiver);
				
				Intent intent = new Intent(cordova.getActivity(), RabbitMqListenerService.class);
				cordova.getActivity().stopService(intent);
				this.receiver = null;
			} 
			catch (Exception e) 
			{
				LOG.e(LOG_TAG, "Error unregistering rabbitmq receiver: " + e.getMessage(), e);
			}
		}		
	}

	private JSONObject getMessageInfo(Intent intent)
	{
		JSONObject mqMessageJsonObject = null;
		try 
		{
			
			String mqMessage = intent.getStringExtra(INTENT_MESSAGE_EXTRA);
			Log.i(LOG_TAG, mqMessage);
			
			mqMessageJsonObject = new JSONObject(mqMessage);
		} 
		catch (JSONException e) 
		{
			LOG.e(LOG_TAG, e.getMessage(), e);
		}
		return mqMessageJsonObject;
	}
	
	private void receiveMessage(Intent intent) throws JSONException 
	{
		// Defaults to 0 when the extra is missing. The id matches the one the service used in
		// notify, so the message's notification is removed.
		int notId = intent.getIntExtra("notId", 0);
		this.manager.cancel(notId);
		
		
		JSONObject result = new JSONObject();
		
		JSONObject mqMessageJsonObject = getMessageInfo(intent);
		
		result.put("data", mqMessageJsonObject);
		
		try 
		{
			if (mqMessageJsonObject != null)
			{
				mqMessageJsonObject.put("type", "receiveMessage");
			}
		} 
		catch (JSONException e) 
		{
			LOG.e(LOG_TAG, e.getMessage(), e);
		}
		
		// Nothing is sent after stopListener has cleared the callback, or when the message was not
		// valid JSON.
		if(rabbitmqCallbackContext != null && mqMessageJsonObject != null)
		{
			PluginResult pr = new PluginResult(PluginResult.Status.OK, mqMessageJsonObject);
			pr.setKeepCallback(true);
			rabbitmqCallbackContext.sendPluginResult(pr);
		}
		
	}
	private String initData = null;
	private void registerListener(String initData) throws JSONException {
		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_ACTION_RECEIVEMQMESSAGE);
		// The receiver is created and registered only once; later registrations skip this and only
		// restart the service.
		if (this.receiver == null) 
		{
			this.receiver = new BroadcastReceiver() 
			{
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					if (!RECEIVER_TOKEN.equals(intent.getStringExtra(INTENT_TOKEN_EXTRA)))
					{
						return;
					}
					Intent clickIntent = new Intent(cordova.getActivity(), MainActivity.class);
					cordova.getActivity().startActivity(clickIntent);

					try 
					{
						receiveMessage(intent);
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
			};
			webView.getContext().registerReceiver(this.receiver, filter);	
		}

		LOG.i(LOG_TAG, "registerListener>>>>>>>>>>>>>>>>>>>>>>>");
		// All six keys read below must be present; getString throws JSONException for a missing
		// one, and the service is then not started.
		JSONObject jsonObj = new JSONObject(initData);
		Intent intent = new Intent(cordova.getActivity(), RabbitMqListenerService.class);
		intent.putExtra("host", jsonObj.getString("rabbitip"));
		// Port and virtual host come from the app's Cordova preferences PORT and VIRTUAL_HOST, not
		// from the JavaScript settings.
		intent.putExtra("port", this.preferences.getInteger("PORT", ConnectionFactory.DEFAULT_AMQP_PORT));
		intent.putExtra("virtual_host", this.preferences.getString("VIRTUAL_HOST", "/"));
		intent.putExtra("user_name", jsonObj.getString("rabbitname"));
		intent.putExtra("password", jsonObj.getString("rabbitpasswd"));
		intent.putExtra("exchange_name", jsonObj.getString("rabbitchangesname"));
		intent.putExtra("queue_name", jsonObj.getString("rabbitqueuename"));
		intent.putExtra("routingkey", jsonObj.getString("routingkey"));
		LOG.i(LOG_TAG, "cordova.getActivity().startService>>>>>>>>>>>>>>>>>>>>>>>" + this.preferences.getString("HOST", "")); 
		cordova.getActivity().startService(intent);
	}
	// Manager of notifications
	private NotificationManager manager = null;
	
}
