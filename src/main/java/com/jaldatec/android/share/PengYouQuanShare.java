/*
 * A Share implementation identified by the fixed Chinese label returned from getName.
 */
package com.jaldatec.android.share;

public class PengYouQuanShare extends Share {

	@Override
	public String getName() {
		return "朋友圈";
	}

	@Override
	public void post(String message, String pic, String url,
			ShareListener listener) {
	}

}
