package com.jaldatec.android.cache;

import java.io.Serializable;

/**
 * A FileCache entry: the object with its expiry timestamp (seconds) and tag.
 */
public class CacheObject implements Serializable {
	private static final long serialVersionUID = 1L;
	long expire;
	String tag;
	Object object;

	public void setExpire(long expire) {
		this.expire = expire;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setObject(Object object) {
		this.object = object;
	}
}
