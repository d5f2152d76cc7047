/*
 * Opens the My tab's lists for apps, gift codes and points, and checks that each waits behind a
 * login view. That view is tapped to log in, and the list then loads. After the user logs out, the
 * apps list returns to STATUS_AUTH. For points, it checks 15-entry paging and the date headers
 * that start each new day. myTab() launches the app on tab 3. login() fills in and submits the
 * latest dialog and waits for it to close.
 */
package com.lanbezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jaldatec.android.data.Data;
import com.jaldatec.android.tool.TimeTool;
import com.lanbezo.app.view.LoaddingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** My apps and gift codes, my points: lists behind the login, started from Main's my tab. */
@RunWith(RobolectricTestRunner.class)
public class MyListsTest extends Harness {
	/**
	 * This prompt is what a logged-out list shows. Tapping it opens the login dialog.
	 */
	private static final String AUTH = "本功能会员专属，点我登录";

	@Test
	public void myAppsAndCodesShowAfterLogin() throws Exception {
		Activity main = myTab();
		main.findViewById(R.id.activity_main_my_btn_app).performClick();
		Activity apps = follow(main);
		idle();
		// Before login, the list screen shows only its title and the prompt, and sends no request.
		assertEquals("我的应用\n" + AUTH + "\n", screen(apps));
		assertEquals(0, count("type=apps"));
		find(apps.getWindow().getDecorView(), AUTH).performClick();
		login();
		loaded(apps, R.id.activity_main_applist_root);
		// The apps request goes out only once the user has logged in.
		assertEquals(1, count("my/?android=1&type=apps"));
		assertTrue(screen(apps), screen(apps).matches("(?s)我的应用\n钓鱼达人\n.*像素勇者\n.*"));
		// logged in: the gift codes list loads at once
		main.findViewById(R.id.activity_main_my_btn_ka).performClick();
		Activity ka = follow(main);
		loaded(ka, R.id.activity_main_cardlist_root);
		assertTrue(screen(ka), screen(ka).contains("该卡密已被系统删除") && screen(ka).contains("KA501-"));
		// logging out puts the open list back behind the login view
		View login = main.findViewById(R.id.activity_main_my_btn_login);
		assertTrue(login.isShown());
		login.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.activity_login_logout).performClick();
		idle();
		// The apps list opened earlier returns to STATUS_AUTH after logout, even though it is no
		// longer in front.
		assertEquals(LoaddingView.STATUS_AUTH, ((LoaddingView) apps.findViewById(R.id.activity_main_applist_root)).getStatus());
	}

	@Test
	public void myPointPagesTheLogWithDateHeaders() throws Exception {
		Activity main = myTab();
		main.findViewById(R.id.activity_main_my_btn_point).performClick();
		Activity mp = follow(main);
		idle();
		assertEquals("金币明细\n" + AUTH + "\n", screen(mp));
		assertEquals(0, count("type=log"));
		find(mp.getWindow().getDecorView(), AUTH).performClick();
		login();
		loaded(mp, R.id.activity_mypoint);
		// The points log is read in pages of 15, starting at 0 and sorted by POINT.
		assertEquals(1, count("my/?size=15&start=0&sort=POINT&type=log"));
		ListView list = (ListView) mp.findViewById(R.id.activity_mypoint_list);
		assertEquals(15, list.getCount() - list.getFooterViewsCount());
		// At most eight drags are made, stopping as soon as the start=15 request shows up.
		for (int i = 0; i < 8 && count("start=15&") == 0; i++) {
			drag(list);
		}
		// Page 2 holds five entries, giving 15 + 5 = 20 rows. Because it is shorter than 15, the
		// footer is removed.
		waitFor("page 2", () -> list.getCount() == 20);
		assertEquals("a short page ends the log", 0, list.getFooterViewsCount());
		SimpleDateFormat md = new SimpleDateFormat("M月d日");
		int headers = 0;
		Calendar prev = null;
		for (int i = 0; i < 20; i++) {
			LinearLayout row = (LinearLayout) list.getAdapter().getView(i, null, list);
			Calendar d = ((Data) list.getAdapter().getItem(i)).get("dateline").toCalendar();
			// A row gets a header when it is the first row or its day differs from the previous
			// row's day. A header row holds two children, the M月d日 date and the entry, while other
			// rows hold one.
			boolean head = prev == null || !TimeTool.SameDay(d, prev);
			assertEquals("row " + i, head ? 2 : 1, row.getChildCount());
			if (head) {
				assertEquals(md.format(d.getTime()), ((TextView) row.getChildAt(0)).getText().toString());
				headers++;
			}
			prev = d;
		}
		assertTrue("20 entries 8 h apart span seven or eight days: " + headers, headers >= 7);
		// The first entry's text joins its note and balance with CRLF.
		assertEquals("游戏中心：每日签到\r\n金币余额：360", ((TextView) ((LinearLayout) list.getAdapter().getView(0, null, list)).getChildAt(1)).getText().toString());
	}

	private static Activity myTab() throws Exception {
		Activity main = launch();
		((TabHost) main.findViewById(R.id.activity_main_tab)).setCurrentTab(3);
		idle();
		return main;
	}

	private static void login() {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.activity_login_username)).setText("demo");
		((EditText) d.findViewById(R.id.activity_login_password)).setText("123456");
		d.findViewById(R.id.activity_login_submit).performClick();
		// Login counts as done when the dialog closes.
		waitFor("login", () -> !d.isShowing());
	}

	/** A finger drags the list up and rests before lifting, so the list settles where it stopped. */
	private static void drag(View list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 350, 0));
		// Ten moves of 30 px each take the finger from y=350 to y=50 by 500 ms. It then stays at
		// y=50 until 1000 ms, so the lift carries no speed.
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 50, 350 - i * 30, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 50, 50, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, 50, 0));
		idle();
	}
}
