/*
 * Links download buttons to APKInstaller. toTextView registers a ButtonProgressListener that
 * redraws a TextView through a Handler, and observe asks the installer to report one URL's state.
 * The click listeners act on the Data item kept as the view's plain tag, either queueing its
 * "download.url" or starting its "download.package".
 */
package com.lanbezo.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.jaldatec.android.data.Data;
import com.jaldatec.android.tool.PackageTool;
import com.jaldatec.android.tool.TypeTool;

// <ul>
// <li>进入详情或APP列表页面时，需要监听下载状态，此时调用
// {@link #toTextView(TextView, Handler)}
// <li>进入精选等列表时，每个item都需要观察APP状态，因此执行{@link #observe(String, String)}
// </ul>
public class APKButtonBinder {

	/**
	 * The listener goes under the keyed tag View_tag_4 because the plain tag holds the Data item
	 * that both the listener and the click handlers read.
	 */
	public static void toTextView(TextView view, Handler handler) {
		ButtonProgressListener listener = new ButtonProgressListener(view, handler);
		// APKInstaller holds its listeners weakly, so the button keeps its own for as long as it lives.
		view.setTag(R.id.View_tag_4, listener);
		APKInstaller.addListener(listener);
	}

	public static void observe(String packageName, String url) {
		if (null == url) {
			return;
		}
		APKInstaller.observe(packageName, url);
	}

	static OnClickListener downloadListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Data d = (Data) v.getTag();
			if (d != null && d != Data.NULL) {
				if (d.get("download") != Data.NULL) {
					String url = d.get("download").get("url").toString();
					// Only http and https links are queued. The tag from getAppCountTag, such as
					// "aid:42" for aid 42, is handed to the download and comes back in its
					// callbacks.
					if (url.startsWith("http://") || url.startsWith("https://")) {
						APKInstaller.add(v.getContext(), url, APKInstaller.getAppCountTag(d));
					}
				}
			}
		}
	};

	

	static OnClickListener stopListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

		}
	};

	static OnClickListener launchListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Data d = (Data) v.getTag();
			if (d != null && d != Data.NULL) {
				if (d.get("download") != Data.NULL) {
					String pkg = d.get("download").get("package").toString();
					Context ctx=v.getContext();
					// startPackage takes an Activity, so a click from a view whose context is not
					// one does nothing.
					if (null != pkg && TypeTool.instanceOf(ctx, Activity.class)) {
						PackageTool.startPackage((Activity) ctx, pkg);
					}
				}
			}
		}
	};
}
