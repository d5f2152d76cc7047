/*
 * Drives the app under Robolectric from its launcher activity through the search screen, the app
 * detail page, the picture viewer and the archive pages (article, video, gift card), checking what
 * each screen shows and which requests reach the stub server. Each step clicks or taps a view and
 * then calls follow to start whatever activity the previous one asked for. Content arrives from
 * the stub asynchronously, so most checks sit behind loaded, waitFor or dialog. The stub is reset
 * before each test and count totals requests over the whole test, so counts such as "== 2" depend
 * on the steps before them.
 */
package com.lanbezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jaldatec.android.data.formater.JsonData;
import com.jaldatec.android.view.ViewPager;
import com.lanbezo.app.activity.Archive;
import com.lanbezo.app.activity.Picture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Search, app detail, picture, archive (article, video, gift card). */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends Harness {

	@Test
	public void searchByEnterOrZoomAndFromHistory() throws Exception {
		Activity main = launch();
		Activity s = search(main);
		EditText k = (EditText) s.findViewById(R.id.activity_search_bar_keyword_text);
		// Enter on the empty field and then the zoom click; zero requests containing "search/"
		// shows that neither path sends an empty query.
		enter(k);
		s.findViewById(R.id.activity_search_bar_keyword_zoom).performClick();
		assertEquals("an empty keyword does nothing", 0, count("search/"));
		k.setText("谜");
		enter(k);
		// Results come back from the stub asynchronously, so this waits for one hit before reading
		// the rest of the list.
		waitFor("hits", () -> find(s.getWindow().getDecorView(), "光影谜踪") != null);
		assertTrue(screen(s).contains("机关谜城"));
		// The keyword travels percent-encoded as UTF-8, and exactly one request is counted
		// although enter dispatched both a down and an up event.
		assertEquals(1, count("search/?a=app&android=1&type=game&keyword=%E8%B0%9C"));
		k.requestFocus();
		k.setText("zzz");
		s.findViewById(R.id.activity_search_bar_keyword_zoom).performClick();
		// A search with no results is signalled only by this toast, so the wait polls the latest
		// toast text.
		waitFor("no hit", () -> "没有搜索到任何内容".equals(ShadowToast.getTextOfLatestToast()));
		k.requestFocus();
		// Focusing the keyword field and idling is what brings up the history list, newest first:
		// "zzz", then the earlier keyword.
		idle();
		View history = s.findViewById(R.id.activity_search_keywordlist);
		assertEquals("zzz\n谜\n", text(history));
		// Clicking a history entry runs that search again, so the count for the encoded keyword
		// becomes 2.
		find(history, "谜").performClick();
		waitFor("hits again", () -> count("keyword=%E8%B0%9C") == 2 && find(s.getWindow().getDecorView(), "光影谜踪") != null);
		s.finish();
		// A fresh search screen still lists the same history after the first one finished, so the
		// history outlives the activity.
		Activity again = search(main);
		again.findViewById(R.id.activity_search_bar_keyword_text).requestFocus();
		idle();
		assertEquals("kept across restarts", "zzz\n谜\n", text(again.findViewById(R.id.activity_search_keywordlist)));
	}

	@Test
	public void historyKeepsTheLastTenDistinctKeywords() throws Exception {
		Activity s = search(launch());
		EditText k = (EditText) s.findViewById(R.id.activity_search_bar_keyword_text);
		// Eleven searches with "c" repeated: the repeat moves c to the front instead of adding it
		// twice, leaving the ten distinct keywords with a last.
		for (String w : "a b c d e f g h i j c".split(" ")) {
			k.setText(w);
			enter(k);
			idle();
		}
		k.requestFocus();
		idle();
		assertEquals("c\nj\ni\nh\ng\nf\ne\nd\nb\na\n", text(s.findViewById(R.id.activity_search_keywordlist)));
		// One more distinct keyword pushes out the oldest, "a", so the list stays at ten entries.
		k.setText("x");
		enter(k);
		k.requestFocus();
		idle();
		assertEquals("x\nc\nj\ni\nh\ng\nf\ne\nd\nb\n", text(s.findViewById(R.id.activity_search_keywordlist)));
	}

	@Test
	public void appDetailFromASearchHit() throws Exception {
		Activity s = search(launch());
		((EditText) s.findViewById(R.id.activity_search_bar_keyword_text)).setText("时空");
		s.findViewById(R.id.activity_search_bar_keyword_zoom).performClick();
		waitFor("hit", () -> find(s.getWindow().getDecorView(), "时空之门") != null);
		// Baseline of the stub's click counter for app 17, so the later wait can require exactly
		// one more view.
		int clicks = stub.clicks(17);
		// The title's TextView need not have the listener itself; tap walks up to the row that
		// does.
		tap(find(s.getWindow().getDecorView(), "时空之门"));
		Activity app = follow(s);
		loaded(app, R.id.activity_main_app_root);
		String shown = screen(app);
		// The screen text is compared in view order by prefix only, since the intro text runs on.
		assertTrue(shown, shown.startsWith("详情\n时空之门\n37890次下载  136M\n下载\n详情\n攻略\n精品\n时空之门攻略助手\n下载\n《时空之门》是一款解谜类网游游戏"));
		waitFor("the view counted", () -> stub.clicks(17) == clicks + 1);
		assertEquals(1, count("count/?view=0&mid=17&rank=1&aid=17"));
		ImageView elite = (ImageView) app.findViewById(R.id.activity_app_elite);
		// The message ties a rating of 9 out of 10 to a left margin of four tenths of the marker's
		// width, e.g. a width of 100 gives a margin of 40.
		assertEquals("rating 9 of 10", elite.getLayoutParams().width * 4 / 10, ((ViewGroup.MarginLayoutParams) elite.getLayoutParams()).leftMargin);
		waitFor("icon", () -> ((ImageView) app.findViewById(R.id.activity_app_icon)).getDrawable() != null);
		// The strip's first child holds one thumbnail per screenshot; this app has three.
		assertEquals(3, ((ViewGroup) ((ViewGroup) app.findViewById(R.id.activity_app_detail_pic)).getChildAt(0)).getChildCount());
		TextView intro = (TextView) app.findViewById(R.id.activity_app_detail_intro);
		// The intro starts clipped at five lines; the expand label must raise the limit above the
		// real line count so the whole text shows.
		assertEquals(5, intro.getMaxLines());
		find(app.getWindow().getDecorView(), "展开").performClick();
		assertTrue(intro.getMaxLines() > intro.getLineCount());
		assertEquals("two rows of three on the detail page", 6, apps((TableLayout) app.findViewById(R.id.activity_app_detail_elite)));
		TextView tile = (TextView) app.findViewById(R.id.activity_app_detail_elite).findViewById(R.id.view_appsimplelistitemview_btn);
		assertEquals(Intent.ACTION_VIEW, download(tile).getAction());
		// The "more" link moves the pager to its third page (index 2), whose table holds nine
		// apps.
		find(app.getWindow().getDecorView(), "更多精品").performClick();
		idle();
		ViewPager pager = (ViewPager) app.findViewById(R.id.activity_app_pager);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(9, apps((TableLayout) app.findViewById(R.id.activity_app_eliteapp)));
		// The second tab loads guides through one archive request for this app (r=17) with type id
		// 1.
		app.findViewById(R.id.activity_app_c2).performClick();
		waitFor("guides", () -> find(app.getWindow().getDecorView(), "时空之门高分通关技巧") != null);
		assertEquals(1, count("archive/?r=17&tid=1"));
	}

	@Test
	public void pictureSwipesLoadsNeighboursAndTurnsWideOnes() throws Exception {
		Activity app = app24();
		// The helper section is hidden for this app, unlike app 17's page in the previous test.
		assertEquals("no 攻略助手 for this app", View.GONE, app.findViewById(R.id.activity_app_detail_sunflower).getVisibility());
		ViewGroup strip = (ViewGroup) ((ViewGroup) app.findViewById(R.id.activity_app_detail_pic)).getChildAt(0);
		// Tapping the second thumbnail opens the viewer with child 1 displayed.
		strip.getChildAt(1).performClick();
		Activity pic = follow(app);
		ViewFlipper f = (ViewFlipper) pic.findViewById(R.id.activity_picture_root);
		assertEquals(1, f.getDisplayedChild());
		// Besides the image shown, both neighbours load up front, each fetched exactly once.
		waitFor("the shown image and both neighbours", () -> loaded(f, 0) && loaded(f, 1) && loaded(f, 2));
		for (String u : new String[] { "g24_1_480x800", "g24_2_480x800", "g24_3_800x450" }) {
			assertEquals(u, 1, count("pic/" + u + ".png"));
		}
		// 30 pixels of horizontal travel leaves the viewer on child 1, while 190 pixels in the
		// same direction moves it on to child 2.
		swipe(f, 10, 40);
		assertEquals("too short", 1, f.getDisplayedChild());
		swipe(f, 10, 200);
		assertEquals(2, f.getDisplayedChild());
		idle();
		float[] m = new float[9];
		((ImageView) f.getChildAt(2)).getImageMatrix().getValues(m);
		// A near-zero X scale with negative X skew means the matrix is a quarter-turn rotation,
		// which the 800x450 image gets while the 480x800 one keeps plain FIT_CENTER.
		assertTrue("the wide one is turned", Math.abs(m[Matrix.MSCALE_X]) < 0.001f && m[Matrix.MSKEW_X] < 0);
		assertEquals(ImageView.ScaleType.FIT_CENTER, ((ImageView) f.getChildAt(1)).getScaleType());
		// The reverse swipe goes back one child.
		swipe(f, 200, 10);
		assertEquals(1, f.getDisplayedChild());
		// a list with an empty entry: the tapped image (index 2) shows, each view loads its own
		String u = "{\"url\":\"http://img.appstore.example/pic/n%d_40x40.png\"}";
		Picture.launch(pic, JsonData.Load("[" + String.format(u, 0) + ",null," + String.format(u, 2) + "," + String.format(u, 3) + "]"), 2);
		ViewFlipper g = (ViewFlipper) follow(pic).findViewById(R.id.activity_picture_root);
		// Only three views are filled, from n0, n2 and n3, and the displayed child is the middle
		// one.
		assertEquals(1, g.getDisplayedChild());
		waitFor("three images", () -> loaded(g, 0) && loaded(g, 1) && loaded(g, 2));
		for (String n : new String[] { "n0_", "n2_", "n3_" }) {
			assertEquals(n, 1, count("pic/" + n));
		}
	}

	@Test
	public void archiveArticleAndVideoInTheWebView() throws Exception {
		Activity app = app24();
		app.findViewById(R.id.activity_app_c2).performClick();
		waitFor("guides", () -> find(app.getWindow().getDecorView(), "水果忍者王实战视频解说") != null);
		// Baseline of the click counter for archive 1240.
		int clicks = stub.clicks(1240);
		tap(find(app.getWindow().getDecorView(), "水果忍者王新手入门攻略"));
		Activity a = follow(app);
		loaded(a, R.id.activity_archive_root);
		// The article page has only the title and the download button as text; the body goes into
		// a WebView.
		assertEquals("水果忍者王新手入门攻略\n下载\n", screen(a));
		WebView web = (WebView) ((ViewGroup) a.findViewById(R.id.activity_archive_content)).getChildAt(0);
		// The HTML is loaded with the archive's mobile page as base URL, so relative links in the
		// body resolve against it.
		assertEquals("http://m.appstore.example/archive/1240.html", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<h3>水果忍者王新手入门攻略</h3>"));
		waitFor("the view counted", () -> stub.clicks(1240) == clicks + 1);
		// The detail page stays on its guides tab, so the video entry can be tapped there without
		// going back.
		tap(find(app.getWindow().getDecorView(), "水果忍者王实战视频解说"));
		Activity v = follow(app);
		loaded(v, R.id.activity_archive_root);
		WebView player = (WebView) v.findViewById(R.id.activity_archive_video_player);
		// The player WebView gets a portal URL carrying the percent-encoded mp4 address, while the
		// description HTML goes into a second WebView.
		assertEquals("http://interface.portal.example/portal/video/?video=http%3A%2F%2Fv.appstore.example%2Fvideo%2F1241.mp4", shadowOf(player).getLastLoadedUrl());
		WebView html = (WebView) v.findViewById(R.id.activity_archive_video_web);
		assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("《水果忍者王》的实战解说"));
	}

	@Test
	public void giftCodeNeedsNetworkAndLogin() throws Exception {
		Activity list = cards();
		int clicks = stub.clicks(502);
		tap(find(list.getWindow().getDecorView(), "星际远征至尊礼包"));
		Activity a = follow(list);
		loaded(a, R.id.activity_archive_root);
		waitFor("the view counted", () -> stub.clicks(502) == clicks + 1);
		// The title appears twice, above the two code buttons and the download button.
		assertEquals("星际远征至尊礼包\n星际远征至尊礼包\n领号\n淘号\n下载\n", screen(a));
		assertEquals(Intent.ACTION_VIEW, download((TextView) a.findViewById(R.id.activity_archive_download)).getAction());
		find(a.getWindow().getDecorView(), "淘号").performClick();
		// Before anyone has claimed a code, the tao button only reports failure in an alert.
		assertEquals("淘号失败\n还没有人领过这个礼包，暂时无号可淘\n确定\n", text(dialog(R.id.dialog_alert_title).getWindow().getDecorView()));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alert_ok).performClick();
		View get = find(a.getWindow().getDecorView(), "领号");
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network the claim button asks to connect first; the saved NetworkInfo is
		// put back after that dialog is dismissed.
		shadowOf(cm).setActiveNetworkInfo(null);
		get.performClick();
		assertTrue(text(dialog(R.id.dialog_confirm_title).getWindow().getDecorView()).contains("网络不通，请先连接网络！"));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_no).performClick();
		shadowOf(cm).setActiveNetworkInfo(net);
		get.performClick();
		Dialog ask = dialog(R.id.dialog_confirm_title);
		assertEquals("错误\n领号需要先登录用户！\n取消\n登录\n", text(ask.getWindow().getDecorView()));
		// Without a login no claim request has reached the card endpoint yet.
		assertEquals(0, count("type=get"));
		// The confirm's yes opens the login form as the latest dialog.
		ask.findViewById(R.id.dialog_confirm_yes).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.activity_login_username)).setText("demo");
		((EditText) login.findViewById(R.id.activity_login_password)).setText("123456");
		login.findViewById(R.id.activity_login_submit).performClick();
		// The login dialog closes on success, which is the signal to go on.
		waitFor("login", () -> !login.isShowing());
		get.performClick();
		Dialog code = dialog(R.id.dialog_archive_ka_code1);
		String shown = text(code.getWindow().getDecorView());
		// The claimed code has the form KA502- followed by five digits.
		assertTrue(shown, shown.matches("领取成功\n卡密:KA502-\\d{5}\n复制\n关闭\n"));
		assertEquals(1, count("card/?type=get&aid=502"));
		code.findViewById(R.id.dialog_archive_ka_code1_copy).performClick();
		// substring(8, 19) skips the 5-character header line and the 3-character label, leaving
		// the 11 characters KA502-ddddd, so only the bare code goes to the clipboard.
		assertEquals(shown.substring(8, 19), ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("已成功复制卡密到剪贴板", ShadowToast.getTextOfLatestToast());
		code.findViewById(R.id.dialog_archive_ka_close).performClick();
		get.performClick();
		// A second claim by the same user is answered by an alert saying the gift was already
		// taken.
		assertTrue(text(dialog(R.id.dialog_alert_title).getWindow().getDecorView()).contains("你已经领过这个礼包了"));
	}

	@Test
	public void giftCardsWaitingOrOverOnlyOfferTao() throws Exception {
		Activity list = cards();
		tap(find(list.getWindow().getDecorView(), "三国霸业独家礼包"));
		Activity empty = follow(list);
		loaded(empty, R.id.activity_archive_root);
		// With no codes left the claim button is absent, and tao returns three earlier codes in
		// one dialog.
		assertNull("no codes left", find(empty.getWindow().getDecorView(), "领号"));
		find(empty.getWindow().getDecorView(), "淘号").performClick();
		String shown = text(dialog(R.id.dialog_archive_ka_code1).getWindow().getDecorView());
		assertTrue(shown, shown.matches("淘号成功\n(卡密:KA503-\\d{5}\n复制\n){3}关闭\n"));
		for (int aid : new int[] { 504, 505 }) {
			// Archives 504 and 505 are opened directly by id; each page ends with only the tao and
			// download buttons.
			Archive.launch(list, "", aid);
			Activity a = follow(list);
			loaded(a, R.id.activity_archive_root);
			assertTrue(aid + " waits or is over", screen(a).endsWith("礼包\n淘号\n下载\n"));
		}
	}

	private static Activity search(Activity main) throws Exception {
		main.findViewById(R.id.activity_main_search).performClick();
		return follow(main);
	}

	/**
	 * A full Enter press, down then up, as a keyboard sends it.
	 */
	private static void enter(View v) {
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/**
	 * Waits for the home featured list so its titles can be found by text.
	 */
	private static Activity home() throws Exception {
		Activity main = launch();
		loaded(main, R.id.activity_main_home_elite);
		return main;
	}

	/** The first featured app (水果忍者王) opened from the home list. */
	private static Activity app24() throws Exception {
		Activity main = home();
		tap(find(main.getWindow().getDecorView(), "水果忍者王"));
		Activity app = follow(main);
		loaded(app, R.id.activity_main_app_root);
		return app;
	}

	private static Activity cards() throws Exception {
		Activity main = home();
		// The home's b1 button opens the gift card list.
		main.findViewById(R.id.activity_main_home_b1).performClick();
		Activity list = follow(main);
		loaded(list, R.id.activity_main_cardlist_root);
		return list;
	}

	/** A tap reaches the nearest view that listens for clicks. */
	private static void tap(View v) {
		// Some ancestor must have a click listener; the walk climbs parents until it finds one.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	private static Dialog dialog(int id) {
		// Requires the latest dialog to be showing and to contain this id, so an earlier dialog is
		// not taken for the one expected.
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Sums the cells over all rows, e.g. two rows of three give 6.
	 */
	private static int apps(TableLayout t) {
		int n = 0;
		for (int i = 0; i < t.getChildCount(); i++) {
			n += ((TableRow) t.getChildAt(i)).getChildCount();
		}
		return n;
	}

	private static boolean loaded(ViewFlipper f, int i) {
		// An image counts as loaded once its drawable is set.
		return ((ImageView) f.getChildAt(i)).getDrawable() != null;
	}

	/**
	 * A 100 ms gesture from x=from to x=to with only 10 pixels of vertical drift, so it reads as a
	 * horizontal swipe.
	 */
	private static void swipe(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 110, 0));
	}
}
