// Stand-in for the outside mobile statistics SDK (StatService): times each page (by activity class)
// and each event (by id and label) and logs the duration under the tag "StatService".
package com.baidu.mobstat;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class StatService {
	private static HashMap<String, Long> starts = new HashMap<String, Long>();

	public static void onResume(Activity activity) {
		start("page " + activity.getClass().getName());
	}

	public static void onPause(Activity activity) {
		end("page " + activity.getClass().getName());
	}

	public static void onEventStart(Context context, String eventId, String label) {
		start("event " + eventId + " [" + label + "]");
	}

	public static void onEventEnd(Context context, String eventId, String label) {
		end("event " + eventId + " [" + label + "]");
	}

	private static synchronized void start(String key) {
		starts.put(key, System.currentTimeMillis());
	}

	private static synchronized void end(String key) {
		Long start = starts.remove(key);
		if (start != null)
			Log.i("StatService", key + " " + (System.currentTimeMillis() - start) + " ms");
	}
}
