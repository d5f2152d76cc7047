package com.lanbezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.TabHost;

import com.lanbezo.app.view.LoaddingView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/** Shared steps of the app's tests: the stub server, the start from the manifest, waiting and reading the screen. */
public abstract class Harness {
	protected static StubServer stub;

	/** Empty shadows (named in robolectric.properties) so the framework's own TabHost runs instead of Robolectric's stand-in. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Before
	public void startStub() {
		stub = StubServer.start();
		stub.reset();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	/** Starts the launcher activity that the manifest's MAIN/LAUNCHER filter names. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(app, found.get(0).activityInfo.name);
		return start(main);
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Starts the activity that the given one asked for, as the system would. */
	public static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", next != null);
		return start(next);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the device's clock. */
	public static void pass(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	public static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
	}

	/** The text of every shown TextView under root, one per line. */
	public static String text(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** Waits until the LoaddingView with this id has loaded; its content view. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T loaded(Activity a, int root) {
		final LoaddingView lv = (LoaddingView) a.findViewById(root);
		waitFor("loaded", () -> lv.getStatus() == LoaddingView.STATUS_DONE);
		return (T) lv.getContentView();
	}

	/** Taps a 下载 button; it must read 下载 → % → 安装中 until the install intent starts, which is returned. */
	public static Intent download(TextView btn) {
		assertEquals("下载", btn.getText().toString());
		final List<String> shown = new ArrayList<String>();
		btn.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void onTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		// A phone's process has one Application; Robolectric makes one a test, so the installer's static context is pointed at this one.
		ReflectionHelpers.setStaticField(APKInstaller.class, "ctx", RuntimeEnvironment.getApplication());
		btn.performClick();
		final Intent[] install = new Intent[1];
		waitFor("the install intent", () -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		String seq = String.join(",", shown).replaceAll("([^,]+)(,\\1)+", "$1");
		assertTrue(seq, seq.matches("(下载中,)?(\\d{1,3}%,)*安装中"));
		return install[0];
	}

	/** How many requests the stub server received whose URL contains part. */
	public static int count(String part) {
		return (int) stub.requests().stream().filter(u -> u.contains(part)).count();
	}

	public static String screen(Activity a) {
		return text(a.getWindow().getDecorView());
	}

	/** The shown view under root whose text is exactly this. */
	public static View find(View root, String label) {
		if (root.isShown() && root instanceof TextView && label.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup && root.isShown()) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View f = find(((ViewGroup) root).getChildAt(i), label);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
