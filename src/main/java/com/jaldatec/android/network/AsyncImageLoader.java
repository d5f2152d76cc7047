/*
 * Loads images as Drawables in three tiers: an in-memory LruCache of decoded Bitmaps keyed by URL
 * and minimum size, then a byte source's own cache, then an asynchronous fetch. The shorter
 * loadDrawable overloads fill in screen density, zero minimums and a file-cache request built on
 * HttpClient, and all end in the AsyncRequestable overload, which sends the result to the
 * ImageCallback through a Handler message.
 */
package com.jaldatec.android.network;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import com.jaldatec.android.cache.Cacheable;
import com.jaldatec.android.cache.FileCache;
import com.jaldatec.android.tool.DeviceTool;
import com.jaldatec.android.tool.DrawableTool;
import com.jaldatec.android.tool.StringTool;

import java.net.URL;
import java.util.Random;

public class AsyncImageLoader {
	/**
	 * Drawn once when the class loads and passed with every file-cache insert and get.
	 */
	static final String tag = String.valueOf(new Random().nextInt(10000000));
	
	public static final int NO_CACHE = 0;
	public static final int FILE_CACHE = 1;

	/**
	 * Capacity is one eighth of the maximum heap in kilobytes, and sizeOf also counts kilobytes;
	 * e.g. a 64 MB heap gives 8192, and a 100x100 bitmap with 400-byte rows counts as 39.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int)(Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return  value.getRowBytes() * value.getHeight() / 1024;
		}
	};
	
	public interface AsyncRequestable {
		byte[] getFromCache(final String imageUrl);
		void getFromAsync(final String imageUrl, final AsyncRequestable.Callback callback);

		public interface Callback{
			void success(byte[] buffer);
		}
	}
	
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
	
	public static void loadDrawable(final Context context, final String imageUrl, final ImageCallback imageCallback) {
		loadDrawable( context, imageUrl, imageCallback, DeviceTool.getDensityDpi(context), 0,0);
	}
	
	public static void loadDrawable(final Context context, final String imageUrl, final ImageCallback imageCallback, final int density, final int minWidth, final int minHeight ) {
		loadDrawable( context, imageUrl, imageCallback, density, minWidth, minHeight, FILE_CACHE );
	}

	public static void loadDrawable(final Context context, final String imageUrl, final ImageCallback imageCallback, final int density, final int minWidth, final int minHeight, final int cacheType ) {
		final Cacheable<byte[]> cacheStorage = (cacheType==FILE_CACHE)?new FileCache<byte[]>(context, "asyncimage"):null;
		
		AsyncRequestable request = new AsyncRequestable() {
			@Override
			public void getFromAsync(final String url, final AsyncRequestable.Callback callback) {
				HttpClient.asyncRequest(StringTool.toURL(imageUrl), true, new HttpClient.HttpClientRequestCallback() {
					@Override
					public void success(URL requestURL, byte[] content) {
						// The fetched bytes are stored under the URL with a lifetime value of
						// 365*24*60*60 = 31,536,000 before being passed on.
						if (cacheStorage != null)
							cacheStorage.insert(imageUrl, content, tag, 365 * 24 * 60 * 60);

						callback.success(content);
					}

					// Failures are dropped, so imageCallback is not called for an image that could
					// not be fetched.
					@Override
					public void error(URL requestURL, Exception exception) {
					}
				});
			}

			@Override
			public byte[] getFromCache(String url) {
				byte[] ret = null;
				
				// With NO_CACHE there is no storage, so this returns null and each memory-cache
				// miss goes to the network.
				if (cacheStorage != null) {
					ret = cacheStorage.get(imageUrl, tag);
				}
				
				return ret;
			}
		};
		
		loadDrawable(context, imageUrl, imageCallback, density, minWidth, minHeight, request);
	}
	
	public static void loadDrawable(final Context context, final String imageUrl, final ImageCallback imageCallback, final int density, final int minWidth, final int minHeight, final AsyncRequestable request ) {
		final Resources res = context.getResources();
		// Built on the calling thread, which must have a Looper; imageLoaded runs on that thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};

		final String key = getKey(imageUrl, minWidth, minHeight);
		
		Bitmap bmp = cache.get(key);
		
		if (bmp != null) {
			// A memory hit also goes through the handler, so the callback runs after this method
			// returns, not inside it.
			Message message = handler.obtainMessage(0, new BitmapDrawable(res, bmp));
			handler.sendMessage(message);
		} else {
			try {
				byte[] buf = request.getFromCache(imageUrl);
				
				if (buf == null) {
					request.getFromAsync(imageUrl, new AsyncRequestable.Callback() {
						@Override
						public void success(byte[] content) {
							BitmapDrawable drawable = (BitmapDrawable) DrawableTool.createBitmapDrawable(res, content, density, minWidth, minHeight);

							cache.put(key, drawable.getBitmap());
							
							Message message = handler.obtainMessage(0, drawable);
							handler.sendMessage(message);
						}
					});
				} else {
					BitmapDrawable drawable = (BitmapDrawable) DrawableTool.createBitmapDrawable(res, buf, density, minWidth, minHeight);
					cache.put(key, drawable.getBitmap());
					
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				}
			} catch (Exception e) {
			} catch( OutOfMemoryError e) {
				// Evicts least recently used bitmaps until the cache holds at most half its
				// capacity; no callback is sent for this image.
				cache.trimToSize(cache.maxSize()/2);
			}
		}
	}
	
	/**
	 * Keeps scaled decodes of one URL apart, e.g. "a.png", 100, 50 gives "a.png|||100|||50".
	 */
	private static String getKey(final String imageUrl, final int minWidth, final int minHeight){
		return new StringBuilder(String.valueOf(imageUrl)).append("|||").append(minWidth).append("|||").append(minHeight).toString();
	}
}
