/*
 * Robolectric tests that run HttpClient, NetworkManager, AsyncImageLoader, AsyncImageView,
 * DownloadManager and WeiBoShare against the stub server from Harness, counting the requests it
 * received. Async results arrive on other threads, so each test stores them in atomic or
 * synchronized holders and polls with waitFor, while idle drains the main looper for callbacks
 * posted there. Download tests also seed the manager's row and partial file to check that only
 * missing ranges are fetched.
 */
package com.jaldatec.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.FrameLayout;

import com.jaldatec.android.data.Data;
import com.jaldatec.android.data.formater.JsonData;
import com.jaldatec.android.network.AsyncImageLoader;
import com.jaldatec.android.network.DownloadManager;
import com.jaldatec.android.network.HttpClient;
import com.jaldatec.android.network.NetworkManager;
import com.jaldatec.android.network.NetworkType;
import com.jaldatec.android.share.WeiBoShare;
import com.jaldatec.android.view.AsyncImageView;
import com.lanbezo.app.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** HttpClient and NetworkManager, images, DownloadManager, WeiBoShare, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends Harness {
	/**
	 * Tests append "<aid>-1.apk" to this prefix.
	 */
	private static final String APK = "http://dl.appstore.example/apk/com.example.game";
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Runs an async request and waits for its reply: the body, or the exception's message prefixed with "!". */
	private static String call(java.util.function.Function<HttpClient.HttpClientRequestCallback, Thread> req) {
		// The callback runs on the request thread, so the reply passes through an atomic reference
		// that waitFor polls.
		final AtomicReference<String> r = new AtomicReference<String>();
		req.apply(new HttpClient.HttpClientRequestCallback() {
			public void success(URL url, byte[] data) {
				r.set(new String(data, java.nio.charset.StandardCharsets.UTF_8));
			}

			public void error(URL url, Exception err) {
				r.set("!" + err.getMessage());
			}
		});
		waitFor("reply", () -> r.get() != null);
		return r.get();
	}

	private static byte[] fetch(String url, long start, long end) throws Exception {
		// start and end are inclusive byte offsets; -1 for both fetches the whole body.
		return HttpClient.request(new URL(url), null, null, false, start, end).readAllBytes();
	}

	private int asked(String url) {
		// Counts how many requests the stub saw for exactly this URL.
		return Collections.frequency(stub.requests(), url);
	}

	@Test
	public void httpGetPostCookiesRangesStop() throws Exception {
		Data login = JsonData.Load(call(cb -> HttpClient.asyncRequest(url("http://user.appvendor.example/login_interface.php?username=demo&password=123456&appkey=k"), cb)));
		HashMap<String, String> cookie = new HashMap<String, String>();
		// The login reply names the token cookie and its value; sending it as a cookie makes
		// me.php answer for user 1001.
		cookie.put(login.get("tokenname").toString(), login.get("tokenvalue").toString());
		Data me = JsonData.Load(call(cb -> HttpClient.asyncRequest(url("http://user.appvendor.example/api/me.php?leyou=true"), cookie, cb)));
		assertEquals(1001, me.get("uid").toInt());
		assertEquals(360, me.get("leyou").get("point").toInt());
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("username", "新人 t4");
		post.put("password", "p&w");
		post.put("repassword", "p&w");
		// The form map is sent as a POST; the space, the Chinese name and the & in the password
		// must survive encoding.
		Data reg = JsonData.Load(call(cb -> HttpClient.asyncRequest(url("http://user.appvendor.example/regist_interface.php"), post, null, cb)));
		assertEquals("新人 t4", reg.get("username").toString());
		assertTrue(reg.get("uid").toInt() > 1002);
		byte[] all = fetch(APK + "1-1.apk", -1, -1);
		assertTrue(all.length > 40000);
		// Bytes 100 to 199 inclusive equal the slice [100, 200) of the full download.
		assertArrayEquals(java.util.Arrays.copyOfRange(all, 100, 200), fetch(APK + "1-1.apk", 100, 199));
		final AtomicReference<String> r = new AtomicReference<String>();
		Thread t = HttpClient.asyncRequest(url(APK + "1-1.apk"), new HttpClient.HttpClientRequestCallback() {
			public void success(URL url, byte[] data) {
				r.set("done");
			}

			public void error(URL url, Exception err) {
				r.set(err.getMessage());
			}
		});
		// Stopping right after the start reports the error "request stopped" instead of success.
		HttpClient.stopRequest(t);
		waitFor("stop", () -> r.get() != null);
		assertEquals("request stopped", r.get());
		com.sun.management.UnixOperatingSystemMXBean os = (com.sun.management.UnixOperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();
		// Twenty stopped requests must leave fewer than ten extra open file descriptors, so a
		// stopped request releases its connection.
		long open = os.getOpenFileDescriptorCount();
		List<Thread> stopped = new ArrayList<Thread>();
		for (int i = 0; i < 20; i++) {
			assertEquals("!request stopped", call(cb -> {
				stopped.add(HttpClient.asyncRequest(url(APK + "1-1.apk"), cb));
				HttpClient.stopRequest(stopped.get(stopped.size() - 1));
				// The lambda returns null, so the thread is kept in stopped to be joined before
				// counting descriptors.
				return null;
			}));
		}
		for (Thread s : stopped) {
			s.join();
		}
		assertTrue(os.getOpenFileDescriptorCount() < open + 10);
		// With no callback nothing is started and null comes back.
		assertNull(HttpClient.asyncRequest(url(APK + "1-1.apk"), null));
	}

	private static URL url(String s) {
		try {
			return new URL(s);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void networkStateAndChange() {
		NetworkManager nm = new NetworkManager(ctx);
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		final List<String> seen = new ArrayList<String>();
		nm.setOnConnectionChanged((c, type) -> seen.add("old " + type));
		// A second setOnConnectionChanged replaces the first, so no "old" entry appears, and the
		// context passed is the application context.
		nm.setOnConnectionChanged((c, type) -> seen.add((c == ctx) + " " + type));
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(nm.isConnected());
		assertTrue(nm.isConnected(NetworkType.Wifi));
		assertFalse(nm.isConnected(NetworkType.None));
		shadowOf(cm).setActiveNetworkInfo(null);
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertFalse(nm.isConnected());
		assertEquals(NetworkType.None, nm.currentConnection());
		// After destroy the broadcast reaches no listener: seen holds only the wifi and the none
		// change.
		nm.destroy();
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("[true Wifi, true None]", seen.toString());
	}

	@Test
	public void imagesByUrlCachedAndSized() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		String img = "http://img.appstore.example/t4/shot_1000x500.png";
		final List<Bitmap> got = Collections.synchronizedList(new ArrayList<Bitmap>());
		AsyncImageLoader.ImageCallback cb = (d, u) -> got.add(((BitmapDrawable) d).getBitmap());
		// The 1000×500 image comes back at 250×125, a quarter: halving twice still meets the
		// 250×125 minimum, a third halving would not.
		AsyncImageLoader.loadDrawable(a, img, cb, 160, 250, 125);
		waitFor("image", () -> got.size() == 1);
		assertEquals(250, got.get(0).getWidth());
		assertEquals(125, got.get(0).getHeight());
		AsyncImageLoader.loadDrawable(a, img, cb, 160, 250, 125);
		AsyncImageLoader.loadDrawable(a, img, cb);
		AsyncImageLoader.loadDrawable(a, img, cb);
		// These three results are not delivered during the calls; they arrive only after idle runs
		// the main looper.
		assertEquals(1, got.size());
		idle();
		assertEquals(4, got.size());
		// The sized load returns the same bitmap as before, and both unsized loads get the full
		// 1000 px image, the same one.
		assertEquals(got.get(0), got.get(1));
		assertEquals(1000, got.get(2).getWidth());
		assertEquals(got.get(2), got.get(3));
		AsyncImageView v = new AsyncImageView(a);
		v.setScale(2f);
		FrameLayout root = new FrameLayout(a);
		root.addView(v, new FrameLayout.LayoutParams(200, 0));
		AsyncImageView wrap = new AsyncImageView(a), flat = new AsyncImageView(a);
		root.addView(wrap, new FrameLayout.LayoutParams(-2, -2));
		root.addView(flat, new FrameLayout.LayoutParams(200, 0));
		a.setContentView(root);
		v.asyncLoad(img);
		idle();
		assertEquals(0, flat.getMeasuredHeight());
		waitFor("view image", () -> v.getDrawable() != null);
		// Scale 2 on a 200×0 layout gives a measured height of 100 once the image is set; the view
		// without an image stays at 0.
		assertEquals(100, v.getMeasuredHeight());
		assertEquals(250, ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth());
		// All these loads cost a single fetch of the image.
		assertEquals(1, asked(img));
		AsyncImageLoader.loadDrawable(a, "http://img.appstore.example/t4/new_300x300.png", cb, 160, 300, 300, AsyncImageLoader.NO_CACHE);
		waitFor("uncached", () -> got.size() == 5);
		AsyncImageLoader.loadDrawable(a, "http://img.appstore.example/t4/new_300x300.png", cb, 160, 0, 0, AsyncImageLoader.NO_CACHE);
		waitFor("uncached again", () -> got.size() == 6);
		// NO_CACHE fetches again each time: two loads, two requests.
		assertEquals(2, asked("http://img.appstore.example/t4/new_300x300.png"));
	}

	/** Records the state callbacks of the downloads, in order. */
	private static class Log implements DownloadManager.StateChangedListener, DownloadManager.ProgressChangedListener {
		/**
		 * Download threads call back, so the lists are synchronized and file is volatile.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		final List<long[]> progress = Collections.synchronizedList(new ArrayList<long[]>());
		volatile String file;

		public void OnStart(String url, Serializable tag) {
			events.add("start " + tag);
		}

		public void OnError(String url, Serializable tag, int errCode) {
			events.add("error " + tag);
		}

		public void OnDone(String url, Serializable tag, String filePath) {
			file = filePath;
			events.add("done " + tag);
		}

		public void OnChanged(DownloadManager.DownloadInfo info) {
			progress.add(new long[] { info.getNow(), info.getSize() });
		}

		void waitEvents(int n) {
			waitFor(n + " download events", () -> events.size() >= n);
		}
	}

	@Test
	public void downloadInFiveRanges() throws Exception {
		DownloadManager dm = DownloadManager.instance(ctx, "t4");
		Log log = new Log();
		dm.add(APK + "3-1.apk", "aid:3", log, log);
		log.waitEvents(2);
		assertEquals("[start aid:3, done aid:3]", log.events.toString());
		byte[] apk = fetch(APK + "3-1.apk", -1, -1);
		assertArrayEquals(apk, Files.readAllBytes(new File(log.file).toPath()));
		// The five range requests plus two more for the same URL.
		assertEquals(1 + 1 + 5, asked(APK + "3-1.apk"));
		assertFalse(log.progress.isEmpty());
		for (long[] p : log.progress) {
			// Each report has a position in (0, size] and the full size.
			assertTrue(p[0] > 0 && p[0] <= apk.length && p[1] == apk.length);
		}
		// The manager deletes the finished download's row.
		waitFor("its row deleted", () -> dm.getInfo(APK + "3-1.apk") == null);
	}

	@Test
	public void downloadQueueErrorAndKeptFile() throws Exception {
		DownloadManager dm = DownloadManager.instance(ctx, "t4q");
		Log log = new Log();
		String broken = "http://dl.appstore.example/files/com.example.game24.apk";
		dm.add(broken, "a", log, log);
		dm.add(APK + "5-1.apk", "b", log, log);
		dm.add(APK + "5-1.apk", "c", log, log);
		dm.add("not a url", "d", log, log);
		log.waitEvents(4);
		// The broken URL errors, while the second add of the same URL (c) and the invalid URL add
		// no events.
		assertEquals("[start a, error a, start b, done b]", log.events.toString());
		assertEquals(6, asked(APK + "5-1.apk"));
		String first = log.file;
		waitFor("b's row deleted", () -> dm.getInfo(APK + "5-1.apk") == null);
		Thread.sleep(200);
		dm.add(APK + "5-1.apk", "e", log, log);
		log.waitEvents(log.events.size() + 2);
		assertEquals(first, log.file);
		// Re-adding the finished URL reuses the kept file and costs one request, not a new set of
		// ranges.
		assertEquals(7, asked(APK + "5-1.apk"));
		assertEquals(apk(5).length, new File(first).length());
	}

	@Test
	public void downloadResumesOnlyTheMissingRanges() throws Exception {
		DownloadManager dm = DownloadManager.instance(ctx, "t4r");
		String url = APK + "7-1.apk";
		byte[] apk = apk(7), part = new byte[apk.length];
		// len is the size divided by five, rounded up; e.g. 40001 bytes give 8001 per range.
		long len = (apk.length - 1) / 5 + 1;
		// Done lengths per range: first complete, second 100 bytes, third none, fourth one byte
		// short, last complete; so ranges 2 to 4 are still missing.
		long[] done = { len, 100, 0, len - 1, apk.length - 4 * len };
		for (int i = 0; i < 5; i++) {
			System.arraycopy(apk, (int) (i * len), part, (int) (i * len), (int) done[i]);
		}
		// The seeded file and row use the path and table the manager reads for "t4r": MD5 of the
		// URL plus ".apk", and table download_t4r.
		File file = new File(com.jaldatec.android.tool.FileTool.getFilePath(ctx, "/download/t4r/") + com.jaldatec.android.encoder.MD5.encode(url) + ".apk");
		Files.write(file.toPath(), part);
		android.content.ContentValues row = new android.content.ContentValues();
		row.put("Url", url);
		row.put("Tag", com.jaldatec.android.serialize.ByteSerialize.serialize("r"));
		row.put("Size", apk.length);
		// Pos and Length hold comma-separated start offsets and done lengths, one per range.
		row.put("Pos", "0," + len + "," + 2 * len + "," + 3 * len + "," + 4 * len);
		row.put("Length", done[0] + "," + done[1] + "," + done[2] + "," + done[3] + "," + done[4]);
		com.jaldatec.android.database.SQLite.instance(ctx, "NETWORK_DOWNLOADMANAGER").insert("download_t4r", row);
		Log log = new Log();
		dm.add(url, "r", log, log);
		log.waitEvents(2);
		assertEquals("[start r, done r]", log.events.toString());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// Only the three unfinished ranges are requested, plus two other requests.
		assertEquals(1 + 1 + 3, asked(url));
	}

	private byte[] apk(int aid) throws Exception {
		return fetch(APK + aid + "-1.apk", -1, -1);
	}

	@Test
	public void weiboPost() {
		final List<Boolean> ok = Collections.synchronizedList(new ArrayList<Boolean>());
		new WeiBoShare(ctx, "key", "token-1").post("好游戏", "http://img.appstore.example/a.png", "http://www.appstore.example/topic/1.html", ok::add);
		waitFor("post", () -> ok.size() == 1);
		// An empty token and, below, an empty text report false; a one-character text is accepted.
		new WeiBoShare(ctx, "key", "").post("无令牌", "", "", ok::add);
		waitFor("refused post", () -> ok.size() == 2);
		new WeiBoShare(ctx, "key", "token-1").post("", "", "", ok::add);
		new WeiBoShare(ctx, "key", "token-1").post("短", "", "", ok::add);
		waitFor("short post", () -> ok.size() == 4);
		assertEquals("[true, false, false, true]", ok.toString());
		// The status text is the message, a space, a fixed label and the link; the picture URL is
		// not part of it.
		assertEquals("[好游戏 详情查看:http://www.appstore.example/topic/1.html, 短]", stub.weiboStatuses().toString());
	}
}
