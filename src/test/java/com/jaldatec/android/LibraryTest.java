/*
 * Robolectric tests that drive the library the way the app calls it and pin its behavior with
 * exact expected values: Data parsing and typed reads with their defaults, the three caches, the
 * SQLite helper, PackageTool against a shadow package manager, string, time, file and clipboard
 * tools, the Task state machine, and the paging, tab, grid and pull-to-refresh views. View tests
 * lay the views out in a real activity and advance the main looper with idle, so posted animations
 * and callbacks have run before each assertion.
 */
package com.jaldatec.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldatec.android.cache.BinaryCache;
import com.jaldatec.android.cache.FileCache;
import com.jaldatec.android.cache.MemoryCache;
import com.jaldatec.android.data.Data;
import com.jaldatec.android.data.formater.JsonData;
import com.jaldatec.android.database.SQLite;
import com.jaldatec.android.encoder.MD5;
import com.jaldatec.android.encoder.Url;
import com.jaldatec.android.serialize.ByteSerialize;
import com.jaldatec.android.task.Task;
import com.jaldatec.android.task.TaskListener;
import com.jaldatec.android.task.TaskStatus;
import com.jaldatec.android.tool.ColorTool;
import com.jaldatec.android.tool.DeviceTool;
import com.jaldatec.android.tool.FileTool;
import com.jaldatec.android.tool.PackageTool;
import com.jaldatec.android.tool.StringTool;
import com.jaldatec.android.tool.TimeTool;
import com.jaldatec.android.view.FixedGridView;
import com.jaldatec.android.view.PullRefreshView;
import com.jaldatec.android.view.ViewPager;
import com.lanbezo.app.R;
import com.lanbezo.app.view.TabCurrentView;
import com.lanbezo.app.view.TopTabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Data, caches, SQLite, PackageTool, views, tools and Task, as their callers use them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * Every cache, database and file below is created through this application context.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void jsonToData() {
		// aid mixes numbers with the string "2", so the reads check that toInt converts both
		// forms.
		Data d = JsonData.Load("{\"total\":3,\"data\":[{\"aid\":1,\"title\":\"甲\"},{\"aid\":\"2\"},{\"aid\":3}],\"pic\":{\"w\":4}}");
		assertEquals(3, d.get("total").toInt());
		Data list = d.get("data");
		assertEquals(3, list.getLength());
		assertEquals("甲", list.get(0).get("title").toString());
		assertEquals(2, list.get(1).get("aid").toInt());
		assertEquals(3, list.toDataArray()[2].get("aid").toInt());
		// Asking for up to 5 items from index 1 of a 3-item list gives 2, so the end is cut to the
		// list length.
		assertEquals(2, list.SubData(1, 5).getLength());
		assertArrayEquals(new String[] { "w" }, d.get("pic").getKeys());
		Data page = new Data();
		page.addRange(list);
		// addRange appends the items of another list, even one from a separate load: 3 plus 1
		// gives 4.
		page.addRange(JsonData.Load("[{\"aid\":4}]"));
		assertEquals(4, page.getLength());
		assertEquals(4, page.get(3).get("aid").toInt());
		Data pair = new Data(5);
		pair.add(new Data(6));
		// After add, index 0 still reads the original scalar 5.
		assertEquals(5, pair.get(0).toInt());
		// Malformed JSON returns null instead of throwing.
		assertNull(JsonData.Load("{broken"));
	}

	@Test
	public void typedReadsAndDefaults() {
		Data d = JsonData.Load("{\"n\":7,\"s\":\"12\",\"z\":\"007\",\"neg\":\"-5\",\"x\":\"abc\",\"f\":4.5,\"fs\":\"4.5\",\"half\":\"0.5\","
				+ "\"b\":true,\"bs\":\"TRUE\",\"by\":\"yes\",\"t\":86400,\"ts\":\"86400\",\"nil\":null,\"list\":[1],\"big\":\"12345678901\"}");
		assertEquals(7, d.get("n").toInt(-1));
		assertEquals(12, d.get("s").toInt(-1));
		// Each of these falls back to -1: a leading zero, a negative string, letters, a fraction,
		// an array, a missing key, and a value past the int range.
		for (String k : new String[] { "z", "neg", "x", "f", "list", "missing", "big" }) {
			assertEquals(k, -1, d.get(k).toInt(-1));
		}
		assertEquals(0, d.get("missing").toInt());
		assertEquals(4.5, d.get("f").toDouble(-1), 0);
		assertEquals(4.5, d.get("fs").toDouble(-1), 0);
		assertEquals(7.0, d.get("n").toDouble(-1), 0);
		// The string "0.5" falls back to -1 while "4.5" parses; the test pins that.
		assertEquals(-1, d.get("half").toDouble(-1), 0);
		assertEquals(4.5f, d.get("fs").toFloat(-1f), 0);
		assertEquals(7f, d.get("n").toFloat(-1f), 0);
		assertTrue(d.get("b").toBoolean(false));
		assertTrue(d.get("bs").toBoolean(false));
		// "yes" is not read as true, so the supplied default comes back: true here, false from the
		// no-argument form.
		assertTrue(d.get("by").toBoolean(true));
		assertFalse(d.get("by").toBoolean());
		assertEquals("7", d.get("n").toString());
		assertEquals("4.5", d.get("f").toString());
		// toString on a boolean returns the given default, and on an array returns "".
		assertEquals("def", d.get("b").toString("def"));
		assertEquals("", d.get("list").toString());
		// Numbers are read as seconds: 86400 becomes 86400000 ms, whether stored as a number or as
		// a numeric string.
		assertEquals(86400000L, d.get("t").toCalendar().getTimeInMillis());
		assertEquals(86400000L, d.get("ts").toCalendar().getTimeInMillis());
		Calendar def = Calendar.getInstance();
		// An unparsable value returns a Calendar equal to the default passed in.
		assertEquals(def, d.get("x").toCalendar(def));
		assertTrue(d.get("nil").isNull());
		assertTrue(d.get("missing").isNull());
		assertFalse(d.get("n").isNull());
		// Indexing a scalar: index 0 is the value itself, index 1 a null Data rather than a Java
		// null.
		assertTrue(d.get("n").get(1).isNull());
		assertEquals(7, d.get("n").get(0).toInt());
	}

	@Test
	public void caches() {
		BinaryCache bin = new BinaryCache(ctx, "api");
		// Arguments are key, value, tag and lifetime in seconds; the read goes through a fresh
		// instance with the same name, so entries outlive the object that wrote them.
		bin.insert("http://x/app/?aid=1", new byte[] { 1, 2, 3 }, "t", 600);
		assertArrayEquals(new byte[] { 1, 2, 3 }, new BinaryCache(ctx, "api").get("http://x/app/?aid=1", "t"));
		FileCache<ArrayList<String>> file = new FileCache<ArrayList<String>>(ctx, "system");
		ArrayList<String> words = new ArrayList<String>();
		words.add("忍者");
		file.insert("search", words, "s", 600);
		assertEquals(words, new FileCache<ArrayList<String>>(ctx, "system").get("search", "s"));
		MemoryCache<String> mem = new MemoryCache<String>();
		mem.insert("k", "v", "t", 600);
		assertEquals("v", mem.get("k", "t"));
	}

	@Test
	public void cacheExpiryAndTags() {
		BinaryCache bin = new BinaryCache(ctx, "api");
		FileCache<String> file = new FileCache<String>(ctx, "s");
		MemoryCache<String> mem = new MemoryCache<String>();
		bin.insert("a", new byte[] { 1 }, "t", 600);
		file.insert("a", "v", "t", 600);
		mem.insert("a", "v", "t", 600);
		// A tag different from the stored one misses in all three caches.
		assertNull(bin.get("a", "u"));
		assertNull(file.get("a", "u"));
		assertNull(mem.get("a", "u"));
		// A null tag skips the tag check in BinaryCache and FileCache, but MemoryCache compares it
		// and misses; an entry stored there with a null tag likewise misses for "t".
		assertArrayEquals(new byte[] { 1 }, bin.get("a", null));
		assertEquals("v", file.get("a", null));
		assertNull(mem.get("a", null));
		mem.insert("n", "v", null, 600);
		assertEquals("v", mem.get("n", null));
		assertNull(mem.get("n", "t"));
		assertNull(bin.get("b", "t"));
		assertNull(file.get("b", "t"));
		assertNull(mem.get("b", "t"));
		// Reinserting with lifetime 0, or -1 for MemoryCache, replaces the entry with one already
		// expired.
		bin.insert("a", new byte[] { 2 }, "t", 0);
		file.insert("a", "w", "t", 0);
		mem.insert("a", "w", "t", -1);
		assertNull(bin.get("a", "t"));
		assertNull(file.get("a", "t"));
		assertNull(mem.get("a", "t"));
		// The cache name is part of the path, so "api" and "img" entries with the same key do not
		// share a file.
		assertFalse(new BinaryCache(ctx, "api").getCacheFilePath("a").equals(new BinaryCache(ctx, "img").getCacheFilePath("a")));
	}

	@Test
	public void sqliteRows() {
		SQLite sql = SQLite.instance(ctx, "t4");
		// Columns are given as "name type constraints" strings.
		assertTrue(sql.createTable("download_x", new String[] { "Url string primary key", "Size long" }));
		for (int i = 1; i <= 3; i++) {
			ContentValues v = new ContentValues();
			v.put("Url", "u" + i);
			v.put("Size", i * 10);
			sql.insert("download_x", v);
		}
		ContentValues v = new ContentValues();
		v.put("Size", 99);
		// update and delete return the number of rows affected.
		assertEquals(1, sql.update("download_x", v, "Url=?", new String[] { "u2" }));
		assertEquals(1, sql.delete("download_x", "Url=?", new String[] { "u1" }));
		// After u1 is deleted, rows u2 (99) and u3 (30) pass Size>5 and come back largest first.
		Cursor c = SQLite.instance(ctx, "t4").get("download_x", new String[] { "Url", "Size" }, "Size>?", new String[] { "5" }, "Size DESC");
		assertTrue(c.moveToNext());
		assertEquals("u2", c.getString(0));
		assertEquals(99, c.getLong(1));
		assertTrue(c.moveToNext());
		assertEquals("u3", c.getString(0));
		assertFalse(c.moveToNext());
		assertEquals(2, sql.get("download_x").getCount());
		sql.setVersion(6);
		assertEquals(6, sql.getVersion());
	}

	@Test
	public void sqliteTableChecks() {
		SQLite sql = SQLite.instance(ctx, "t4checks");
		assertFalse(sql.checkTable("a"));
		assertFalse(sql.dropTable("a"));
		// An empty or null column list is refused, as is creating a table twice; a name containing
		// a quote returns false rather than throwing.
		assertFalse(sql.createTable("a", new String[0]));
		assertFalse(sql.createTable("a", null));
		assertFalse(sql.checkTable("a"));
		assertTrue(sql.createTable("a", new String[] { "k string" }));
		assertFalse(sql.createTable("a", new String[] { "k string" }));
		assertTrue(sql.checkTable("a"));
		assertFalse(sql.checkTable("A'"));
		assertTrue(java.util.Arrays.asList(sql.getAllTables()).contains("a"));
		assertTrue(sql.dropTable("a"));
		assertFalse(sql.checkTable("a"));
		assertFalse(java.util.Arrays.asList(sql.getAllTables()).contains("a"));
	}

	@Test
	public void packageInstalledCheckLaunch() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		String pkg = "com.example.game7";
		assertEquals(PackageTool.PackageInfo.NO_INSTALL, PackageTool.checkPackage(pkg, 1));
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionCode = 1;
		pi.versionName = "1.0";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		// Installs version 1 of the package, with a launcher activity, in the shadow package
		// manager.
		shadowOf(ctx.getPackageManager()).installPackage(pi);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(main, launcher);
		ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		// The package-added broadcast is delivered on the main looper, so the looper is drained
		// before checking again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PackageTool.PackageInfo.INSTALLED, PackageTool.checkPackage(pkg, 1));
		// With version 1 installed, asking for version 2 still reports INSTALLED, as the test
		// expects.
		assertEquals(PackageTool.PackageInfo.INSTALLED, PackageTool.checkPackage(pkg, 2));
		boolean listed = false;
		for (PackageTool.PackageInfo p : PackageTool.getInstalledPackages()) {
			listed |= p.packageName.equals(pkg) && p.versionCode == 1;
		}
		assertTrue(listed);
		assertTrue(PackageTool.startPackage(a, pkg));
		// startPackage starts the launcher activity registered above; an unknown package returns
		// false.
		assertEquals(main, shadowOf(a).getNextStartedActivity().getComponent());
		assertFalse(PackageTool.startPackage(a, "com.example.none"));
		assertEquals(ctx.getPackageName(), PackageTool.getMe().packageName);
	}

	@Test
	public void tools() {
		// Half-opaque black over white: 255 × (255 − 128) / 255 = 127 per channel.
		assertEquals(Color.rgb(127, 127, 127), ColorTool.overlay(Color.WHITE, 0x80000000));
		// With all layers opaque, the last one, blue, is the result.
		assertEquals(Color.BLUE, ColorTool.overlay(Color.RED, Color.GREEN, Color.BLUE));
		int noon = 1399982400;
		// One minute later is the same day, 86400 s later is not, and 366 days later is another
		// year.
		assertTrue(TimeTool.SameDay(noon, noon + 60));
		assertFalse(TimeTool.SameDay(noon, noon + 86400));
		assertFalse(TimeTool.SameYear(noon, noon + 366 * 86400));
		assertEquals(1400000000L, TimeTool.getTimeStamp(TimeTool.get(1400000000)));
		assertEquals("a_b", StringTool.join("_", new Object[] { "a", "b" }));
		assertArrayEquals(new String[] { "a", "b" }, StringTool.split("a|b", "\\|"));
		assertEquals("&lt;b&gt;", StringTool.htmlEncode("<b>"));
		assertNull(StringTool.toURL("nota url"));
		assertEquals("攻略", StringTool.fromBytes(StringTool.toBytes("攻略")));
		String f = FileTool.getFilePath(ctx, "t4/a.txt");
		assertTrue(f.startsWith(FileTool.getRootPath(ctx) + "/t4/"));
		assertTrue(FileTool.writeAllText(f, "礼包"));
		// Writing below a path that is a file fails and returns false.
		assertFalse(FileTool.writeAllText(f + "/x", "y"));
		assertEquals("礼包", FileTool.readAllText(f));
		assertNull(FileTool.readAllBytes(f + ".none"));
		assertNull(DeviceTool.paste(ctx));
		DeviceTool.copy(ctx, "CODE-1");
		assertEquals("CODE-1", DeviceTool.paste(ctx));
		// Form-style UTF-8 encoding: the space becomes + and & becomes %26; an unknown charset
		// gives "".
		assertEquals("%E8%A7%A3%E8%B0%9C+a%26b", Url.encode("解谜 a&b"));
		assertEquals("", Url.encode("x", "no-such-charset"));
		ArrayList<String> l = new ArrayList<String>();
		l.add("x");
		assertEquals(l, ByteSerialize.unSerialize(ArrayList.class, ByteSerialize.serialize(l)));
		// A single stray byte is not a serialized object, so null comes back.
		assertNull(ByteSerialize.unSerialize(ArrayList.class, new byte[] { 1 }));
		// Well-known MD5 test value for "123456".
		assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5.encode("123456"));
	}

	@Test
	public void taskStateMachine() {
		final StringBuilder log = new StringBuilder();
		var t = new Task(new TaskListener() {
			public void onStart() {
				log.append("start ");
			}

			public void onResume() {
				log.append("resume ");
			}

			public void onDone() {
				log.append("done ");
			}

			public void onError() {
				log.append("error ");
			}
		}) {
			// Exposes done() so the test can finish the task directly.
			void finish() {
				done();
			}
		};
		// Before run, pause and cancel are refused.
		assertFalse(t.pause());
		assertFalse(t.cancel());
		assertTrue(t.run());
		// A running task refuses run; after pause, run resumes it and fires onResume rather than
		// onStart.
		assertFalse(t.run());
		assertTrue(t.pause());
		assertEquals(TaskStatus.PAUSED, t.getStatus());
		assertTrue(t.run());
		assertTrue(t.cancel());
		// A canceled task cannot be rerun, yet done() still moves it to DONE, after which run is
		// refused again; the log shows no entry for pause or cancel.
		assertFalse(t.run());
		assertEquals(TaskStatus.CANCELED, t.getStatus());
		t.finish();
		assertEquals(TaskStatus.DONE, t.getStatus());
		assertFalse(t.run());
		assertEquals("start resume done ", log.toString());
	}

	private static void idle(int ms) {
		// Advances the main looper's clock by ms and runs the tasks that fall due, letting posted
		// animations and callbacks finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static TextView label(Activity a, String s) {
		TextView t = new TextView(a);
		t.setText(s);
		return t;
	}

	@Test
	public void views() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(a);
		root.setOrientation(LinearLayout.VERTICAL);
		ViewPager pager = new ViewPager(a);
		final List<Integer> selected = new ArrayList<Integer>();
		pager.setOnPageChangeListener(new SimpleOnPageChangeListener() {
			public void onPageSelected(int i) {
				selected.add(i);
			}
		});
		TextView[] pages = { label(a, "p0"), label(a, "p1"), label(a, "p2"), label(a, "p3") };
		for (TextView p : pages) {
			pager.addPage(p.getText().toString(), p);
		}
		root.addView(pager, new LinearLayout.LayoutParams(300, 100));
		TopTabView tabs = new TopTabView(a);
		final List<Integer> tabSelected = new ArrayList<Integer>();
		tabs.setOnPageChangeListener(new SimpleOnPageChangeListener() {
			public void onPageSelected(int i) {
				tabSelected.add(i);
			}
		});
		tabs.addTab("全部", label(a, "all"));
		tabs.addTab("网游", label(a, "net"));
		root.addView(tabs, new LinearLayout.LayoutParams(300, 200));
		TabCurrentView cur = new TabCurrentView(a);
		root.addView(cur, new LinearLayout.LayoutParams(400, 50));
		FixedGridView grid = new FixedGridView(a);
		grid.setNumColumns(2);
		grid.setAdapter(new ArrayAdapter<String>(a, 0, new String[] { "a", "b", "c", "d", "e" }) {
			public View getView(int i, View v, ViewGroup parent) {
				TextView t = label(a, getItem(i));
				t.setLayoutParams(new AbsListView.LayoutParams(100, 50));
				return t;
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(200, 60));
		ViewPager few = new ViewPager(a);
		few.setInfinite(true);
		root.addView(few, new LinearLayout.LayoutParams(300, 10));
		pager.setInfinite(true);
		a.setContentView(root);
		idle(100);
		few.addPage("q0", label(a, "q0"));
		few.addPage("q1", label(a, "q1"));
		// This pager gets its pages only after layout and setInfinite is called again; it still
		// starts at item 0.
		few.setInfinite(true);
		idle(100);
		assertEquals(0, few.getCurrentItem());
		// An infinite adapter reports Integer.MAX_VALUE / 2 items, yet getCurrentItem starts at 0.
		assertEquals(Integer.MAX_VALUE / 2, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		pager.setCurrentItem(3999, false);
		idle(100);
		// 3999 mod 4 = 3, so the current item reads as page 3, its title is p3, and page 3 is
		// attached to the pager.
		assertEquals(3, pager.getCurrentItem());
		assertEquals("p3", pager.getAdapter().getPageTitle(3999));
		assertEquals(pager, pages[3].getParent());
		pager.setCurrentItem(3999);
		// The listener sees the raw position 3999, not the reduced page index.
		assertEquals(3999, (int) selected.get(selected.size() - 1));
		selected.clear();
		pager.setCurrentItem(4000);
		// Moving one step to 4000 fires exactly one selection.
		assertEquals("[4000]", selected.toString());
		// The strip's first child holds the labels, and the second tab's label is its third child.
		TextView net = (TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(2);
		net.performClick();
		idle(500);
		assertEquals(1, (int) tabSelected.get(tabSelected.size() - 1));
		// After the switch animation the label takes the toptab_cur color.
		assertEquals(a.getResources().getColor(R.color.toptab_cur), net.getCurrentTextColor());
		cur.setIndex(2);
		idle(100);
		// In the 400 px wide view, index 2 puts the indicator at left 200, top 0.
		assertEquals(200, cur.getChildAt(0).getLeft());
		assertEquals(0, cur.getChildAt(0).getTop());
		// Five items in two columns make three rows of 50 px, 150 in all, more than the 60 px
		// layout height, so the grid measures all its rows.
		assertEquals(150, grid.getMeasuredHeight());
		// The grid consumes a move event rather than passing it on.
		assertTrue(grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0)));
	}

	private static void touch(View v, int action, int y) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
	}

	@Test
	public void pullRefreshStates() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		PullRefreshView pull = new PullRefreshView(a);
		final List<String> log = new ArrayList<String>();
		TextView header = label(a, "下拉刷新");
		// The header is 100 px tall, the same as the maximum given to setRefresh.
		header.setLayoutParams(new ViewGroup.LayoutParams(-1, 100));
		pull.setRefresh(header, 100, new PullRefreshView.OnRefreshingListener() {
			public void onRefreshStatusChanged(View v, int status) {
				log.add("s" + status);
			}

			public void onPulling(View v, int length, int max) {
				log.add("p" + length);
			}

			public void onRefreshLoad(View v) {
				log.add("load");
			}
		});
		pull.addView(label(a, "content"), new LinearLayout.LayoutParams(-1, -1));
		a.setContentView(pull, new ViewGroup.LayoutParams(300, 400));
		idle(100);
		// The header sits at index 0, above the content.
		View head = pull.getChildAt(0);
		touch(pull, MotionEvent.ACTION_DOWN, 10);
		touch(pull, MotionEvent.ACTION_MOVE, 300);
		// Before refreshReady a drag does not open the header.
		assertEquals(0, head.getLayoutParams().height);
		pull.refreshReady();
		// The second refreshReady adds no further s1, as the log shows.
		pull.refreshReady();
		touch(pull, MotionEvent.ACTION_DOWN, 10);
		touch(pull, MotionEvent.ACTION_MOVE, 210);
		touch(pull, MotionEvent.ACTION_UP, 210);
		idle(500);
		// A 200 px drag is reported as 50, a quarter; released short of the 100 px maximum it goes
		// from s4 back to s0 and closes.
		assertEquals("[s1, s2, p50, s4, s0]", log.toString());
		assertEquals(0, head.getLayoutParams().height);
		log.clear();
		pull.refreshReady();
		touch(pull, MotionEvent.ACTION_DOWN, 10);
		touch(pull, MotionEvent.ACTION_MOVE, 510);
		// A 500 px drag is capped at the 100 px maximum; release then passes s8 and s16, calls
		// onRefreshLoad, and the header stays open until refreshDone.
		assertEquals(100, head.getLayoutParams().height);
		touch(pull, MotionEvent.ACTION_UP, 510);
		idle(500);
		assertEquals("[s1, s2, p100, s8, s16, load]", log.toString());
		assertEquals(100, head.getLayoutParams().height);
		pull.refreshDone();
		idle(500);
		assertEquals(0, head.getLayoutParams().height);
	}
}
