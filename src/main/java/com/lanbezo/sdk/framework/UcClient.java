/*
 * Encodes and decodes with one cipher pass: the same keystream XOR both hides and recovers the
 * bytes, so operation only picks how the input is framed and what is returned. Any exception, such
 * as a too-short input or an unparsable time header, yields "".
 */
package com.lanbezo.sdk.framework;

import android.util.Base64;

import com.jaldatec.android.encoder.MD5;

/**
 * UCenter's authcode: a keyed RC4-style cipher with an expiry time and a check sum, as base64.
 */
public class UcClient {
	public static final int AUTHCODE_ENCODE = 1;
	public static final int AUTHCODE_DECODE = 2;

	/**
	 * expiry is in seconds from now, 0 for never; decoding returns "" when the check or the expiry
	 * fails.
	 */
	public static String uc_authcode(String string, int operation, String key, int expiry) {
		try {
			boolean decode = operation == AUTHCODE_DECODE;
			key = MD5.encode(key);
			String keya = MD5.encode(key.substring(0, 16));
			String keyb = MD5.encode(key.substring(16, 32));
			// keyc is four characters: on encode, the last four hex digits of an MD5 of the clock,
			// sent as the output's prefix; on decode, read back from that prefix.
			String keyc = decode ? string.substring(0, 4) : MD5.encode(String.valueOf(System.nanoTime())).substring(28);
			byte[] cryptkey = (keya + MD5.encode(keya + keyc)).getBytes("UTF-8");
			long now = System.currentTimeMillis() / 1000;
			// Plaintext is a 10-digit expiry (e.g. "1400003600" for 3600 s at now 1400000000),
			// then 16 check characters, then the text.
			byte[] data = decode ? Base64.decode(string.substring(4), Base64.DEFAULT)
					: (String.format("%010d", expiry != 0 ? expiry + now : 0) + MD5.encode(string + keyb).substring(0, 16) + string).getBytes("UTF-8");
			int[] box = new int[256];
			for (int i = 0; i < 256; i++) box[i] = i;
			for (int i = 0, j = 0, t; i < 256; i++) {
				j = (j + box[i] + cryptkey[i % cryptkey.length]) % 256;
				t = box[i]; box[i] = box[j]; box[j] = t;
			}
			byte[] result = new byte[data.length];
			for (int i = 0, a = 0, j = 0, t; i < data.length; i++) {
				a = (a + 1) % 256;
				j = (j + box[a]) % 256;
				t = box[a]; box[a] = box[j]; box[j] = t;
				result[i] = (byte) (data[i] ^ box[(box[a] + box[j]) % 256]);
			}
			if (decode) {
				long time = Long.parseLong(new String(result, 0, 10, "UTF-8"));
				String ret = new String(result, 26, result.length - 26, "UTF-8");
				boolean ok = (time == 0 || time > now) && new String(result, 10, 16, "UTF-8").equals(MD5.encode(ret + keyb).substring(0, 16));
				return ok ? ret : "";
			}
			return keyc + Base64.encodeToString(result, Base64.NO_WRAP).replace("=", "");
		} catch (Exception e) {
			return "";
		}
	}
}
