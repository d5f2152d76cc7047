package com.lanbezo.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

/**
 * Opens links from the app's web views: web pages stay in the view, other schemes go to the
 * activity that views them.
 */
public class UrlMethod {
	public static boolean launch(Context context, WebView view, String url) {
		String scheme = Uri.parse(url).getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			view.loadUrl(url);
		} else {
			launchBrowser(context, url);
		}
		return true;
	}

	/**
	 * Does nothing when no activity views the URL.
	 */
	public static void launchBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		}
	}
}
