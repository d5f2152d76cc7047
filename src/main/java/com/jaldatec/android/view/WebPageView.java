/*
 * Both constructors run init right after super, so an instance built in code or inflated from a
 * layout has JavaScript on before anything loads.
 */
package com.jaldatec.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView with JavaScript enabled.
 */
public class WebPageView extends WebView {
	public WebPageView(Context context) {
		super(context);
		init();
	}

	public WebPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		getSettings().setJavaScriptEnabled(true);
	}
}
