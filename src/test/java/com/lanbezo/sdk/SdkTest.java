/*
 * Calls the User SDK and the Dplus SDK directly from a bare Robolectric activity, with the stub
 * server answering. The @Before step mounts external storage, initialises User and records every
 * login and logout callback in heard, so the tests can assert the exact order of callbacks. The
 * login helper drives the SDK's login dialog and waits for its listener, and leyou turns the
 * asynchronous points query into a return value. The tests cover login, points, logout and
 * registration, the SSO file together with a refused token, and the contents and timing of a Dplus
 * upload.
 */
package com.lanbezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.jaldatec.android.tool.FileTool;
import com.lanbezo.app.Harness;
import com.talrezo.sdk.dplus.Dplus;
import com.talrezo.sdk.dplus.DplusConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** User SDK and Dplus SDK, called as the app calls them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest extends Harness {
	private Activity a;
	/**
	 * Filled by SDK callbacks and read inside waitFor conditions; the synchronized wrappers let
	 * the test thread and any callback thread share them.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	private final List<User> got = Collections.synchronizedList(new ArrayList<User>());

	@Before
	public void user() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a = Robolectric.buildActivity(Activity.class).setup().get();
		User.init(a, true);
		// A null user is recorded as uid 0, so it would appear in heard as "login 0".
		User.setOnLogin(u -> heard.add("login " + (u == null ? 0 : u.getUid())));
		User.setOnLogout(() -> heard.add("logout"));
	}

	/**
	 * Reads ShadowDialog.getLatestDialog right after User.login, so it relies on the dialog
	 * already being shown. got is cleared first, so the wait ends only on this login's callback,
	 * and the first user delivered is returned.
	 */
	private User login(String key, String name, String pass) {
		got.clear();
		User.login(a, key, got::add);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.activity_login_username)).setText(name);
		((EditText) d.findViewById(R.id.activity_login_password)).setText(pass);
		d.findViewById(R.id.activity_login_submit).performClick();
		waitFor("login", () -> !got.isEmpty());
		assertFalse(d.isShowing());
		return got.get(0);
	}

	/**
	 * Returns the Leyou passed to run, or null when error was called instead; the error code
	 * itself is dropped.
	 */
	private User.Leyou leyou(User u) {
		final List<Object> r = Collections.synchronizedList(new ArrayList<Object>());
		u.getLeyou(new User.LeyouListener() {
			public void run(User.Leyou l) {
				r.add(l);
			}

			public void error(int code) {
				r.add(code);
			}
		});
		waitFor("leyou", () -> !r.isEmpty());
		return r.get(0) instanceof User.Leyou ? (User.Leyou) r.get(0) : null;
	}

	@Test
	public void loginPointsLogoutRegister() {
		User u = login("YOUR_SUPER_APP_KEY", "demo", "123456");
		assertEquals(1001, u.getUid());
		// The token must also be stored as a cookie for the server's host, with the same uc_token
		// value the stub issued.
		assertEquals("uc_token=" + u.getTokenCookie().get("uc_token"), CookieManager.getInstance().getCookie("http://appvendor.example"));
		assertEquals("demo", User.getCurrentUser().getUsername());
		assertTrue(User.getCurrentUser().getTokenCookie().containsKey("uc_token"));
		assertEquals("[login 1001]", heard.toString());
		User.Leyou l = leyou(User.getCurrentUser());
		// These are demo's point, exp and level in StubData.
		assertEquals(360, l.point);
		assertEquals(1280, l.exp);
		assertEquals(5, l.level);
		User.logout();
		idle();
		assertNull(User.getCurrentUser());
		assertEquals("[login 1001, logout]", heard.toString());
		got.clear();
		// Registration must also log the new account in: the stub's regist creates the user and
		// then answers as a login would, so heard gains a third entry.
		User.regist(a, "k", got::add);
		Dialog d = ShadowDialog.getLatestDialog();
		int[] ids = { R.id.activity_regist_username, R.id.activity_regist_password, R.id.activity_regist_repassword, R.id.activity_regist_tel, R.id.activity_regist_email };
		String[] values = { "新玩家", "pw1", "pw1", "13800000000", "a@b.example" };
		for (int i = 0; i < ids.length; i++) {
			((EditText) d.findViewById(ids[i])).setText(values[i]);
		}
		d.findViewById(R.id.activity_regist_submit).performClick();
		waitFor("register", () -> !got.isEmpty());
		int uid = got.get(0).getUid();
		// The stub hands out uids from 1003 upward, after demo's 1001 and tester's 1002; the tel
		// and email fields are sent but the stub does not store them.
		assertTrue(uid > 1002);
		assertEquals("新玩家", User.getCurrentUser().getUsername());
		assertEquals("[login 1001, logout, login " + uid + "]", heard.toString());
	}

	@Test
	public void broadcastsAndSsoFile() throws Exception {
		String sso = User.getSSOFile();
		// With no user logged in, the SSO file lies under external storage and holds this app's
		// package name.
		assertTrue(sso.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()));
		assertNull(User.getCurrentUser());
		assertEquals(a.getPackageName(), FileTool.readAllText(sso));
		assertNull(User.setOnLogin(null));
		login("k", "tester", "abc123");
		assertEquals("[login 1002]", heard.toString());
		// The file is overwritten with the name of a package that is not installed. After
		// getCurrentUser the user is still 1002, and the file holds this package again.
		FileTool.writeAllText(sso, "com.example.gone");
		assertEquals(1002, User.getCurrentUser().getUid());
		assertEquals(a.getPackageName(), FileTool.readAllText(sso));
		// A second package with a different signature is installed. Writing its name into the file
		// is undone in the same way, and the user stays logged in.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.signatures = new Signature[] { new Signature("0badc0de") };
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.dataDir = a.getCacheDir().getPath();
		shadowOf(a.getPackageManager()).installPackage(other);
		FileTool.writeAllText(sso, "com.example.other");
		assertEquals(1002, User.getCurrentUser().getUid());
		assertEquals(a.getPackageName(), FileTool.readAllText(sso));
		// After the reset the token is expected to be refused, so the points query fails, leyou
		// returns null, and the SDK logs out and fires the logout callback.
		stub.reset();
		assertNull(leyou(User.getCurrentUser()));
		idle();
		assertNull(User.getCurrentUser());
		assertEquals("[login 1002, logout]", heard.toString());
	}

	@Test
	public void dplusTrackAndUpload() throws Exception {
		DplusConfig.setToken(RuntimeEnvironment.getApplication(), "t4token");
		DplusConfig.setChannel("t4渠道");
		Dplus.identify("u1001");
		Dplus.registerSuperProperty("vip", "yes");
		Dplus.registerSuperProperty("gone", "x");
		Dplus.unregisterSuperProperty("gone");
		assertEquals("yes", Dplus.getSuperProperty("vip"));
		assertNull(Dplus.getSuperProperty("gone"));
		Dplus.onResume(a);
		Dplus.timeEvent("look");
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("aid", "3");
		Dplus.track("look", p);
		Dplus.track("look", null);
		Dplus.onPause(a);
		Dplus.onKillProcess();
		// No upload may happen after 89 seconds of time moved by pass; one more second, making 90,
		// must bring one.
		pass(Duration.ofSeconds(89));
		// Gives an early upload time to arrive before the check that none has arrived.
		Thread.sleep(300);
		assertTrue(stub.uploads().isEmpty());
		pass(Duration.ofSeconds(1));
		waitFor("upload", () -> !stub.uploads().isEmpty());
		JSONObject up = new JSONObject(stub.uploads().get(0));
		assertEquals("t4token", up.getJSONObject("device").getString("token"));
		// initial_view_time is in seconds, so it is compared with the current time divided by
		// 1000, allowing up to a minute of difference.
		assertTrue(Math.abs(up.getJSONObject("device").getLong("initial_view_time") - System.currentTimeMillis() / 1000) < 60);
		assertTrue(stub.requests().contains("http://a.talrezo.com/getServerTime/"));
		JSONArray ev = up.getJSONArray("event");
		assertEquals(4, ev.length());
		// The expected order is the session start from onResume, the two tracks, then the session
		// end from onPause. Each event must carry the channel, the remaining super property, the
		// identify id and the first event's session id.
		String[] names = { "$_session_start", "look", "look", "$_session_end" };
		for (int i = 0; i < names.length; i++) {
			JSONObject e = ev.getJSONObject(i).getJSONObject(names[i]);
			assertEquals("t4渠道", e.getString("channel"));
			assertEquals("yes", e.getString("vip"));
			assertFalse(e.has("gone"));
			assertEquals("u1001", e.getString("distinct_id"));
			assertEquals(ev.getJSONObject(0).getJSONObject(names[0]).getString("$_sessionid"), e.getString("$_sessionid"));
		}
		JSONObject look = ev.getJSONObject(1).getJSONObject("look");
		assertTrue(look.getLong("duration") >= 0);
		assertEquals("3", look.getString("aid"));
		// timeEvent applies only to the next track of that name: the first look has a duration and
		// the second has none.
		assertFalse(ev.getJSONObject(2).getJSONObject("look").has("duration"));
	}
}
