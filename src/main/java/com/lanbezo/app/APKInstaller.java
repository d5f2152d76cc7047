/*
 * Tracks each APK download by URL through download, install and launch-ready states, and reports
 * every change to weakly held listeners. add queues the URL on the "apkinstaller" DownloadManager,
 * whose callbacks call progress(), which updates the per-URL Progress and calls observe to notify
 * listeners. When a download finishes, install opens the system installer and waits for a
 * package-added broadcast that names the APK's package. For URLs with no entry yet, the installed
 * set decides whether they start as ready to download or ready to launch.
 */
package com.lanbezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.SparseArray;

import com.jaldatec.android.data.Data;
import com.jaldatec.android.network.DownloadManager;
import com.jaldatec.android.network.DownloadManager.DownloadInfo;
import com.jaldatec.android.network.DownloadManager.ProgressChangedListener;
import com.jaldatec.android.network.DownloadManager.StateChangedListener;
import com.jaldatec.android.tool.PackageTool;
import com.jaldatec.android.tool.PackageTool.PackageInfo;
import com.jaldatec.android.tool.TypeTool;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Hashtable;

public class APKInstaller {
	public static final int STATE_READY_DOWNLOAD = 0;
	public static final int STATE_READY_LAUNCH = 1;
	public static final int STATE_DOWNLOADDING = 100;
	public static final int STATE_DOWNLOADPROGRESS = 101;
	public static final int STATE_INSTALLING = 102;
	public static final int STATE_ERROR = -1;
	private final static String ACTION_RECEIVE = "com.lanbezo.app.APKInstaller.ACTION_RECEIVE";
	/**
	 * Read once when the class loads, so LanbezoApplication.context must already be set by then.
	 */
	private static Context ctx = LanbezoApplication.context;
	private static Intent intent = new Intent();
	static {
		intent.setAction(ACTION_RECEIVE);
	}

	/**
	 * Shared by every download. An error sets the URL to STATE_ERROR with zero counts, and
	 * completion first counts the download with install false, then installs it.
	 */
	private static StateChangedListener stateListener = new StateChangedListener() {

		@Override
		public void OnStart(String url, Serializable tag) {

		}

		@Override
		public void OnError(String url, Serializable tag, int errCode) {
			progress(url, STATE_ERROR, 0, 0);
		}

		@Override
		public void OnDone(String url, Serializable tag, String file) {
			appCount(tag, false);
			install(url, tag, file);
		}
	};
	private static ProgressChangedListener progressListener = new ProgressChangedListener() {

		@Override
		public void OnChanged(DownloadInfo info) {
			progress(info.getUrl(), STATE_DOWNLOADPROGRESS, info.getSize(), info.getNow());
		}
	};

	private APKInstaller() {
	}

	/**
	 * Snapshot of installed package names, rebuilt by install's receiver on each package added or
	 * removed broadcast it receives.
	 */
	private static HashSet<String> loadInstalled() {
		HashSet<String> ret = new HashSet<String>();
		PackageInfo[] info = PackageTool.getInstalledPackages();
		for (PackageInfo i : info) {
			ret.add(i.packageName);
		}
		return ret;
	};

	/**
	 * Keyed by download URL. Entries are never removed, so a URL keeps its last state for the life
	 * of the process.
	 */
	private static Hashtable<String, Progress> progress = new Hashtable<String, APKInstaller.Progress>();
	// Weak, so a screen's buttons and their activity go once the screen is gone.
	private static SparseArray<WeakReference<APKInstallerListener>> listeners = new SparseArray<WeakReference<APKInstallerListener>>();

	private static void install(final String url, final Serializable tag, String file) {
		progress(url, STATE_INSTALLING, 0, 0);
		final Uri uri = Uri.parse("file://" + file);
		final PackageInfo pi = PackageTool.getPackageInfo(uri);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		ctx.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context ctx, Intent in) {
				String action = in.getAction();
				// The receiver unregisters itself only once the expected package is added. Any
				// other add or remove just refreshes installed.
				if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
					String packageName = in.getData().getSchemeSpecificPart();
					if (packageName.equals(pi.packageName)) {
						progress(url, STATE_READY_LAUNCH, 0, 0);
						appCount(tag, true);
						ctx.unregisterReceiver(this);
					}
					installed = loadInstalled();
				} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
					installed = loadInstalled();
				}

			}
		}, filter);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/**
	 * Creates the entry on first sight, overwrites all three fields, then notifies. For example,
	 * add gives (STATE_DOWNLOADDING, 0, 0) and a progress callback gives (STATE_DOWNLOADPROGRESS,
	 * size, now).
	 */
	private static void progress(String url, int state, long total, long now) {
		if (!progress.containsKey(url)) {
			progress.put(url, new Progress());
		}
		Progress p = progress.get(url);
		p.now = now;
		p.total = total;
		p.state = state;
		observe(url);
	}

	/**
	 * Only String tags of the form "aid:<n>" are counted: "aid:42" gives "42", so Count.dedeMy(42,
	 * install) runs. Ids of zero or less are skipped, and a non-numeric suffix makes parseInt
	 * throw out of here.
	 */
	private static void appCount(Serializable tag, boolean install) {
		if (null != tag && TypeTool.instanceOf(tag, String.class)) {
			String t = (String) tag;
			if (t.startsWith("aid:")) {
				int aid = Integer.parseInt(t.substring(4));
				if (aid > 0) {
					Count.dedeMy(aid, install);
				}
			}
		}
	}

	public static String getAppCountTag(Data app) {
		if (null == app || app == Data.NULL) {
			return null;
		}
		int aid = app.get("aid").toInt();
		if (aid > 0) {
			return "aid:" + aid;
		}
		return null;
	}

	/**
	 * The state is set before queueing so buttons show downloading at once. The method always
	 * returns true.
	 */
	public static boolean add(Context context, String url, Serializable tag) {
		progress(url, STATE_DOWNLOADDING, 0, 0);
		DownloadManager dm = DownloadManager.instance(context, "apkinstaller");
		dm.add(url, tag, stateListener, progressListener);
		return true;
	}

	/**
	 * Keyed by hashCode. While an entry exists for that code, even one whose referent is gone,
	 * another listener with the same code is not added.
	 */
	public static void addListener(APKInstallerListener apkInstallerListener) {
		int hashCode = apkInstallerListener.hashCode();
		if (listeners.get(hashCode) == null) {
			listeners.put(hashCode, new WeakReference<APKInstallerListener>(apkInstallerListener));
		}
	}

	private static HashSet<String> installed = loadInstalled();

	private static void observe(String url) {
		observe(null, url);
	}

	public static void observe(String packageName, String url) {
		if (null == url) {
			return;
		}
		Progress p;
		if (progress.containsKey(url)) {
			p = progress.get(url);
		} else {
			p = Progress.create(packageName, url);
		}
		// Every listener gets every URL and filters for itself. Removing a cleared entry shifts
		// later ones down, so i and c are both decremented to recheck the same slot. With 3
		// entries and slot 1 cleared, the old slot 2 is checked next at index 1 with c = 2.
		int c = listeners.size();
		for (int i = 0; i < c; i++) {
			APKInstallerListener listener = listeners.valueAt(i).get();
			if (null == listener) {
				listeners.remove(listeners.keyAt(i));
				i--;
				c--;
			} else {
				listener.onProgress(url, p);
			}
		}
	}

	/**
	 * One mutable object per tracked URL. Listeners keep the reference, so later progress calls
	 * change the object they already hold.
	 */
	public static class Progress {
		public long now, total;
		public int state = STATE_READY_DOWNLOAD;

		/**
		 * Used for URLs not in the table and never stored. A null packageName, as passed by
		 * observe(url), never matches, which gives STATE_READY_DOWNLOAD.
		 */
		public static Progress create(String packageName, String url) {
			Progress ret = new Progress();
			if (installed.contains(packageName)) {
				ret.state = APKInstaller.STATE_READY_LAUNCH;
			}
			return ret;
		}
	}

	public static interface APKInstallerListener {
		public void onProgress(String url, Progress progress);
	}
}
