/*
 * Checks that Back first shows a hint toast and exits only when pressed again within two seconds,
 * then that a session start and end reach the stub's uploads. back swaps in a security manager
 * whose checkExit records the requested status and throws, so an exit call cannot end the test
 * JVM.
 */
package com.lanbezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;

/** Back twice within 2 s exits and tracks the session end. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest extends Harness {
	/** Presses Back; the exit status the app asked for, or -1. */
	private static int back(Activity main) {
		final int[] status = { -1 };
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int s) {
				// The status is recorded and the exception thrown, so onBackPressed unwinds and
				// the catch below absorbs it.
				status[0] = s;
				throw new SecurityException("exit stopped");
			}
		});
		try {
			main.onBackPressed();
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(old);
		}
		idle();
		return status[0];
	}

	@Test
	public void exitOnSecondBackWithinTwoSeconds() throws Exception {
		Activity main = launch();
		assertEquals(-1, back(main));
		assertEquals("再按一次后退键退出", ShadowToast.getTextOfLatestToast());
		// Three seconds pass between presses, so the next Back falls outside the window and only
		// shows the toast again.
		Thread.sleep(3000);
		ShadowToast.reset();
		assertEquals("over 2 s later: a toast again", -1, back(main));
		assertEquals("再按一次后退键退出", ShadowToast.getTextOfLatestToast());
		assertEquals(0, back(main));

		// The looper clock moves 91 seconds ahead, then the test polls up to 20 seconds for the
		// first upload.
		pass(Duration.ofSeconds(91));
		long end = System.currentTimeMillis() + 20000;
		while (stub.uploads().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		String up = stub.uploads().get(0);
		assertTrue(up, up.contains("{\"$_session_start\":") && up.contains("{\"$_session_end\":"));
	}
}
