/*
 * Drives the list screens that open from the home tab and the My tab, the Web activity, and the
 * analytics pipeline, all against the stub server. The static helpers are shared by every test:
 * home launches and waits for the home list, tap clicks like a finger, drag and rows scroll a
 * ListView, and opened checks the next started activity. The tests run in name order, so
 * analyticsReachDplusServer runs first. Each test follows a path from a home button to a list,
 * then to a row, and finally to the Archive, App or Web intent that row starts.
 */
package com.lanbezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jaldatec.android.data.formater.JsonData;
import com.lanbezo.app.activity.App;
import com.lanbezo.app.activity.Archive;
import com.lanbezo.app.activity.Web;
import com.lanbezo.app.view.SunflowerListItemView;
import com.lanbezo.sdk.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

/** List screens, Web, analytics (first: Dplus's handler thread only serves the JVM's first test). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ListsTest extends Harness {
	/**
	 * This is the base URL of the topic pages that the first home banner opens. The Web tests
	 * expect page 1.html and page 2.html under it.
	 */
	private static final String TOPIC = "http://www.appstore.example/topic/";

	/**
	 * Returns only after the home tab's 精选 list has loaded, so callers can tap its header buttons
	 * and rows at once.
	 */
	static Activity home() throws Exception {
		Activity main = launch();
		loaded(main, R.id.activity_main_home_elite);
		return main;
	}

	/** Logs in as demo on the My tab. */
	static void login(Activity main) {
		((TabHost) main.findViewById(R.id.activity_main_tab)).getTabWidget().getChildTabViewAt(3).performClick();
		// The login button is only reachable once the My tab (index 3) has been clicked. The login
		// dialog it opens is then the latest one that ShadowDialog knows of.
		tap(main.findViewById(R.id.activity_main_my_btn_login));
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(com.lanbezo.sdk.R.id.activity_login_username)).setText("demo");
		((EditText) d.findViewById(com.lanbezo.sdk.R.id.activity_login_password)).setText("123456");
		tap(d.findViewById(com.lanbezo.sdk.R.id.activity_login_submit));
		// Login is finished only when User reports a current user, not merely when the dialog
		// closes.
		waitFor("login", () -> User.getCurrentUser() != null);
	}

	/** A finger's tap: the nearest clickable view takes it. */
	static void tap(View v) {
		// This climbs the parent chain until it reaches a clickable view, so a tap on a TextView
		// inside a row reaches the row's own listener. If no ancestor is clickable, the walk ends
		// by failing on a non-View parent or on null.
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
		// Idling after the click lets any posted work, such as starting an activity or a request,
		// run before the caller checks the result.
		idle();
	}

	/** A finger drags the list up by 1200 px. */
	static void drag(ListView l) {
		// All events share one down time, t. Each move is stamped 50 ms after the last, so the
		// list sees a steady drag speed.
		long t = SystemClock.uptimeMillis();
		float x = l.getWidth() / 2f, y = l.getHeight() - 5;
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Forty moves of 30 px each carry the finger from 5 px above the bottom edge to 1200 px
		// higher, over 2000 ms. The lift comes 50 ms after the last move.
		for (int i = 1; i <= 40; i++) {
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y - i * 30, 0));
		}
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 2050, MotionEvent.ACTION_UP, x, y - 1200, 0));
		// One second of clock lets the fling settle and any page request that the scroll started
		// go out.
		pass(Duration.ofSeconds(1));
	}

	/** The text of every row, scrolling down to the last. */
	static SparseArray<String> rows(ListView l) {
		SparseArray<String> r = new SparseArray<String>();
		// The loop makes at most five passes, so a list needing more than five drags to reach its
		// end is cut short. Rows are keyed by adapter position, so a row seen in two passes is
		// stored once.
		for (int n = 0; n < 5; n++) {
			for (int i = 0; i < l.getChildCount(); i++) {
				r.put(l.getFirstVisiblePosition() + i, text(l.getChildAt(i)));
			}
			// Stop as soon as the last adapter position is on screen. Without this, a list that
			// already fits would be dragged for nothing.
			if (l.getLastVisiblePosition() == l.getCount() - 1) {
				break;
			}
			drag(l);
		}
		return r;
	}

	/**
	 * Consumes the next started activity's intent, so each call checks the next one in order. A
	 * missing intent makes the getComponent call fail with a NullPointerException.
	 */
	static Intent opened(Activity a, Class<?> c, int aid) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		// A missing aid extra reads as 0, which never equals the expected id.
		assertEquals(aid, i.getIntExtra("aid", 0));
		return i;
	}

	/**
	 * Each uploaded event is an object wrapping a single name key. The first object that has the
	 * name is returned unwrapped.
	 */
	static JSONObject event(JSONArray events, String name) throws Exception {
		for (int i = 0; i < events.length(); i++) {
			if (events.getJSONObject(i).has(name)) {
				return events.getJSONObject(i).getJSONObject(name);
			}
		}
		throw new AssertionError("no event " + name + " in " + events);
	}

	@Test
	public void analyticsReachDplusServer() throws Exception {
		Activity main = home();
		// The property set here is expected later as entry=focus on the uploaded 浏览网页 event.
		Count.kitAddProperty("entry", "focus");
		tap(main.findViewById(R.id.activity_main_home_header_focus));
		// The tap only records the intent. The Web activity is then built and taken through setup
		// by hand, using that same intent.
		ActivityController<Web> web = Robolectric.buildActivity(Web.class, shadowOf(main).getNextStartedActivity()).setup();
		pass(Duration.ofSeconds(3));
		web.get().onBackPressed();
		web.pause().stop().destroy();
		boolean page = false, event = false;
		// StatService log lines must show both the page view for Web and a 浏览网页 event whose
		// message carries the topic page 1 URL.
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("StatService")) {
			page |= l.msg.startsWith("page " + Web.class.getName() + " ");
			event |= l.msg.startsWith("event 浏览网页 [") && l.msg.contains("url:" + TOPIC + "1.html");
		}
		assertTrue("StatService page and event", page && event);

		// Ninety-one seconds of clock pass before the loop polls for an upload. The poll then
		// waits at most 20 s of real time, and if nothing arrives, get(0) below throws.
		pass(Duration.ofSeconds(91));
		long end = System.currentTimeMillis() + 20000;
		while (stub.uploads().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		JSONObject up = new JSONObject(stub.uploads().get(0));
		assertEquals("YOUR_DPLUS_TOKEN", up.getJSONObject("device").getString("token"));
		JSONArray events = up.getJSONArray("event");
		// Both the session start event and the page event must carry the channel 示例商店.
		assertEquals("示例商店", event(events, "$_session_start").getString("channel"));
		JSONObject e = event(events, "浏览网页");
		assertEquals(TOPIC + "1.html", e.getString("url"));
		// The event's title is the one the intent passed to Web, not a title read from the page.
		assertEquals(web.get().getIntent().getStringExtra("title"), e.getString("title"));
		assertEquals("focus", e.getString("entry"));
		assertEquals("示例商店", e.getString("channel"));
		assertTrue(e.getLong("duration") >= 0);
		final File cache = RuntimeEnvironment.getApplication().getFileStreamPath("alifenxi_predata");
		// After a successful upload, the cached events file alifenxi_predata must be gone.
		waitFor("the sent cache emptied", () -> !cache.exists());
	}

	@Test
	public void homeListsOpenRows() throws Exception {
		Activity main = home();
		tap(main.findViewById(R.id.activity_main_home_b1));
		Activity cards = follow(main);
		ListView l = loaded(cards, R.id.activity_main_cardlist_root);
		SparseArray<String> r = rows(l);
		// Six rows are expected in all. Rows 2 and 4 show how many took a code and offer 淘号, while
		// rows 0 and 5 offer 领号 along with the stock percentage.
		assertEquals(6, r.size());
		assertTrue(r.get(0), r.get(0).endsWith("安卓,苹果\n库存:80%\n《密室逃脱:遗迹》新手礼包：金币×2000、体力药水×5。\n领号\n"));
		assertTrue(r.get(2), r.get(2).contains("\n6人已淘\n") && r.get(2).endsWith("\n淘号\n"));
		assertTrue(r.get(4), r.get(4).contains("\n1人已淘\n") && r.get(4).endsWith("\n淘号\n"));
		assertTrue(r.get(5), r.get(5).contains("\n安卓\n库存:100%\n") && r.get(5).endsWith("\n领号\n"));
		// The last visible child's 领号 button must open Archive for aid 506.
		tap(find(l.getChildAt(l.getChildCount() - 1), "领号"));
		opened(cards, Archive.class, 506);

		tap(main.findViewById(R.id.activity_main_home_b2));
		Activity apps = follow(main);
		l = loaded(apps, R.id.activity_main_applist_root);
		assertEquals("水果忍者王", text(l.getChildAt(0)).split("\n")[0]);
		tap(l.getChildAt(0).findViewById(R.id.view_applistitemview_title));
		opened(apps, App.class, 24);
		// Tapping the title opened App for aid 24. The same row's 下载 button then starts a download
		// that the stub cannot serve, and its text must turn to 出错了.
		final TextView btn = (TextView) find(l.getChildAt(0), "下载");
		tap(btn);
		waitFor("a failed download", () -> btn.getText().toString().equals("出错了"));

		tap(main.findViewById(R.id.activity_main_home_b3));
		Activity prices = follow(main);
		l = loaded(prices, R.id.activity_main_archivelist_root);
		assertEquals(4, l.getCount());
		tap(find(l, "星际远征充值比价"));
		opened(prices, Archive.class, 802);

		tap(main.findViewById(R.id.activity_main_home_b4));
		Activity helpers = follow(main);
		l = loaded(helpers, R.id.activity_main_sunflowerlist_root);
		// The helpers list asks for the app list with t=s.
		assertTrue(stub.requests().contains("http://interface.gamehub.example/hub/app/?t=s"));
		tap(find(l.getChildAt(0), "时空之门实战视频解说"));
		assertEquals("时空之门实战视频解说", opened(helpers, Archive.class, 1171).getStringExtra("title"));
		// a row bound to a helper with no guides, then to the first again, shows its guide picture
		final ImageView guide = (ImageView) l.getChildAt(0).findViewById(R.id.view_sunflowerlistitemview_arc0_pic);
		waitFor("the guide picture", () -> guide.getDrawable() != null);
		((SunflowerListItemView) l.getChildAt(0)).setData(JsonData.Load("{\"title\":\"无\"}"));
		l.getAdapter().getView(0, l.getChildAt(0), l);
		waitFor("the guide picture again", () -> guide.getDrawable() != null);
	}

	@Test
	public void listPagesWithItsParams() throws Exception {
		Activity main = home();
		// The 解谜 strip tab is found by its text and must finish loading before its b6 button is
		// tapped.
		tap(find(main.getWindow().getDecorView(), "解谜"));
		loaded(main, R.id.activity_main_home_puzzle);
		tap(main.findViewById(R.id.activity_main_home_b6));
		Activity guides = follow(main);
		final ListView l = loaded(guides, R.id.activity_main_archivelist_root);
		// The ListView count includes its footer, so subtracting it leaves the ten rows of page 1.
		assertEquals(10, l.getCount() - l.getFooterViewsCount());
		rows(l);
		// rows() scrolls to the end, which asks for page 2. Page 2 brings the total to 18 with the
		// footer gone, so that page was short.
		waitFor("page 2", () -> l.getCount() == 18);
		// The page 2 request keeps the list's own parameters, t=guide and the URL-encoded
		// rsort=解谜.
		assertEquals(1, count("/hub/archive/?t=guide&PageNo=2&rsort=%E8%A7%A3%E8%B0%9C"));
		assertEquals(0, l.getFooterViewsCount());
		// Starting from the last row and dragging again must not request page 3, since the short
		// page 2 ended the list.
		l.setSelection(17);
		drag(l);
		assertEquals("all 18 shown: no page 3", 0, count("PageNo=3"));
		View last = l.getChildAt(l.getChildCount() - 1).findViewById(R.id.view_archivelistitemview_title);
		assertEquals("光影谜踪高分通关技巧", ((TextView) last).getText().toString());
		tap(last);
		opened(guides, Archive.class, 1212);
	}

	@Test
	public void myGiftCodesCopyAndDeleted() throws Exception {
		Activity main = home();
		// The gift codes list belongs to the logged-in user, so login comes before the list is
		// opened.
		login(main);
		tap(main.findViewById(R.id.activity_main_my_btn_ka));
		Activity codes = follow(main);
		ListView l = loaded(codes, R.id.activity_main_cardlist_root);
		// Row 0 is a deleted code, which shows a notice in place of a copy button.
		assertEquals("该卡密已被系统删除\n卡密：\nKA599-02226\n", text(l.getChildAt(0)));
		tap(l.getChildAt(0).findViewById(R.id.view_cardlistitemview_title));
		assertNull("a deleted code opens nothing", shadowOf(codes).getNextStartedActivity());
		tap(find(l.getChildAt(1), "复制"));
		ClipboardManager cm = (ClipboardManager) codes.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy puts only the code on the clipboard and confirms with a toast.
		assertEquals("KA501-73550", cm.getText().toString());
		assertEquals("已成功复制卡密到剪贴板", ShadowToast.getTextOfLatestToast());
		tap(find(l.getChildAt(1), "KA501-73550"));
		opened(codes, Archive.class, 501);
		// the claimed code's row, reused for the deleted code, offers no button
		assertNull(find(l.getAdapter().getView(0, l.getChildAt(1), l), "复制"));
	}

	@Test
	public void webFollowsLinksAndHistory() throws Exception {
		Activity main = home();
		tap(main.findViewById(R.id.activity_main_home_header_focus));
		Activity web = follow(main);
		WebView wv = (WebView) web.findViewById(R.id.activity_web_web);
		ShadowWebView sw = shadowOf(wv);
		TextView title = (TextView) web.findViewById(R.id.activity_base_titlebar_title_center);
		assertEquals(TOPIC + "1.html", sw.getLastLoadedUrl());
		assertEquals(web.getIntent().getStringExtra("title"), title.getText().toString());

		// The shadow's history is filled by hand so that the back presses below find two entries.
		// The success callbacks let Web take the page title.
		sw.pushEntryToHistory(TOPIC + "1.html");
		sw.performSuccessfulPageLoadClientCallbacks();
		// Returning true means Web loads the link itself. The link must become the last loaded
		// URL, and the title bar must show the WebView's title.
		assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(wv, TOPIC + "2.html"));
		idle();
		sw.pushEntryToHistory(TOPIC + "2.html");
		assertEquals(TOPIC + "2.html", sw.getLastLoadedUrl());
		assertEquals(wv.getTitle(), title.getText().toString());

		// A market link is consumed too. Since no activity resolves it here, nothing is started.
		assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(wv, "market://details?id=com.example.game1"));
		assertNull("no browser, nothing started", shadowOf(web).getNextStartedActivity());
		String apk = "http://dl.appstore.example/apk/com.example.game1-1.apk";
		// Registering a browser for the APK's VIEW intent gives the download listener an activity
		// to send it to.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Main";
		shadowOf(web.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(apk)), browser);
		sw.getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 51200);
		Intent view = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(apk, view.getDataString());
		// Handing off a download must not change the page shown.
		assertEquals(TOPIC + "2.html", sw.getLastLoadedUrl());

		// The first back press goes back in the WebView history to page 1. The second, with no
		// history left, finishes Web.
		web.onBackPressed();
		assertFalse(web.isFinishing());
		assertEquals(TOPIC + "1.html", wv.getUrl());
		web.onBackPressed();
		assertTrue(web.isFinishing());
	}
}
