/*
 * Logs in, opens app 1 and drives its button through download, install, launch and reporting, then
 * checks that an https download address works as well. download checks the button's text
 * progression and returns the install intent, whose archive is installed through the shadow
 * package manager. A PACKAGE_ADDED broadcast then turns the button to its launch state, and the
 * "my apps" list shows the app.
 */
package com.lanbezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldatec.android.data.Data;
import com.lanbezo.app.activity.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Download and install through the app's button. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends Harness {
	@Test
	public void downloadInstallLaunchAndReport() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Activity main = ListsTest.home();
		ListsTest.login(main);

		App.launch(main, 1);
		Activity page = follow(main);
		loaded(page, R.id.activity_main_app_root);
		final TextView btn = (TextView) page.findViewById(R.id.activity_app_download);
		Intent install = download(btn);
		String apk = "http://dl.appstore.example/apk/com.example.game1-1.apk";
		// One size probe and five range requests reach the APK URL; their bytes together must form
		// a readable archive, checked by parsing its package name.
		assertEquals("a size probe and five ranges", 6, count(apk));
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		PackageInfo pi = app.getPackageManager().getPackageArchiveInfo(install.getData().getPath(), PackageManager.GET_ACTIVITIES);
		assertEquals("the ranges make the whole APK", "com.example.game1", pi.packageName);

		shadowOf(app.getPackageManager()).installPackage(pi);
		// Registering a launcher activity for the package lets the launch tap resolve to
		// com.example.game1.Main.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = pi.activities[0];
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game1")));
		idle();
		assertEquals("启动", btn.getText().toString());
		ListsTest.tap(btn);
		assertEquals("com.example.game1.Main", shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		// Two report requests, one for the download and one for the install.
		waitFor("download and install reported", () -> count("/my/?param=") == 2);
		ListsTest.tap(main.findViewById(R.id.activity_main_my_btn_app));
		Activity mine = follow(main);
		ListView l = loaded(mine, R.id.activity_main_applist_root);
		String first = text(l.getChildAt(0));
		assertTrue(first, first.startsWith(((TextView) page.findViewById(R.id.activity_app_title)).getText() + "\n") && first.endsWith("\n启动\n"));

		// an https link downloads as a plain one does
		App.launch(main, 2);
		Activity page2 = follow(main);
		loaded(page2, R.id.activity_main_app_root);
		TextView btn2 = (TextView) page2.findViewById(R.id.activity_app_download);
		((Data) btn2.getTag()).get("download").get("url").set("https://a.talrezo.com/apk/com.example.game2-1.apk");
		assertEquals("com.example.game2", app.getPackageManager().getPackageArchiveInfo(download(btn2).getData().getPath(), 0).packageName);
	}
}
