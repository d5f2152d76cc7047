/*
 * Sends count requests and analytics events. On first use of the class, the static block sets the
 * analytics token and channel and fetches the current user. dede and dedeMy send counts through
 * DataLoader, and the kit methods forward activity lifecycle and event timing to both analytics
 * libraries.
 */
package com.lanbezo.app;

import android.app.Activity;

import com.baidu.mobstat.StatService;
import com.talrezo.sdk.dplus.Dplus;
import com.talrezo.sdk.dplus.DplusConfig;
import com.lanbezo.app.DataLoader.Params;
import com.lanbezo.sdk.User;
import com.lanbezo.sdk.framework.UcClient;
import com.jaldatec.android.tool.StringTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class Count {
	static {
		// initialize
		DplusConfig.setToken(LanbezoApplication.context, "YOUR_DPLUS_TOKEN");
		DplusConfig.setChannel("示例商店");
		User.getCurrentUser();
	}

	/**
	 * Sends aid, mid, rank as "1" or "0", and view fixed at "0", with no user attached.
	 */
	public static void dede(int aid, int mid, boolean rank) {
		DataLoader.Params param = new DataLoader.Params();
		param.add("aid", String.valueOf(aid));
		param.add("mid", String.valueOf(mid));
		param.add("rank", rank ? "1" : "0");
		param.add("view", "0");
		DataLoader.request("http://api.appcenter.example/count/", param, null, null, false);
	}

	/**
	 * Runs only for a signed-in user. Uid 7, aid 42 and install true give "7|||42|||1", which
	 * uc_authcode encodes with the key uid plus username before it is sent with the user. Any
	 * exception is swallowed, so callers such as APKInstaller never see a failure.
	 */
	public static void dedeMy(int aid, boolean install) {
		try {
			User user = User.getCurrentUser();
			if (null != user) {
				long uid = user.getUid();
				String username = user.getUsername();
				{
					String data = uid + "|||" + aid + "|||" + ((install ? 1 : 0));
					data = UcClient.uc_authcode(data, UcClient.AUTHCODE_ENCODE, uid + "" + username, 300);
					DataLoader.Params p = new Params();
					p.add("type", "count");
					p.add("param", data);
					DataLoader.request("http://api.appcenter.example/my/", p, user, null, false);
				}
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	public static void kitOnResume(Activity activity) {
		Dplus.onResume(activity);
		StatService.onResume(activity);
	}

	public static void kitOnPause(Activity activity) {
		Dplus.onPause(activity);
		StatService.onPause(activity);
	}

	/**
	 * Both libraries get the same event name. StatService also gets the property map flattened by
	 * propertyToString, so start and end produce matching labels for the same map.
	 */
	public static void kitOnEventStart(Activity activity, String eventName, HashMap<String, String> property) {
		Dplus.timeEvent(eventName);
		StatService.onEventStart(activity, eventName, propertyToString(property));
	}

	public static void kitOnEventEnd(Activity activity, String eventName, HashMap<String, String> property) {
		Dplus.track(eventName, property);
		StatService.onEventEnd(activity, eventName, propertyToString(property));
	}

	public static void kitOnExit() {
		Dplus.onKillProcess();
	}

	public static void kitAddProperty(String key, String value) {
		if (null != key && null != value) {
			Dplus.registerSuperProperty(key, value);
		}
	}

	public static void kitRemoveProperty(String key) {
		if (null != key) {
			Dplus.unregisterSuperProperty(key);
		}
	}

	/**
	 * A null or empty map gives "". Otherwise each entry becomes "key:value", joined by "_", so
	 * {from=home, pos=3} gives "from:home_pos:3" in HashMap iteration order, which is not fixed.
	 */
	static String propertyToString(HashMap<String, String> property) {
		if (null == property || property.size() == 0) {
			return "";
		}
		ArrayList<String> ret = new ArrayList<String>();

		Iterator<Entry<String, String>> iter = property.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String val = entry.getValue();
			ret.add(key + ":" + val);
		}
		return StringTool.join("_", ret.toArray());
	}
}
