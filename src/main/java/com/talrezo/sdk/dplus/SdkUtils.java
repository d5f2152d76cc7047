/*
 * Helpers for the dplus package: reads and writes in one private preferences file, a random
 * session id, a network check, and two blocking HTTP calls. Both HTTP calls catch every exception,
 * log it and return a failure value, so callers test the result instead of catching.
 */
package com.talrezo.sdk.dplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/** 
 * @Description: 存储、网络工具
 */
final class SdkUtils {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("alifenxi_pref", Context.MODE_PRIVATE);
	}

	static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	static void putString(Context context, String key, String value) {
		// commit writes synchronously, so the value is stored when the call returns; its boolean
		// result is dropped.
		prefs(context).edit().putString(key, value).commit();
	}

	static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	static String newSessionId() {
		return UUID.randomUUID().toString();
	}

	/** 有网络连接；wifi发送模式下只在wifi时发送 */
	static boolean canUpload(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return false;
		// Outside wifi mode any connected network qualifies; in wifi mode a non-wifi connection
		// gives false.
		return SdkConfig.netSendModel != DplusConfig.SEND_MODEL_WIFI
				|| info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** POST gzip压缩的数据，HTTP 200时返回true */
	static boolean upload(String data) {
		if (data == null || data.length() == 0)
			return false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(SdkConfig.serverUrl).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Content-Encoding", "gzip");
			// Closing the gzip stream writes its trailer and ends the body; getResponseCode then
			// completes the request, and any code but 200 counts as failure.
			GZIPOutputStream out = new GZIPOutputStream(conn.getOutputStream());
			out.write(data.getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			conn.disconnect();
			return code == 200;
		} catch (Exception e) {
			SdkConfig.logDebug(e.toString());
			return false;
		}
	}

	/** 返回响应文本，失败时返回"" */
	static String request(String url, String params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			// Without params the request stays a GET; with them the raw string becomes the POST
			// body.
			if (params != null && params.length() > 0) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				OutputStream out = conn.getOutputStream();
				out.write(params.getBytes("UTF-8"));
				out.close();
			}
			// For error statuses getInputStream throws, so those also end in "". readLine drops
			// line breaks, so a multi-line reply comes back joined.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				sb.append(line);
			reader.close();
			return sb.toString();
		} catch (Exception e) {
			SdkConfig.logDebug(e.toString());
			return "";
		}
	}
}
