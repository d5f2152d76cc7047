/*
 * Public configuration front: setters pass values through to SdkConfig. setToken records the
 * context, the token and the device properties that become the device block of each upload. Device
 * properties gathered by setToken and by setDeviceProperty accumulate in one static map. Each
 * buildBaseInfo call turns that map into the cached device JSON.
 */
package com.talrezo.sdk.dplus;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

public class DplusConfig {
 
	private static HashMap deviceProperties = new HashMap();
	/**
	 * Read by Dplus when its class loads, so setToken must set it first.
	 */
	static Context appContext;
	
	public static final int START_SEND_MODEL = 101;
	public static final int INTERVAL_SEND_MODEL = 102;
	public static final int SEND_MODEL_ALLNET = 201;
	public static final int SEND_MODEL_WIFI = 202;
	public static final String CHANNEL = "channel";
	public static final String DISTINCT_ID = "distinct_id";
	public static final String INITIAL_VIEW_TIME = "initial_view_time";
	public static final String IP = "ip";
	public static final String SCREENHEIGHT = "screen_height";
	public static final String SCREENWIDTH = "screen_width";
	public static final String DEVICE_TYPE = "device_type";
	public static final String DEVICE_BRAND = "device_brand";
	public static final String DEVICE_VERSION = "device_version";
	public static final String LIB = "ali_lib";
	public static final String OS_VERSION = "os_version";
	public static final String APP_VERSION = "app_version";
	public static final String TAGS = "tags";
	public static final String WIFI = "wifi";
	
	
	public static void setCacheEventCount(int count) {
		SdkConfig.setEventCountThreshold(count);
	}

	public static void setChannel(String channel){
		SdkConfig.setChannel(channel);
	}
	
	/**
	 *自定义device信息
	 *@param map 
	 */
	public static void setDeviceProperty(HashMap map){
		// Custom entries are merged into the same map, overriding equal keys, and the device JSON
		// is rebuilt at once; a null map just rebuilds it.
		if (map != null)
			deviceProperties.putAll(map);
		SdkConfig.buildBaseInfo(deviceProperties);
	}

	
	
	public static void setSendInterval(int seconds)
	  {
			SdkConfig.setSendInterval(seconds);
	  }
	
	public static void setSendModel(int type){
		SdkConfig.setStartSendModel(type);
	}

	public static void setSendNetModel(int type)
	  {
	   SdkConfig.setNetSendModel(type);
	  }
	
	public static void setSessionTimeout(int seconds)
	  {
	   SdkConfig.setSessionTimeout(seconds);
	  }
	/** 开始初始化track*/
	public static void setToken(Context context, String token)
	  {
		appContext = context;
		// Runs only for a new token, so repeated calls with the same token do nothing; a blank
		// token is ignored by SdkConfig.setToken, which leaves it null so this block runs again
		// next time.
		if ((SdkConfig.token == null || (!SdkConfig.token.equals(token)))) {
			try {
		    	SdkConfig.setToken( token);
		    	SdkConfig.setContext(appContext);
				 // init_time is written only when no value is stored yet.
				 if (SdkUtils.getString(appContext, "init_time", null) == null)
						SdkUtils.putString(appContext, "init_time", "" + System.currentTimeMillis());
				 //init后第一次访问时间
			     String  initialViewTime = SdkUtils.getString(appContext,INITIAL_VIEW_TIME, null);
			    	 // The server time is fetched on another thread, so the parse below may still
			    	 // read 0 during this call.
			    	 if (initialViewTime==null||initialViewTime.equals("0"))	 
			    		 SdkConfig.fetchServerTime();
			    	 SdkConfig.logDebug("INITIAL_VIEW_TIME time_first" + initialViewTime);
				 deviceProperties.put(DplusConfig.APP_VERSION, EventDispatcher.getAppVersion(appContext));
				 deviceProperties.put(DplusConfig.DEVICE_BRAND, Build.BRAND);
				 deviceProperties.put(DplusConfig.DEVICE_VERSION, Build.MODEL);
				 deviceProperties.put(DplusConfig.DEVICE_TYPE, EventDispatcher.getDeviceType(appContext));
				 deviceProperties.put(DplusConfig.LIB, "android");
				 deviceProperties.put(DplusConfig.OS_VERSION, Build.VERSION.RELEASE);
				 deviceProperties.put(DplusConfig.SCREENHEIGHT, EventDispatcher.getScreenHeight(appContext));
				 deviceProperties.put(DplusConfig.SCREENWIDTH, EventDispatcher.getScreenWidth(appContext));
				
				 SdkConfig.sessionId = SdkUtils.newSessionId();
				 Long initialViewTimeMs = Long.parseLong(SdkUtils.getString(appContext,INITIAL_VIEW_TIME,"0"));
				 deviceProperties.put(DplusConfig.INITIAL_VIEW_TIME, initialViewTimeMs/1000);
				 // With no initial view time yet, the device JSON is not rebuilt here, and
				 // getDeviceInfo builds it lazily on upload unless an earlier buildBaseInfo call
				 // already did.
				 if (initialViewTimeMs>0)
					 SdkConfig.buildBaseInfo(deviceProperties);
				
			}catch(Exception e){
				SdkConfig.logDebug("INITIAL_VIEW_TIME error");
			}
		}
	   
	  }
	
}
