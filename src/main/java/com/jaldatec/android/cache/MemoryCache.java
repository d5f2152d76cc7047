package com.jaldatec.android.cache;

import com.jaldatec.android.tool.TimeTool;

import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.HashMap;

public class MemoryCache<T> implements Cacheable<T> {
	/**
	 * Values are soft references, so the garbage collector may clear entries under memory pressure
	 * before they expire.
	 */
	private HashMap<Object, SoftReference<CacheObj>> holder;
	
    public MemoryCache() {
    	holder = new HashMap<Object, SoftReference<CacheObj>>();
    }
    
	@Override
	public void insert(String key, T object, String tag, int time) {
		Calendar expire = TimeTool.getCurrent();
		// Time is taken as seconds.
		expire.add(Calendar.SECOND, time);
		
		CacheObj obj = new CacheObj();
		obj.object = object;
		obj.tag = tag;
		obj.expire = expire;
		
		holder.put(key, new SoftReference<CacheObj>(obj));
	}

	@Override
	public T get(String key, String tag) {
		T object = null;
		SoftReference<CacheObj> buf = holder.get(key);
		// the soft reference may already have been cleared by the garbage collector
		CacheObj obj = buf == null ? null : buf.get();
		if (obj == null) {
			// Cleared or unknown keys are removed so the map does not keep dead references.
			holder.remove(key);
		}
		else {
			if (obj.expire.compareTo(TimeTool.getCurrent()) < 0) {
				holder.remove(key);
			}
			else {
				// Unlike the file caches, a null tag here matches only a null stored tag.
				if(tag == null ? obj.tag == null : tag.equals(obj.tag)) {
					object = obj.object;
				}
			}
		}
		return object;
	}

	private class CacheObj {
		public T object;
		public String tag;
		public Calendar expire;
	}
}
