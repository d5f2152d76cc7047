/*
 * Redraws a download button from its owner's latest Progress. Each state picks a label and one of
 * APKButtonBinder's click listeners, so a tap does what the shown state offers.
 */
package com.lanbezo.app;

import android.widget.TextView;

class ButtonUpdater implements Runnable {

	final ButtonProgressListener owner;
	private final TextView view;

	ButtonUpdater(ButtonProgressListener owner, TextView view) {
		this.owner = owner;
		this.view = view;
	}

	@Override
	public void run() {
		// The state is read when the runnable runs, not when it was posted, so several posts made
		// before it runs all show the newest state.
		if (owner.progress.state == APKInstaller.STATE_READY_DOWNLOAD) {
			view.setText("下载");
			view.setClickable(true);
			view.setOnClickListener(APKButtonBinder.downloadListener);
		} else if (owner.progress.state == APKInstaller.STATE_DOWNLOADDING) {
			view.setText("下载中");
			view.setClickable(true);
			view.setOnClickListener(APKButtonBinder.stopListener);
		} else if (owner.progress.state == APKInstaller.STATE_DOWNLOADPROGRESS) {
			// Integer percent of the total, truncated. For example, now 512 and total 2048 give
			// 51200 / 2048 = 25, so the label is "25%".
			view.setText((owner.progress.now * 100 / owner.progress.total) + "%");
			view.setClickable(true);
			view.setOnClickListener(APKButtonBinder.stopListener);
		} else if (owner.progress.state == APKInstaller.STATE_INSTALLING) {
			view.setText("安装中");
			view.setClickable(true);
			// Installing and error both rebind downloadListener, so a tap queues the same URL
			// again.
			view.setOnClickListener(APKButtonBinder.downloadListener);
		} else if (owner.progress.state == APKInstaller.STATE_READY_LAUNCH) {
			view.setText("启动");
			view.setClickable(true);
			view.setOnClickListener(APKButtonBinder.launchListener);
		} else if (owner.progress.state == APKInstaller.STATE_ERROR) {
			view.setText("出错了");
			view.setClickable(true);
			view.setOnClickListener(APKButtonBinder.downloadListener);
		}
	}
}
