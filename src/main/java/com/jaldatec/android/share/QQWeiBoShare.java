/*
 * A Share implementation identified by the fixed mixed-script label returned from getName.
 */
package com.jaldatec.android.share;

public class QQWeiBoShare extends Share {

	@Override
	public String getName() {
		return "QQ微博";
	}

	@Override
	public void post(String message, String pic, String url,
			ShareListener listener) {
	}

}
