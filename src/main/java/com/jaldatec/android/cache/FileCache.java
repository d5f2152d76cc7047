/*
 * Stores any Serializable value on disk by writing a CacheObject that bundles the value, its tag
 * and its expiry into one file per key. insert builds that wrapper and serializes it. get reads
 * the wrapper back and returns the value only while it is unexpired and, when a tag is given, only
 * if the tags match. Both methods swallow I/O and cast failures, so a failed write is silent and a
 * failed read returns null.
 */
package com.jaldatec.android.cache;

import android.content.Context;

import com.jaldatec.android.encoder.MD5;
import com.jaldatec.android.tool.FileTool;
import com.jaldatec.android.tool.TimeTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FileCache<T extends Serializable> implements Cacheable<T> {
	String scheme;
	Context context;
	
	public FileCache(Context _context, String _scheme) {
		context = _context;
		scheme  = _scheme;
	}
	
	@Override
	public void insert(String key, T object, String tag, int time) {
		long expire = TimeTool.getCurrentTimeStamp();
		expire += time;
		
		CacheObject cache = new CacheObject();
		cache.setTag(tag);
		cache.setExpire(expire);
		cache.setObject(object);
		
		try {
			String file = getCacheFilePath(key);
			FileOutputStream fos = new FileOutputStream(file);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(cache);
				oos.close();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public T get(String key, String tag) {
		T object = null;
		
		try {
			String file = getCacheFilePath(key);
            FileInputStream fis = new FileInputStream(file);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                CacheObject cache = (CacheObject) ois.readObject();
                // Only entries whose expire is strictly after now are returned; an expire equal to
                // now is a miss.
                if (cache.expire > TimeTool.getCurrentTimeStamp()) {
                	// A null tag accepts any stored tag.
                	if (tag == null || cache.tag.equals(tag)) object = (T) cache.object; 
                }
                ois.close();
            } finally {
                fis.close();
            }
		} catch (Exception e) {}
		return object;
	}

	public String getCacheFilePath(String key) {
		String fileName = MD5.encode(key);
		// Files sit under a "filecache" tree rather than BinaryCache's "binarycache" tree, so the
		// same key used in both caches maps to different paths.
		String path = FileTool.getFilePath(context, "/filecache/" + scheme + "/" + fileName.substring(0, 2) + "/");
		File p = new File(path);
		p.mkdirs();
		return path + fileName + ".bin";
	}
}
