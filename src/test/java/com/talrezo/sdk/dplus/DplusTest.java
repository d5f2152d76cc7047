/*
 * Sets DplusConfig values and then invalid ones, and runs an uneven pattern of resumes and pauses
 * over two activities, then checks what reaches the stub's upload. The assertions require the
 * blank token and channel to leave t4 and c1 in place, and only the session start and the first
 * tracked event to be uploaded.
 */
package com.talrezo.sdk.dplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanbezo.app.Harness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Dplus: the settings' bounds and the session rules, seen in what reaches the upload (own JVM: Dplus keeps static state). */
@RunWith(RobolectricTestRunner.class)
public class DplusTest extends Harness {
	@Test
	public void settingsBoundsAndSessionRules() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Activity b = Robolectric.buildActivity(Activity.class).setup().get();
		DplusConfig.setToken(RuntimeEnvironment.getApplication(), "t4");
		DplusConfig.setToken(RuntimeEnvironment.getApplication(), " ");
		DplusConfig.setChannel("c1");
		DplusConfig.setChannel(" ");
		DplusConfig.setSendInterval(100);
		DplusConfig.setSendInterval(60);
		DplusConfig.setSendInterval(86401);
		DplusConfig.setCacheEventCount(1);
		DplusConfig.setSessionTimeout(0);
		Dplus.onResume(a);
		Dplus.onResume(b);
		Thread.sleep(1100);
		Dplus.onPause(a);
		Dplus.onPause(b);
		Dplus.onPause(b);
		Dplus.onResume(a);
		Dplus.track("a", null);
		Dplus.track("b", null);
		// The upload must come at 100 seconds and not at 99. An interval of 60 would have sent by
		// 99 and 86401 would not send at 100, so only the 100-second setting fits this timing.
		pass(Duration.ofSeconds(99));
		Thread.sleep(300);
		assertTrue(stub.uploads().isEmpty());
		pass(Duration.ofSeconds(1));
		waitFor("upload", () -> !stub.uploads().isEmpty());
		JSONObject up = new JSONObject(stub.uploads().get(0));
		assertEquals("t4", up.getJSONObject("device").getString("token"));
		JSONArray ev = up.getJSONArray("event");
		assertEquals(2, ev.length());
		assertEquals("c1", ev.getJSONObject(0).getJSONObject("$_session_start").getString("channel"));
		assertEquals("c1", ev.getJSONObject(1).getJSONObject("a").getString("channel"));
	}
}
