/*
 * Static helpers that issue HTTP GET or POST requests with optional cookies, cache flag and byte
 * range. Every request overload ends in the six-argument form, which configures and connects an
 * HttpURLConnection and returns its input stream. asyncRequest runs that call on a new thread,
 * buffers the whole body in memory and passes it to a callback. Stopping works through the
 * thread's name: stopRequest blanks it, and the read and POST loops treat an empty name as a stop.
 */
package com.jaldatec.android.network;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpClient {
	
	/**
	 * The stop takes effect only between reads or between POST fields, so a read that is blocking
	 * still completes first.
	 */
	public static void stopRequest(Thread asyncRequest) {
		if (asyncRequest != null) {
			asyncRequest.setName("");
		}
	}
	
	public static Thread asyncRequest(RequestSet set, final HttpClientRequestCallback callback) {
		return asyncRequest(set.url,set.post,set.cookie,set.useCache,set.start,set.end,callback);
	}
	
	public static Thread asyncRequest(final URL url, final HttpClientRequestCallback callback) {
		return asyncRequest(url,false,callback);
	}
	
	public static Thread asyncRequest(final URL url,final boolean useCache, final HttpClientRequestCallback callback) {
		return asyncRequest(url,null,useCache,callback);
	}
	
	public static Thread asyncRequest(final URL url,final HashMap<String,String> cookie, final HttpClientRequestCallback callback) {
		return asyncRequest(url,cookie,false,callback);
	}
	
	public static Thread asyncRequest(final URL url,final HashMap<String,String> post,final HashMap<String,String> cookie, final HttpClientRequestCallback callback) {
		return asyncRequest(url,post,cookie,false,-1,-1,callback);
	}
	
	public static Thread asyncRequest(final URL url,final HashMap<String,String> cookie,final boolean useCache, final HttpClientRequestCallback callback) {
		return asyncRequest(url,null,cookie,useCache,-1,-1,callback);
	}
	
	
	/**
	 * Starts nothing and returns null when callback is null. Otherwise reads in 4 KB chunks and
	 * calls success with all bytes, or error on any failure, including a stop or a null stream;
	 * the stream is closed either way.
	 */
	public static Thread asyncRequest(final URL url,final HashMap<String,String> post,final HashMap<String,String> cookie,final boolean useCache,final long start,final long end, final HttpClientRequestCallback callback) {
		Thread thread = null;
		if (callback != null) {
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					final Thread curThread = Thread.currentThread();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					InputStream stream = null;
					try {
						stream = HttpClient.request(url, post, cookie,useCache,start,end);
						if (stream != null) {
							byte[] buf = new byte[4096];
							
							int len = 0;
							while ((len = stream.read(buf)) > 0){
								if (curThread.getName().equals("")) {
									throw new Exception("request stopped");
								}
								out.write(buf, 0, len);
							}
						} else {
							// 抛出错误
							throw new Exception("request error.");
						}
						// 成功
						callback.success(url,out.toByteArray());
					} catch (Exception ex) {
						// 抛出错误
						callback.error(url,ex);
					} finally {
						try {
							if (stream != null) {
								stream.close();
							}
						} catch (Exception ex) {}
					}
				}
			});
			// The name must be non-empty, since the read loop treats an empty name as a stop
			// request.
			thread.setName("HttpClick.asyncRequest");
			thread.start();
		}
		return thread;
	}
	
	public static InputStream request(RequestSet set) throws Exception {
		return request(set.url,set.post,set.cookie,set.useCache,set.start,set.end);
	}
	
	public static InputStream request(URL url, HashMap<String, String> cookie)
			throws Exception {
		return request(url, cookie, false);
	}
	
	public static InputStream request(URL url,
			HashMap<String, String> post,
			HashMap<String, String> cookie
	) throws Exception {
		return request(url,post,cookie, false,-1,-1);
	}
	
	public static InputStream request(URL url, HashMap<String, String> cookie,
			boolean useCache) throws Exception {
		return request(url, null, cookie, useCache,-1,-1);
	}
	
	/**
	 * Headers and method must be set before connect(), and the POST body is written after it.
	 * Returns null only when stopped while the POST body is being built.
	 */
	public static InputStream request(URL url, HashMap<String, String> post,
			HashMap<String, String> cookie, boolean useCache,long start,long end)
			throws Exception {
		Thread curThread = Thread.currentThread();
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// 提交cookie
		if (cookie != null && cookie.size() > 0) {
			// Each cookie becomes key=value; with only the value URL-encoded as UTF-8, e.g. sid
			// with value a b gives sid=a+b;.
			StringBuilder ck = new StringBuilder();
			Iterator<Map.Entry<String, String>> iter = cookie
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				ck.append(new StringBuilder().append(entry.getKey())
						.append("=")
						.append(URLEncoder.encode(
								entry.getValue(), "utf-8"))
						.append(";").toString());
			}
			conn.setRequestProperty("Cookie", ck.toString());
		}
		// 是否使用缓存
		if (useCache) {
			conn.setUseCaches(true);
		} else {
			conn.setUseCaches(false);
		}
		// 如果断点队列存在
		if (start >= 0 && end >= start) {
			conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
		}
		// 提交方式
		if (post == null) {
			conn.setRequestMethod("GET");
		} else {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
		}
		conn.setInstanceFollowRedirects(true);
		// 超时
		conn.setConnectTimeout(30000);
		// 连接
		conn.connect();
		
		// 提交POST数据
		if (post != null) {
			// Fields are joined as key=encoded value followed by &, leaving a trailing &; an empty
			// map still sends a POST with an empty body.
			StringBuilder pt = new StringBuilder();
			Iterator<Map.Entry<String, String>> iter = post
					.entrySet().iterator();
			while (iter.hasNext()) {
				if (curThread.getName().equals("")) {
					return null;
				}
				Map.Entry<String, String> entry = iter.next();
				pt.append(new StringBuilder().append(entry.getKey())
						.append("=")
						.append(URLEncoder.encode(
								entry.getValue(), "utf-8"))
						.append("&").toString());
			}
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes(pt.toString());
			out.flush();
			out.close();
		}
		
		// For HTTP error statuses getInputStream throws an IOException, so callers see an
		// exception rather than a null stream.
		return conn.getInputStream();
	}
	
	public interface HttpClientRequestCallback {
		void success(URL url,byte[] data);
		void error(URL url,Exception err);
	}
}
