/*
 * Listener for one button. It keeps only updates whose URL equals the "download.url" of the Data
 * in the view's tag, stores that Progress, and posts a ButtonUpdater to the handler, which reads
 * the stored progress when it runs.
 */
package com.lanbezo.app;

import android.os.Handler;
import android.widget.TextView;

import com.lanbezo.app.APKInstaller.APKInstallerListener;
import com.lanbezo.app.APKInstaller.Progress;
import com.jaldatec.android.data.Data;

class ButtonProgressListener implements APKInstallerListener {
	private final TextView view;
	private final Handler handler;
	public Progress progress;
	Runnable btnRunnable;

	ButtonProgressListener(TextView view, Handler handler) {
		this.view = view;
		this.handler = handler;
		this.progress = null;
		btnRunnable = new ButtonUpdater(this, this.view);
	}

	@Override
	public void onProgress(String url, Progress progress) {
		Data d = (Data) view.getTag();
		if (d != null && d.get("download") != Data.NULL) {
			String downloadUrl = d.get("download").get("url").toString();
			if (url.equals(downloadUrl)) {
				this.progress = progress;
				handler.post(btnRunnable);
			}
		}
	}
}
