/*
 * Runs the update flow end to end. The stub answers the /my/?type=app check with versionCode 2 and
 * an APK URL, so the app shows the update dialog, and tapping its OK button must download that APK
 * and start an install intent pointing at it. After the installed versionCode is raised to 2, a
 * second launch checks again and must show no new dialog.
 */
package com.lanbezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A newer versionCode offers the update; 升级 downloads and installs the new APK. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends Harness {
	@Test
	public void updateDownloadsTheNewApk() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		launch();
		waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("发现新大陆\n发现新版本，需要升级。\n升级\n", text(d.getWindow().getDecorView()));
		ListsTest.tap(d.findViewById(R.id.dialog_alert_ok));
		// A one-element array, because the lambda can capture only effectively final locals, so it
		// needs a container to hand the started intent back out.
		final Intent[] install = new Intent[1];
		waitFor("the install intent", () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertTrue(stub.requests().contains("http://dl.appstore.example/apk/com.lanbezo.app-2.apk"));
		PackageInfo pi = app.getPackageManager().getPackageArchiveInfo(install[0].getData().getPath(), 0);
		assertEquals(app.getPackageName(), pi.packageName);
		assertEquals(2, pi.versionCode);

		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pi.packageName).versionCode = pi.versionCode;
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pi.packageName)));
		launch();
		waitFor("the second update check", () -> count("/my/?type=app") == 2);
		// Keeps calling idle for about a second, so that a dialog arriving late after the second
		// check would still be caught by assertSame.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
		}
		assertSame("up to date: no dialog", d, ShadowDialog.getLatestDialog());
	}
}
