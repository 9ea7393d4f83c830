/*
 * Bridges a Cordova JavaScript call to a native action chosen by its second argument: open an
 * installed map app with a route URI, start a background download service, or save or read a
 * boolean flag in shared preferences. execute stores the callback in cb, and openMap replies
 * through cb in the branches that send a result.
 */
package org.apache.cordova.openmap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.evvemex.DownloadApkService;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenMap extends CordovaPlugin {
	/**
	 * Overwritten on every openMap call, so replies always go to the most recent caller.
	 */
	private CallbackContext cb = null;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if ("openMap".equals(action)) {
			cb = callbackContext;
			openMap(args.getString(0), args.getString(1));
		}
		// Returns true for any action, so unrecognised actions are not reported as invalid to
		// JavaScript.
		return true;
	}

	private void openMap(String data, String type) {
		if (type.equals("高德地图")) {
			// data is appended raw after "sname=&", so it must already be URL-encoded key=value
			// pairs.
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri
							.parse("androidamap://route?sourceApplication=softname&slat=&slon=&sname=&"
									+ data + "&dname=def&dev=0&t=1"));
			intent.setPackage("com.autonavi.minimap");
			// Checking the package first turns a missing app into a toast rather than a failed
			// launch.
			if (isInstallByRead(cordova.getActivity(), "com.autonavi.minimap")) {
				cordova.getActivity().startActivity(intent); // 启动调用
			} else {
				Toast.makeText(cordova.getActivity(), "没有安装高德地图，建议选择其他地图",
						Toast.LENGTH_SHORT).show();
			}
			// OK is sent whether or not the map app was launched.
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
			pluginResult.setKeepCallback(false);
			cb.sendPluginResult(pluginResult);
		}
		else if (type.equals("downloadApk")) {// 该方法下载app资源；
			// 开启后台服务
			Intent intent = new Intent(cordova.getActivity(),
					DownloadApkService.class);
			// Here data is the download URL, handed to the service under the "apkUrl" extra.
			intent.putExtra("apkUrl", data);
			cordova.getActivity().startService(intent);
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
			pluginResult.setKeepCallback(false);
			cb.sendPluginResult(pluginResult);
		}
		else if(type.equals("changePlay")){
			SharedPreferences sp = cordova.getActivity()
					.getSharedPreferences("playState", Context.MODE_PRIVATE);
			// Boolean.valueOf gives true only for "true" in any case, so input such as "yes"
			// stores false.
			sp.edit().putBoolean("playState",Boolean.valueOf(data)).commit();
			Log.i("1111",Boolean.valueOf(data)+"--");
		}
		else if(type.equals("getPlayState")){
			SharedPreferences sp = cordova.getActivity()
					.getSharedPreferences("playState", Context.MODE_PRIVATE);
			// Defaults to false when nothing has been saved yet.
			Boolean state = sp.getBoolean("playState", false);
			Log.i("1111",state+"--");
			// The flag travels in the status: true arrives as a success callback, false as an
			// error callback, each carrying the value.
			if(state){
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,state);
				pluginResult.setKeepCallback(false);
				cb.sendPluginResult(pluginResult);
			}else{
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,state);
				pluginResult.setKeepCallback(false);
				cb.sendPluginResult(pluginResult);
			}
		}

	}

	// 判断地图软件是不是安装
	public static boolean isInstallByRead(Context context, String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException for an absent package, which becomes
			// false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 删除文件 最后删除文件夹
	private void delFile(int j, File dir) {
		if (dir == null || !dir.exists() || !dir.isDirectory())
			return;
		Log.d("删除文件--" + j, dir.getAbsolutePath());
		for (File file : dir.listFiles()) {
			Log.d("--删除文件", dir.getAbsolutePath());
			if (file.isDirectory()) {
				// j is only the depth shown in the log tag; subfolders are emptied first so the
				// final dir.delete runs on an empty folder.
				this.delFile(j + 1, file);
			} else {
				file.delete();
			}
		}
		dir.delete();
	}

}
