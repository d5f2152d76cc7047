package com.jaldatec.android.encoder;

import java.security.MessageDigest;

public class MD5 {
	/**
	 * Lowercase hex MD5 of the UTF-8 bytes; empty string if the digest is unavailable.
	 */
	public static String encode(String s) {
		StringBuilder ret = new StringBuilder();
		try {
			byte[] bs = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			for (byte b : bs) ret.append(String.format("%02x", b & 0xff));
		} catch (Exception e) { }
		return ret.toString();
	}
}
