package com.jaldatec.android.cache;

import java.io.Serializable;

/**
 * Expiry timestamp (seconds) and tag of a BinaryCache entry, stored in its ".inf" file.
 */
public class CacheInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	long expire;
	String tag;

	public long getExpire() {
		return expire;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
