/*
 * Starts the app against the stub server and checks the four tabs of Main. On 精选 it checks the
 * banner taps and swipes, paging with a failed request retried, and the header shortcut intents.
 * It also checks the 解谜 strip page and the 分类 and 排行 tabs. Every test begins with home(), which
 * stores the launched activity in main for the intent and tab helpers. Tab pages stay in
 * STATUS_READY until first shown. asked() counts exact request URLs, so each test can check that a
 * page loads only once across tab switches.
 */
package com.lanbezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jaldatec.android.data.formater.JsonData;
import com.lanbezo.app.activity.App;
import com.lanbezo.app.activity.AppList;
import com.lanbezo.app.activity.ArchiveList;
import com.lanbezo.app.activity.CardList;
import com.lanbezo.app.activity.Main;
import com.lanbezo.app.activity.SunflowerList;
import com.lanbezo.app.activity.Web;
import com.lanbezo.app.view.LoaddingView;
import com.lanbezo.app.view.SortListItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Start, 精选 (banners, paging), header shortcuts, sort tab, rank tab. */
@RunWith(RobolectricTestRunner.class)
public class MainHomeTest extends Harness {
	/**
	 * This holds the activity set by home(). opened() and tab() read it, so home() must run first
	 * in every test.
	 */
	private Activity main;

	/**
	 * Returns the 精选 LoaddingView only after its status is STATUS_DONE.
	 */
	private LoaddingView home() throws Exception {
		main = launch();
		LoaddingView elite = (LoaddingView) main.findViewById(R.id.activity_main_home_elite);
		waitFor("精选", () -> elite.getStatus() == LoaddingView.STATUS_DONE);
		return elite;
	}

	/**
	 * The gesture spans steps moves of 20 ms each, ending at (x+dx, y+dy). With steps 0 and a zero
	 * offset, only a down and an up 20 ms apart at the same point are sent, which is a tap. One
	 * second of clock then passes.
	 */
	private static void drag(View v, float x, float y, float dx, float dy, int steps) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= steps; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 20 + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		pass(Duration.ofSeconds(1));
	}

	/** The next activity main asked for: its class and title; its url unless null. */
	private Intent opened(Class<?> c, String title, String url) {
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		assertEquals(title, i.getStringExtra("title"));
		if (url != null) {
			assertEquals(url, i.getStringExtra("url"));
		}
		return i;
	}

	/**
	 * The params extra is a DataLoader.Params. A missing extra makes get throw a
	 * NullPointerException.
	 */
	private static String param(Intent i, String key) {
		return ((DataLoader.Params) i.getSerializableExtra("params")).get(key);
	}

	private void tab(int index) {
		((TabHost) main.findViewById(R.id.activity_main_tab)).getTabWidget().getChildTabViewAt(index).performClick();
		idle();
	}

	/**
	 * Only exact matches are counted, so a URL with extra parameters is not counted under a
	 * shorter one.
	 */
	private int asked(String url) {
		int n = 0;
		for (String r : stub.requests()) {
			n += r.equals(url) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void startsOnHomeAndChecksForUpdate() throws Exception {
		home();
		assertTrue(main instanceof Main);
		// The application must have stored its context in LanbezoApplication.context.
		assertEquals(RuntimeEnvironment.getApplication(), LanbezoApplication.context);
		assertEquals("home", ((TabHost) main.findViewById(R.id.activity_main_tab)).getCurrentTabTag());
		assertTrue(screen(main), screen(main).contains("精选\n解谜\n游戏礼包\n最新游戏\n充值比价\n攻略助手\n水果忍者王\n"));
		// Startup asks once for the app update check.
		assertEquals(1, asked("http://api.gamehub.example/my/?type=app"));
	}

	@Test
	public void eliteBannersAndPaging() throws Exception {
		ListView list = (ListView) home().getContentView();
		View focus = main.findViewById(R.id.activity_main_home_header_focus);
		assertTrue(focus.isShown());
		// A tap at x=100 on the banner opens the first topic, titled 暑期解谜大作战.
		drag(focus, 100, 80, 0, 0, 0);
		opened(Web.class, "暑期解谜大作战", "http://www.appstore.example/topic/1.html");
		// The swipe goes 250 px left in ten steps. It must start nothing, and it moves the banner,
		// so the next tap at the same spot opens topic 2.
		drag(focus, 300, 80, -250, 0, 10);
		assertNull("a swipe is no tap", shadowOf(main).getNextStartedActivity());
		drag(focus, 100, 80, 0, 0, 0);
		opened(Web.class, "新游首发：星际远征", "http://www.appstore.example/topic/2.html");

		// The list holds one header view, ten rows of page 1 and the footer.
		assertEquals(1 + 10 + 1, list.getCount());
		// page 2 first fails (nothing listens on port 1); the next scroll asks for it again
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			// Each drag moves the finger 2400 px up in 40 steps, from 10 px above the list's
			// bottom edge.
			drag(list, 100, list.getHeight() - 10, 0, -2400, 40);
			// This waits until no thread whose name starts with HttpClick is alive, meaning the
			// failed request has ended, before the proxy port is restored.
			waitFor("the failed request", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("HttpClick")));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		drag(list, 100, list.getHeight() - 10, 0, -2400, 40);
		// Page 2 adds six rows and the footer goes away: 1 header + 16 rows gives 17. The exact
		// URL must have been asked once, so the retry was the only successful request.
		waitFor("page 2", () -> list.getCount() == 1 + 16);
		assertEquals(1, asked("http://interface.gamehub.example/hub/app/?e=1&PageNo=2"));
		assertEquals(0, list.getFooterViewsCount());
		drag(list, 100, list.getHeight() - 10, 0, -2400, 40);
		// The 300 ms of real time and the idle give any page 3 request a chance to appear before
		// the check.
		Thread.sleep(300);
		idle();
		assertFalse("all 16 shown, no third page", stub.requests().toString().contains("PageNo=3"));
		assertEquals(1 + 16, list.getCount());
	}

	@Test
	public void headerShortcuts() throws Exception {
		LoaddingView elite = home();
		// The gift and new game shortcuts pass no params. The price and helper shortcuts pass
		// t=108 and t=s.
		find(elite, "游戏礼包").performClick();
		assertNull(opened(CardList.class, "游戏礼包", "http://interface.gamehub.example/hub/ka/").getSerializableExtra("params"));
		find(elite, "最新游戏").performClick();
		assertNull(opened(AppList.class, "最新游戏", "http://interface.gamehub.example/hub/app/").getSerializableExtra("params"));
		find(elite, "充值比价").performClick();
		assertEquals("108", param(opened(ArchiveList.class, "充值比价", "http://interface.gamehub.example/hub/archive/"), "t"));
		find(elite, "攻略助手").performClick();
		assertEquals("s", param(opened(SunflowerList.class, "攻略助手", "http://interface.gamehub.example/hub/app/"), "t"));

		LoaddingView puzzle = (LoaddingView) main.findViewById(R.id.activity_main_home_puzzle);
		// The 解谜 strip page must not load until it is shown.
		assertEquals("not loaded before shown", LoaddingView.STATUS_READY, puzzle.getStatus());
		View strip = main.findViewById(R.id.activity_main_home_tabview);
		find(strip, "解谜").performClick();
		waitFor("解谜", () -> puzzle.getStatus() == LoaddingView.STATUS_DONE);
		assertTrue(text(puzzle), text(puzzle).contains("光影谜踪"));
		find(puzzle, "热门解谜").performClick();
		// The puzzle page's buttons add s or rsort=解谜 to their lists' params.
		Intent b5 = opened(AppList.class, "热门解密游戏", "http://interface.gamehub.example/hub/app/");
		assertEquals("1", param(b5, "e"));
		assertEquals("解谜", param(b5, "s"));
		find(puzzle, "解谜攻略").performClick();
		Intent b6 = opened(ArchiveList.class, "解密攻略大全", "http://interface.gamehub.example/hub/archive/");
		assertEquals("guide", param(b6, "t"));
		assertEquals("解谜", param(b6, "rsort"));

		// Going back to 精选 and then to 解谜 again must not reload the page. The encoded s=解谜 URL is
		// asked once.
		find(strip, "精选").performClick();
		find(strip, "解谜").performClick();
		pass(Duration.ofSeconds(1));
		assertEquals("loaded once", 1, asked("http://interface.gamehub.example/hub/app/?s=%E8%A7%A3%E8%B0%9C"));
	}

	@Test
	public void sortTab() throws Exception {
		home();
		LoaddingView sort = (LoaddingView) main.findViewById(R.id.activity_main_sort_root);
		assertEquals("not loaded before shown", LoaddingView.STATUS_READY, sort.getStatus());
		tab(1);
		waitFor("分类", () -> sort.getStatus() == LoaddingView.STATUS_DONE);
		// The 分类 list has four categories. Each shows its title, 更多, then its apps.
		assertEquals(4, ((ListView) sort.getContentView()).getAdapter().getCount());
		assertTrue(text(sort), text(sort).startsWith("解谜游戏\n更多\n密室逃脱:遗迹\n机关谜城\n时空之门\n光影谜踪\n动作游戏\n"));
		tab(0);
		tab(1);
		assertEquals("loaded once", 1, asked("http://interface.gamehub.example/hub/app/?t=c"));

		((View) find(sort, "解谜游戏").getParent()).performClick();
		assertEquals("解谜", param(opened(AppList.class, "解谜游戏", null), "s"));
		((View) find(sort, "机关谜城").getParent()).performClick();
		assertEquals(9, opened(App.class, null, null).getIntExtra("aid", 0));
		// a row reused for a category with one app shows that app alone
		SortListItemView row = (SortListItemView) ((ListView) sort.getContentView()).getChildAt(0);
		// Rebinding with a single-app list must remove the apps left over from the earlier
		// binding.
		row.setData(JsonData.Load("{\"title\":\"解谜\",\"list\":[{\"aid\":9,\"title\":\"机关谜城\",\"thumbpic\":\"http://img.appstore.example/icon/g9_96x96.png\"}]}"));
		assertEquals("解谜游戏\n更多\n机关谜城\n", text(row));
	}

	@Test
	public void rankTab() throws Exception {
		home();
		// The three rank pages are 总榜, 网游 and 解谜, matched by index to the strip's tabs.
		int[] ids = { R.id.activity_main_rank_default, R.id.activity_main_rank_netgame, R.id.activity_main_rank_puzzle };
		LoaddingView[] pages = new LoaddingView[3];
		for (int i = 0; i < 3; i++) {
			pages[i] = (LoaddingView) main.findViewById(ids[i]);
			assertEquals(LoaddingView.STATUS_READY, pages[i].getStatus());
		}
		tab(2);
		waitFor("总榜", () -> pages[0].getStatus() == LoaddingView.STATUS_DONE);
		assertTrue(text(pages[0]), text(pages[0]).startsWith("1\n糖果消消乐\n休闲\n"));
		// The 下载 button on a rank row leads to an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, download((TextView) find(pages[0], "下载")).getAction());
		assertEquals(LoaddingView.STATUS_READY, pages[1].getStatus());
		View strip = main.findViewById(R.id.activity_main_rank_tabview);
		find(strip, "网游").performClick();
		waitFor("网游", () -> pages[1].getStatus() == LoaddingView.STATUS_DONE);
		assertTrue(text(pages[1]), text(pages[1]).startsWith("1\n龙之谷传说\n动作\n"));
		assertEquals(LoaddingView.STATUS_READY, pages[2].getStatus());
		find(strip, "解谜").performClick();
		waitFor("解谜", () -> pages[2].getStatus() == LoaddingView.STATUS_DONE);
		assertTrue(text(pages[2]), text(pages[2]).startsWith("1\n密室逃脱:遗迹\n解谜\n"));
		// Switching strip tabs and main tabs after all three pages have loaded must not ask again.
		// Each of the three URLs is asked once.
		find(strip, "网游").performClick();
		find(strip, "总榜").performClick();
		tab(0);
		tab(2);
		pass(Duration.ofSeconds(1));
		assertEquals(1, asked("http://interface.gamehub.example/hub/app/?t=r"));
		assertEquals(1, asked("http://interface.gamehub.example/hub/app/?t=r&tp=%E7%BD%91%E6%B8%B8"));
		assertEquals(1, asked("http://interface.gamehub.example/hub/app/?s=%E8%A7%A3%E8%B0%9C&t=r"));
	}
}
