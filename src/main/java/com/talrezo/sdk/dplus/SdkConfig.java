/*
 * Holds the SDK's shared static settings and state, validating values from DplusConfig and caching
 * the device JSON sent with every upload. Setters clamp, normalize or ignore bad input.
 * getDeviceInfo builds the device JSON lazily once a token exists, while buildBaseInfo replaces it
 * from a caller map.
 */
package com.talrezo.sdk.dplus;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

/** 
 * @Description: 配置文件
*/
final class SdkConfig {
	/** 调试专用*/
	private static boolean debugEnabled = false;
	/** 设备信息*/
	private static String deviceInfoJson ;
	/** 上下文*/
	static Context context;
	/** 统计的token*/
	static String token;
	/** 发送队列之间的时间间隔*/
	static int sendIntervalMs = 60000 + 30000;
	/**
	 * Number of buffered events that triggers a flush to the cache file in EventHandler.
	 */
	static int eventCountThreshold = 2;
	/** 服务器url*/
	static String serverUrl =  "https://a.talrezo.com/mobileTrackCompress/";
	/** 发送消息模式（实时发送or定时发送）*/
	static int startSendModel = DplusConfig.INTERVAL_SEND_MODEL;
	/** 渠道信息*/
	static String channel = "未知渠道";	
	/** session标识，重新开启session时生成*/
	static String sessionId ="";
	/** 网络发送方式，wifi发送or全网络发送*/
	static int netSendModel = DplusConfig.SEND_MODEL_ALLNET;
	/** session有效期*/
	static int sessionTimeout = 30;
	/** session计数*/
	static int sessionCount = 0;

	/** 线程访问服务器获取服务器时间，并持久化到sharedPreference*/
	static void fetchServerTime(){
		new ServerTimeThread().start();
	}
	
	static void setStartSendModel(int mode){	
		// Any value other than START_SEND_MODEL selects interval mode.
		if(mode==DplusConfig.START_SEND_MODEL)
			SdkConfig.startSendModel = DplusConfig.START_SEND_MODEL;
		else
			SdkConfig.startSendModel = DplusConfig.INTERVAL_SEND_MODEL;
	}
	
	/**
	 * 设置上下文
	 */
	public static void setContext(Context context) {
		SdkConfig.context = context;
	}

	/**
	 * 设置token
	 */
	static void setToken(String token) {
		// Blank tokens are ignored, keeping the previous one.
		if ((token == null) || (token.trim().equals("")))
			return;	
		SdkConfig.token = token;
	}
	
	/**
	 * Adds os, sdk, did and token to the caller's map, mutating it, then replaces the cached
	 * device JSON.
	 */
	public static void buildBaseInfo(HashMap hashMap){		
		hashMap.put("os", "android");
		hashMap.put("sdk", "cnzz2.0");
		hashMap.put("did", EventDispatcher.getImei(context));
		hashMap.put("token", SdkConfig.token);
		deviceInfoJson = SuperPropertyStore.toJson(hashMap);
	}
	
	/**
	 * 生成设备信息、token、os、did
	 */
	static String getDeviceInfo() {
		// Without a token no payload can be built.
		if (token == null || (token.trim().equals("")))
			return null;
		
		// Built once and cached; later changes such as a newly fetched initial view time appear
		// only after buildBaseInfo rebuilds it.
		if (deviceInfoJson == null || (deviceInfoJson.trim().equals(""))){
			HashMap hashMap = new HashMap();
			hashMap.put("os", "android");
			hashMap.put("sdk", "cnzz2.0");
			hashMap.put("did", EventDispatcher.getImei(context));
			hashMap.put("token", SdkConfig.token);
			
			hashMap.put(DplusConfig.APP_VERSION,EventDispatcher.getAppVersion(context));
			hashMap.put(DplusConfig.DEVICE_BRAND, Build.BRAND);
			hashMap.put(DplusConfig.DEVICE_VERSION, Build.MODEL);
			hashMap.put(DplusConfig.DEVICE_TYPE, EventDispatcher.getDeviceType(context));
			hashMap.put(DplusConfig.LIB, "android");
			hashMap.put(DplusConfig.OS_VERSION, Build.VERSION.RELEASE);
			hashMap.put(DplusConfig.SCREENHEIGHT, EventDispatcher.getScreenHeight(context));
			hashMap.put(DplusConfig.SCREENWIDTH, EventDispatcher.getScreenWidth(context));
			try{
				Long initialViewTimeMs = Long.parseLong(SdkUtils.getString(context,DplusConfig.INITIAL_VIEW_TIME,"0"));
				// Stored milliseconds become seconds, e.g. 5000 gives 5; zero or an unparsable
				// value leaves the key out.
				if (initialViewTimeMs>0)
					hashMap.put(DplusConfig.INITIAL_VIEW_TIME, initialViewTimeMs/1000);
				else
					hashMap.remove(DplusConfig.INITIAL_VIEW_TIME);
			}catch(Exception e){
			}
			
			deviceInfoJson = SuperPropertyStore.toJson(hashMap);
			logDebug("deviceInfo: " + deviceInfoJson);
		}
		return deviceInfoJson;
	}

	/**
	 * 设置session timeout
	 */
	static void setSessionTimeout(int seconds) {
		// Clamped to 30..3600 seconds: 10 becomes 30, and 7200 becomes 3600.
		if (seconds<30)
			seconds = 30;
		else if (seconds>3600)
		   seconds = 3600;
		sessionTimeout = seconds;
	}
	
	/**
	 * 设置渠道
	 */
	static void setChannel(String channel) {
		// Blank channels keep the current channel name.
		if (channel == null || (channel.trim().equals("")))
			return;

		SdkConfig.channel = channel;
	}
	
	/**
	 * 设置网络发送模式
	 */
	static void setNetSendModel(int mode) {
		// Any value other than SEND_MODEL_WIFI selects all networks.
		if (mode == DplusConfig.SEND_MODEL_WIFI)
			SdkConfig.netSendModel = DplusConfig.SEND_MODEL_WIFI;
		else
			SdkConfig.netSendModel = DplusConfig.SEND_MODEL_ALLNET;
	}

	static void logInfo(String msg) {
	}

	/**
	 * 设置发送时间
	 */
	static void setSendInterval(int seconds) {
		int interval = seconds * 1000;
		// Accepted range is 90 s to one day; e.g. 120 is stored as 120000 ms, while 60 gives 60000
		// and is ignored.
		if ((interval < 60000 + 30000) || (interval > 24 * 60 * 60 * 1000))
			return;

		sendIntervalMs = interval;
	}

	static void logDebug(String msg) {
	}

	/**
	 * 以用户传入的事件个数为准
	 */
	static void setEventCountThreshold(int count) {
		if ((count < 2) || (count > 2))
			return;
		eventCountThreshold = count;
	}
}
