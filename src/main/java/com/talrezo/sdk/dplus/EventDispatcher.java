/*
 * Turns tracked events into JSON messages for a handler thread and assembles the upload payload
 * from the cache file. sendEvent adds a timestamp, merges super properties and posts message 1001.
 * EventHandler appends those events to the alifenxi_predata file. buildUploadPayload reads that
 * file back, wraps it as a JSON array and pairs it with SdkConfig's device JSON. The static
 * helpers read app, phone, Wi-Fi and screen data from Android system services for event and device
 * fields.
 */
package com.talrezo.sdk.dplus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventDispatcher {

	/**
	 * Bound to the CNZZ_HANDLER looper, so all messages, and the cache writes they cause, run one
	 * at a time on that thread.
	 */
	Handler handler;
	private boolean initialDelayPending;
	/**
	 * Set by CacheUploadThread during an upload and read on the handler thread to hold back cache
	 * flushes and new upload threads.
	 */
	boolean uploading;

	private EventDispatcher() {
		super();
		this.initialDelayPending = true;
		this.uploading = false;
		HandlerThread handlerThread = new HandlerThread("CNZZ_HANDLER");
		handlerThread.start();
		this.handler = new EventHandler(this, handlerThread.getLooper());
		// Start mode sends 1002 at once, which starts an upload and schedules the next round;
		// otherwise the first task is delayed by one send interval.
		if (SdkConfig.startSendModel == DplusConfig.START_SEND_MODEL) {
			this.handler.sendMessage(this.handler.obtainMessage(1002));
		} else if (this.initialDelayPending) {
			this.handler.postDelayed(new FirstUploadTask(this), SdkConfig.sendIntervalMs);
			this.initialDelayPending = false;
		}
	}

	/**
	 * Set by create before construction and used by the cache file helpers and by EventHandler.
	 */
	static Context appContext;

	public static EventDispatcher create(Context context) {
		appContext = context;
		return new EventDispatcher();
	}

	/**
	 * 删除本地缓存文件
	 */
	static void deleteCacheFile() {
		try {
			appContext.deleteFile("alifenxi_predata");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获得客户应用的版本
	 */
	public static String getAppVersion(Context context) {
		String result = null;
		if (context == null) {
			SdkConfig.logDebug("getAppVerion  ERROR: CONTEXT is NULL");
		} else {
			try {
				PackageInfo info = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				result = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				SdkConfig.logDebug(" ERROR: APP VERSION is NULL");
			}
		}
		return result;
	}

	private static String readCacheFile() {
		String eventCache = null;
		try {
			FileInputStream inputStream = appContext
					.openFileInput("alifenxi_predata");
			try {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				// Reads the whole file in 1024-byte chunks; a missing file returns null, which
				// buildUploadPayload treats as no data.
				while ((len = inputStream.read(buf)) != -1) {
					outputStream.write(buf, 0, len);
				}
				outputStream.close();
				eventCache = outputStream.toString();
			} catch (IOException e) {
				SdkConfig.logDebug(e.getMessage());
			} finally {
				inputStream.close();
			}
		} catch (FileNotFoundException notFound) {
			// 无缓存文件
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eventCache;
	}

	/**
	 * 获得外部设备标识符
	 */
	public static String getImei(Context context) {
		if (context == null) {
			SdkConfig.logDebug("getIMEI  ERROR: CONTEXT is NULL");
			return null;
		}
		return ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	final String buildUploadPayload() {

		// No token means no device info, so nothing is uploaded until setToken has run.
		String commonInfo = SdkConfig.getDeviceInfo();
		if (commonInfo == null) {
			return null;
		}
		String eventCache = readCacheFile();
		// 本地无缓存数据，返回。
		if (eventCache == null || (eventCache.length() == 0)) {
			return null;
		}
		// Each cached event ends with a comma, so one trailing comma is dropped before bracketing;
		// e.g. {"a":{}},{"b":{}}, becomes [{"a":{}},{"b":{}}].
		if (eventCache.endsWith(",")) {
			eventCache = eventCache.substring(0, eventCache.length() - 1);
		}
		eventCache = "[" + eventCache + "]";

		JSONObject payJson = null;
		try {
			payJson = new JSONObject();
			// Result shape is {"device":{...},"event":[...]}; a parse error in either part returns
			// null.
			payJson.put("device", new JSONObject(commonInfo));
			JSONArray eventsArr = new JSONArray(eventCache);

			payJson.put("event", eventsArr);
			return payJson.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获得wifi的ip地址
	 */
	public static String getIpAddress(Context context) {
		if (context == null) {
			SdkConfig.logDebug("getIpAddress  ERROR: CONTEXT is NULL");
			return null;
		}
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		// The int holds the address low byte first; e.g. 0x0100A8C0 gives 192.168.0.1.
		String ip = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
				+ ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >>> 24);
		return ip;
	}

	/**
	 * 获得设备类型
	 */
	public static String getDeviceType(Context context) {
		if (context == null) {
			SdkConfig.logDebug("getDeviceType  ERROR: CONTEXT is NULL");
			return null;
		}
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// 无电话功能时视为平板
		int type = tm.getPhoneType();
		if (type == TelephonyManager.PHONE_TYPE_NONE)
			return "Tablet";
		else
			return "Phone";
	}

	/**
	 * 获得设备屏幕宽度
	 */
	public static int getScreenWidth(Context context) {
		if (context == null) {
			SdkConfig.logDebug("getScreenWidth  ERROR: CONTEXT is NULL");
			return 0;
		}

		return ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getWidth();
	}
	
	public static int getScreenHeight(Context context) {
		if (context == null) {
			SdkConfig.logDebug("getScreenHeight  ERROR: CONTEXT is NULL");
			return 0;
		}

		return ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getHeight();
	}
	/**
	 * 
	 * 获得当前数据连接wifi状态
	 */
	public static String getWifiStatus(Context context) {
		if (context == null) {
			SdkConfig.logDebug("getWifiStatus  ERROR: CONTEXT is NULL");
			return null;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports whether the Wi-Fi network is connected, not whether it is the active network.
		NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return activeNetInfo.isConnected()?"true":"false";
	}
	
	/** 将事件交给处理线程*/
	final void sendEvent(String eventName, HashMap properties) {
		// Blank names are dropped and no event is sent.
		if ((eventName == null) || (eventName.trim().equals(""))) {
			SdkConfig.logDebug(" ERROR: EVENT NAME is NULL");
			return;
		}

		if (properties == null)
			properties = new HashMap();

		// The timestamp is written into the caller's map, overwriting any time key it already had.
		properties.put("time", Long.valueOf(System.currentTimeMillis()));

		JSONObject jEvent = new JSONObject();
		try {
			// Super properties form the base and event properties override equal keys; the handler
			// receives {eventName: {...}}.
			jEvent.put(eventName,
					new JSONObject(SuperPropertyStore.mergeToJson(properties)));
			this.handler.sendMessage(this.handler.obtainMessage(1001, jEvent));
		} catch (JSONException e) {
			SdkConfig.logDebug(e.toString());
			e.printStackTrace();
		}
		return;
	}
}
