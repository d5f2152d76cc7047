/*
 * Drives the app's fourth tab through Robolectric against the stub server. loginDialog launches
 * the main activity, opens that tab, clicks the button labelled 登录 and returns the dialog that
 * appears; the tests then type into its fields by id. The first test covers a refused password, a
 * successful login with the user block and avatar, leaving through 退出登录, a second account, and a
 * token the server no longer accepts. The second test checks that mismatched passwords in the
 * register dialog are refused on the device before any request is sent.
 */
package com.lanbezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanbezo.sdk.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The My tab: login (wrong password), register (different passwords), logout, the user block from me.php. */
@RunWith(RobolectricTestRunner.class)
public class MyTabTest extends Harness {
	/**
	 * Set by loginDialog, and every later lookup of main-activity views goes through it, so
	 * loginDialog must run first in each test.
	 */
	private Activity main;

	private Dialog loginDialog() throws Exception {
		main = launch();
		((TabHost) main.findViewById(R.id.activity_main_tab)).getTabWidget().getChildTabViewAt(3).performClick();
		idle();
		find(main.getWindow().getDecorView(), "登录").performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void type(Dialog d, int id, String s) {
		((EditText) d.findViewById(id)).setText(s);
	}

	/**
	 * Matches only when the user-info view is shown and its text equals info exactly, including
	 * the \r\n separators the expected strings carry.
	 */
	private void waitForInfo(String info) {
		TextView v = (TextView) main.findViewById(R.id.activity_main_my_user_info);
		waitFor(info, () -> v.isShown() && info.equals(v.getText().toString()));
	}

	@Test
	public void loginShowsUserBlockThenLogout() throws Exception {
		Dialog d = loginDialog();
		type(d, com.lanbezo.sdk.R.id.activity_login_username, "demo");
		type(d, com.lanbezo.sdk.R.id.activity_login_password, "12345");
		d.findViewById(com.lanbezo.sdk.R.id.activity_login_submit).performClick();
		// The stub's login answers uid 0 with 密码错误 when a known name comes with the wrong
		// password, so the dialog must stay open and no current user be set.
		waitFor("the server's message", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(d.isShowing());
		assertNull(User.getCurrentUser());

		type(d, com.lanbezo.sdk.R.id.activity_login_password, "123456");
		d.findViewById(com.lanbezo.sdk.R.id.activity_login_submit).performClick();
		waitFor("login", () -> !d.isShowing());
		// 360, 1280 and 5 are the point, exp and level that StubData.load gives demo (uid 1001);
		// me.php returns them for the session's token.
		waitForInfo("金币: 360  经验: 1280\r\n等级: 5");
		assertTrue(screen(main), screen(main).contains("demo\n金币: 360  经验: 1280\r\n等级: 5\n切换\n"));
		assertFalse(main.findViewById(R.id.activity_main_my_anonymous).isShown());
		ImageView avatar = (ImageView) main.findViewById(R.id.activity_main_my_user_avatar);
		waitFor("avatar", () -> avatar.getDrawable() != null);
		// Since size is big, neither small nor middle, the stub draws a 120-pixel PNG for this
		// request.
		assertTrue(stub.requests().contains("http://uc.appvendor.example/avatar.php?uid=1001&size=big"));

		find(main.getWindow().getDecorView(), "切换").performClick();
		idle();
		Dialog change = ShadowDialog.getLatestDialog();
		find(change.getWindow().getDecorView(), "退出登录").performClick();
		idle();
		assertFalse(change.isShowing());
		assertNull(User.getCurrentUser());
		assertTrue(main.findViewById(R.id.activity_main_my_btn_login).isShown());
		assertFalse(main.findViewById(R.id.activity_main_my_user).isShown());

		find(main.getWindow().getDecorView(), "登录").performClick();
		idle();
		Dialog again = ShadowDialog.getLatestDialog();
		type(again, com.lanbezo.sdk.R.id.activity_login_username, "tester");
		type(again, com.lanbezo.sdk.R.id.activity_login_password, "abc123");
		again.findViewById(com.lanbezo.sdk.R.id.activity_login_submit).performClick();
		// tester has point 30, exp 90 and level 1 in StubData.
		waitForInfo("金币: 30  经验: 90\r\n等级: 1");
		// After the reset the session's token is expected to be unknown to the server, so me.php
		// answers uid 0 and the app must show its error text and drop the current user.
		stub.reset();
		main.findViewById(R.id.activity_main_my_user).performClick();
		waitForInfo("获取信息错误！\r\n");
		assertNull("a refused token logs out", User.getCurrentUser());
	}

	@Test
	public void registerRefusesTwoDifferentPasswords() throws Exception {
		Dialog login = loginDialog();
		find(login.getWindow().getDecorView(), "注册").performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		type(d, com.lanbezo.sdk.R.id.activity_regist_username, "neo");
		type(d, com.lanbezo.sdk.R.id.activity_regist_password, "pass11");
		type(d, com.lanbezo.sdk.R.id.activity_regist_repassword, "pass12");
		d.findViewById(com.lanbezo.sdk.R.id.activity_regist_submit).performClick();
		idle();
		assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
		// Gives any request the click might have sent time to reach the stub before its absence is
		// checked.
		Thread.sleep(300);
		assertFalse("no request", stub.requests().toString().contains("regist_interface"));
		assertTrue(d.isShowing());

		type(d, com.lanbezo.sdk.R.id.activity_regist_repassword, "pass11");
		d.findViewById(com.lanbezo.sdk.R.id.activity_regist_submit).performClick();
		waitFor("registered", () -> !d.isShowing());
		// A successful registration closes both the register dialog and the login dialog it was
		// opened from.
		assertFalse(login.isShowing());
		assertNotNull(User.getCurrentUser());
		// A new account starts with point 0, exp 0 and level 1, as StubData.regist creates it.
		waitForInfo("金币: 0  经验: 0\r\n等级: 1");
		assertTrue(screen(main), screen(main).contains("neo\n"));
	}
}
