/*
 * Fetches bytes for a URL, with optional query parameters and a user, and serves them from a
 * binary disk cache when allowed. init must run first, because it sets the application context and
 * creates the cache. request builds the full URL and a cache key from the URL and the user. It
 * then either hands back cached bytes at once or starts an async HTTP call, whose result is cached
 * and posted through the listener's Handler. getAsyncRequestable wraps this same path for the
 * image loader.
 */
package com.lanbezo.app;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lanbezo.sdk.User;
import com.jaldatec.android.cache.BinaryCache;
import com.jaldatec.android.encoder.Url;
import com.jaldatec.android.network.AsyncImageLoader;
import com.jaldatec.android.network.HttpClient;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataLoader {

	public static final int MODE_INTERNET = 1;
	public static final int MODE_LOCAL = 2;

	/**
	 * In MODE_LOCAL the cache is read with a null tag instead of tag.
	 */
	private static int mode = MODE_INTERNET;
	
	public static final int DENSITY = 320;
	
	public static final int ERROR_NETWORK_COMMON = 16;
	
		
	private final static String CACHE_SCHEME = "datacache";
	/**
	 * Set once to a random value when the class loads; every insert and every MODE_INTERNET read
	 * passes this same value to the cache.
	 */
	static String tag = String.valueOf(Math.random());
	static BinaryCache cache = null;
	private static Context context = null;
	private static final int CACHE_TIME = 1073741823;
	/**
	 * Safe to call more than once: it keeps the application context rather than ctx itself, and
	 * creates the cache only the first time.
	 */
	public static void init(Context ctx) {
		if (context == null || !context.equals(ctx)) {
			context = ctx.getApplicationContext();
		}
		if (cache == null) {
			cache = new BinaryCache(context, CACHE_SCHEME);
		}
	}
	
	public static final String INTERFACE_APP = "http://interface.appstore.example/portal/app/";
	public static final String INTERFACE_ARCHIVE = "http://interface.appstore.example/portal/archive/";
	public static final String INTERFACE_FOCUS = "http://interface.appstore.example/portal/focus/";
	public static final String INTERFACE_VIDEO = "http://interface.appstore.example/portal/video/";
	public static final String INTERFACE_KA = "http://interface.appstore.example/portal/ka/";
	public static final String INTERFACE_KA_ACTION = "http://api.appstore.example/card/";
	public static final String INTERFACE_MY = "http://api.appstore.example/my/";
	public static final String INTERFACE_COUNT = "http://api.appstore.example/count/";
	public static final String INTERFACE_SEARCH = "http://api.appstore.example/search/";
	public static String getRequestUrl(String url, Params param) {
		if (url.equals("") || param == null || param.size() == 0) {
			return url;
		}
		ArrayList<String> p =new ArrayList<String>();
		Iterator<Map.Entry<String, String>> iter = param.params.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String val = entry.getValue();
			p.add(String.format("%s=%s", key, Url.encode(val, "utf8")));
		}
		if (p.size() > 0) url += "?"+ TextUtils.join("&", p.toArray());
		return url;
	}
	
	/**
	 * With a null user the key is url followed by two empty fields, so all anonymous requests
	 * share one entry, while each username and uid pair gets its own.
	 */
	private static String getCacheKey(String url, User user) {
		String username = "";
		String uid = "";
		if (user != null) {
			username = user.getUsername();
			uid = String.valueOf(user.getUid());
		}
		return url+"|||"+username+"|||"+uid;
	}
	
	/**
	 * Needs init first; while cache is null this throws NullPointerException.
	 */
	static byte[] requestFromCache(String url, User user) {
		String key = getCacheKey(url, user);
		return  mode == MODE_LOCAL ? cache.get(key, null) : cache.get(key, tag);
	}
	

	private static String requestCacheFile(String key) {
		return cache.getCacheFilePath(key);
	}
	
	/**
	 * On a cache hit, LoadSuccess runs on the calling thread. Network results are posted to
	 * getHandler() and dropped if it returns null.
	 */
	public static interface OnLoadListener {
		void LoadSuccess(String url, byte[] content, String cachePath);

		void LoadError(String url, int resCode);
		
		Handler getHandler();
	}
	
	public static void request(final String url, Params param, User user, OnLoadListener onLoadListener) {
		request(url, param, user, onLoadListener, true);
	}
	
	public static void request(final String url, Params param, User user, OnLoadListener onLoadListener,boolean useCache) {
		String completeUrl = getRequestUrl(url, param);
		request(completeUrl, user, onLoadListener, useCache);
	}

	public static void request(final String url, final User user, final OnLoadListener onLoadListener) {
		request(url, user, onLoadListener, true);
	}
	
	
	public static void request(final String url, final User user, final OnLoadListener onLoadListener,final boolean useCache) {
	
		final String key = getCacheKey(url, user);
		// Worked out before any fetch, so the path passed on network success is the one the insert
		// below writes under the same key.
		final String cacheFile = requestCacheFile(key);
		byte[] data = null;
		// useCache false skips this read and also the insert after a download.
		if (useCache) {
			data = requestFromCache(url, user);
		}
		if (data != null) {
			if (onLoadListener != null) {
				onLoadListener.LoadSuccess(url, data, cacheFile);
			}
			
		} else {
			// A malformed url throws here, and the error is reported on the calling thread without
			// going through the Handler.
			try {
				final URL u = new URL(url);
				HttpClient.asyncRequest(u, user == null ? null : user.getTokenCookie(), new HttpClient.HttpClientRequestCallback() {
					@Override
					public void success(final URL loadedUrl, final byte[] content) {
						
						if (useCache && cache != null) {
							 // Runs on the HTTP callback thread, before the result is posted to
							 // the listener.
							 cache.insert(key, content, tag, CACHE_TIME); 
						}
						
						if (onLoadListener != null) {
							Handler handler = onLoadListener.getHandler();
							if (handler != null ) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										onLoadListener.LoadSuccess(loadedUrl.toString(), content, cacheFile);
									}
								});
							}
						}
						
					}

					@Override
					public void error(final URL loadedUrl, final Exception e) {
						if (onLoadListener != null) {
							Handler handler = onLoadListener.getHandler();
							if (handler != null ) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Every network failure is reduced to
										// ERROR_NETWORK_COMMON, and the exception is discarded.
										onLoadListener.LoadError(loadedUrl.toString(), ERROR_NETWORK_COMMON);
									}
								});
							}
						}
					}
				});
			} catch (Exception ex) {	
				if (onLoadListener != null) {
					onLoadListener.LoadError(url, ERROR_NETWORK_COMMON);
				}
			}
		}
	}
	
	
	/**
	 * getFromCache is a synchronous lookup with the same key rules. getFromAsync goes through
	 * request with caching on, and its failures never reach the image loader's callback.
	 */
	public static AsyncImageLoader.AsyncRequestable getAsyncRequestable(final User user, final Handler handler) {
		return new AsyncImageLoader.AsyncRequestable() {
			
			@Override
			public void getFromAsync(String url, final AsyncImageLoader.AsyncRequestable.Callback callback) {
				if (callback != null) {
					DataLoader.request(url, user, new OnLoadListener() {
						
						@Override
						public void LoadSuccess(String url, byte[] content, String cachePath) {
							if (callback != null) callback.success(content);
						}
						
						@Override
						public void LoadError(String url, int resCode) {
						}
						
						@Override
						public Handler getHandler() {
							return handler;
						}
					});
				}
			}


			@Override
			public byte[] getFromCache(String url) {
				return DataLoader.requestFromCache(url, user);
			}
		};
	}
	
	
	
	/**
	 * Adding a key that is already present replaces its value.
	 */
	public static class Params implements Serializable {

		private static final long serialVersionUID = 238571352735174193L;
		HashMap<String, String> params = new HashMap<String, String>();
		
		public void add(String key, String value) {
			params.put(key, value);
		}
		public String get(String key) {
			return params.containsKey(key) ? params.get(key) : "";
		}
		
		public int size() {
			return params.size();
		}
		

	}
}
