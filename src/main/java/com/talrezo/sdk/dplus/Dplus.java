/*
 * Public static entry point for tracking: it builds each event's property map from network,
 * identity, session, timing and channel data and hands it to one shared EventDispatcher created
 * when the class loads. Activity callbacks keep a resume/pause counter in SdkConfig. They use the
 * stored init_time and quit_time to decide when to emit session start events. Identity and super
 * properties are read and written through SdkUtils storage and SuperPropertyStore.
 */
package com.talrezo.sdk.dplus;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashMap;

public class Dplus {

	/**
	 * Created in the static block from DplusConfig.appContext, so DplusConfig.setToken, and any
	 * send mode setting, must come before Dplus is first used; the send mode is read only in the
	 * dispatcher's constructor.
	 */
	private static EventDispatcher eventDispatcher;
	public static final String DURATION = "duration";
	/**
	 * Maps an event name to its start time in ms; track consumes and removes the entry, so each
	 * timeEvent yields one duration.
	 */
	private static HashMap eventStartTimes = new HashMap();
	
	static{
		Dplus.eventDispatcher = EventDispatcher.create(DplusConfig.appContext);
	}
	
	private Dplus(){
	}
	
	public static void clear(){
		// The stored identity key is distinc_id; removing it makes getDistinctId fall back to the
		// device id from getImei.
		SuperPropertyStore.clearKey("distinc_id");
		SuperPropertyStore.clearAll();
	}
	
	public static void clearSuperProperties(){
		SuperPropertyStore.clearAll();
	}
	
	public static String getDistinctId(){
		return SdkUtils.getString(DplusConfig.appContext,"distinc_id", EventDispatcher.getImei(DplusConfig.appContext));
	}
	
	public static String getSuperProperties(){
		return SuperPropertyStore.loadSuperProperties();
	}
	
	public static Object getSuperProperty(String key){
		return SuperPropertyStore.getSuperProperty(key);
	}
	
	public static void identify(String key){
		SdkUtils.putString(DplusConfig.appContext,"distinc_id", key );
	}
	
	public static void onKillProcess() {
		try {
			SdkConfig.logDebug("onKillProcess" + SdkConfig.sessionCount);
			// Resets the counter so the next onResume treats the app as returning, and stores
			// quit_time before the session end event.
			SdkConfig.sessionCount = 0;
			SdkUtils.putString(DplusConfig.appContext,"quit_time", "" + System.currentTimeMillis());
			Dplus.track("$_session_end", null);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
	public static void onPause(Activity activity) {
		try {
			SdkConfig.logDebug("onPause" + SdkConfig.sessionCount);
			// Each onPause matches one onResume; at zero the last activity has left, so the quit
			// time is recorded, and the count is clamped at zero if pauses outnumber resumes.
			SdkConfig.sessionCount -= 1;
			if (SdkConfig.sessionCount <= 0) {
				SdkConfig.sessionCount = 0;
				SdkUtils.putString(DplusConfig.appContext,"quit_time", "" + System.currentTimeMillis());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onResume(Activity activity) {
		try {
			SdkConfig.logDebug("onResume" + SdkConfig.sessionCount);
			// Only the first resume after all activities paused can begin a session.
			if (SdkConfig.sessionCount <= 0) {
				SdkConfig.sessionCount = 0;
				long now = System.currentTimeMillis();
				// A non-numeric stored time throws here; the catch below then skips the counter
				// increment.
				Long initTime = Long.parseLong(SdkUtils.getString(DplusConfig.appContext,"init_time", "0"));
				Long quitTime = Long.parseLong(SdkUtils.getString(DplusConfig.appContext,"quit_time", "0"));
				Long lastSessionSeconds = (quitTime - initTime) / 1000;
				// Example with sessionTimeout 30: init 1000000 and quit 1060000 give 60 s; a new
				// session starts only when now exceeds 1090000, and an earlier return tracks
				// nothing.
				if ((initTime != 0) && (quitTime != 0) && (lastSessionSeconds > 0)) {
					if ((now > 1000 * SdkConfig.sessionTimeout + initTime)&&(now > 1000 * SdkConfig.sessionTimeout + quitTime)) {
						SdkConfig.sessionId = SdkUtils.newSessionId();
						SdkConfig.logDebug("onResume" + initTime + "---" + quitTime + "---" + lastSessionSeconds);
						HashMap sessionProperties = new HashMap();
						sessionProperties.put("$_session_time", lastSessionSeconds + "");
						Dplus.track("$_session_start", sessionProperties);
						SdkUtils.putString(DplusConfig.appContext,"init_time", "" + System.currentTimeMillis());
					}
				} else {
					// Reached when either time is missing or quit is under one second after init;
					// the session start carries no session time.
					Dplus.track("$_session_start", null);
					SdkUtils.putString(DplusConfig.appContext,"init_time", "" + System.currentTimeMillis());
				}
			}
			SdkConfig.sessionCount += 1;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public static void registerSuperProperty(String key, Object value){
		SuperPropertyStore.register(key,value);
	}
	
	public static void timeEvent(String eventName) {
		eventStartTimes.put(eventName, System.currentTimeMillis());
	}
	
	public static void track(String eventName, HashMap properties){
		try{

			 HashMap map = new HashMap();
			 if (null!=EventDispatcher.getIpAddress(DplusConfig.appContext)){
				 map.put(DplusConfig.IP, EventDispatcher.getIpAddress(DplusConfig.appContext));
				 map.put(DplusConfig.WIFI, EventDispatcher.getWifiStatus(DplusConfig.appContext));
			 }
			 if (null!=getDistinctId())
				 map.put(DplusConfig.DISTINCT_ID, getDistinctId());
			 if (null!=SdkConfig.sessionId)
				 map.put("$_sessionid", SdkConfig.sessionId);
			 if (eventStartTimes.containsKey(eventName)) {
				map.put(DURATION, System.currentTimeMillis() - ((Long) eventStartTimes.get(eventName)));
				eventStartTimes.remove(eventName);
			}			 
			 // Caller properties are added after the built-in fields and override them, but
			 // channel is put last and always wins.
			 if (properties != null)
				 map.putAll(properties);
			 map.put(DplusConfig.CHANNEL, SdkConfig.channel);
			 
			 eventDispatcher.sendEvent(eventName, map);
	
			}catch (Exception e){
				SdkConfig.logDebug("INITIAL_VIEW_TIME error");
			}
	}
	
	public static void track(String eventName, HashMap properties, String tags){
		try{
			HashMap map = new HashMap();
			 if (EventDispatcher.getIpAddress(DplusConfig.appContext)!=null){
				 map.put(DplusConfig.IP, EventDispatcher.getIpAddress(DplusConfig.appContext));
				 map.put(DplusConfig.WIFI, EventDispatcher.getWifiStatus(DplusConfig.appContext));
			 }
			 if (null!=getDistinctId())
				 map.put(DplusConfig.DISTINCT_ID, getDistinctId());
			 if (null!=SdkConfig.sessionId)
				 map.put("$_sessionid", SdkConfig.sessionId);
			 if (eventStartTimes.containsKey(eventName)) {
				map.put(DURATION, System.currentTimeMillis() - ((Long) eventStartTimes.get(eventName)));
				eventStartTimes.remove(eventName);
			}
			
			 if (properties != null)
				 map.putAll(properties);
			 // Arrays.asList wraps the whole tags string as one list element; it is not split.
			 if (tags!=null&&tags.length()>0)
				map.put(DplusConfig.TAGS, Arrays.asList(tags));
			map.put(DplusConfig.CHANNEL, SdkConfig.channel);			
			eventDispatcher.sendEvent(eventName, map);
	
			}catch (Exception e){
				SdkConfig.logDebug("INITIAL_VIEW_TIME error");
			}
	}
	
	public static void unregisterSuperProperty(String key){
		SuperPropertyStore.unregister(key);
	}
}
