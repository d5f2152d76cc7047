// Data set and answers of the stub server standing in for the app's servers; every answer is
// computed from this data and the request.
package stub;

import com.lanbezo.sdk.framework.UcClient;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Builds every table in load() from the constants above, so a reload resets each test's changes.
 * answer() picks a handler by the last path segment, finds the user from the uc_token cookie and
 * returns the handler's maps and lists as JSON. Each entry point is synchronized, so the server's
 * threads share one state.
 */
class StubData {
	static class Reply {
		int code = 200;
		String type = "application/json; charset=utf-8", range;
		byte[] body;
	}

	static class User {
		int uid, exp, point, coin, cash, level;
		String name, pass;
		List<Integer> apps = new ArrayList<Integer>();
		Map<Integer, Integer> installs = new HashMap<Integer, Integer>();
		List<Map<String, Object>> log = new ArrayList<Map<String, Object>>();
	}

	private static final int PAGE = 10, BROKEN = 24;
	private static final String IMG = "http://img.appstore.example/", DL = "http://dl.appstore.example/apk/", TOKEN = "uc_token";
	// title, category, type, elite rating (8 and up: featured), clicks, flag
	private static final String[] APPS = { "密室逃脱:遗迹,解谜,单机,9,52310,c", "星际远征,策略,网游,8,88120", "像素勇者,动作,单机,7,23450",
			"糖果消消乐,休闲,单机,8,99870,c", "三国霸业,策略,网游,9,76540", "迷宫之心,解谜,单机,8,18760", "暗影刺客,动作,网游,9,65430,c",
			"钓鱼达人,休闲,网游,6,34210", "机关谜城,解谜,单机,10,41230", "王者征途,策略,网游,8,59870", "极速狂飙,动作,单机,7,47650",
			"开心农场,休闲,网游,8,81230,c", "数独大师,解谜,单机,6,12340", "龙之谷传说,动作,网游,9,93450", "塔防前线,策略,单机,8,28760",
			"跳跳球,休闲,单机,5,15670", "时空之门,解谜,网游,9,37890,c", "神域战记,动作,网游,8,71230", "帝国文明,策略,网游,7,45670",
			"萌宠乐园,休闲,网游,8,56780", "光影谜踪,解谜,单机,8,26540", "荒野求生,动作,单机,6,31290", "海岛大亨,策略,单机,7,19870",
			"水果忍者王,休闲,单机,8,38760" };
	private static final String[] SORTS = { "解谜", "动作", "策略", "休闲" }, PHRASES = { "烧脑机关层层相扣", "爽快连招热血对决", "运筹帷幄决胜千里", "轻松上手随时来一局" };
	private static final List<Integer> SUNFLOWER = Arrays.asList(1, 2, 5, 7, 14, 17);
	private static final String[] GUIDES = { "新手入门攻略", "实战视频解说", "高分通关技巧" }, CARDS = { "新手礼包", "至尊礼包", "独家礼包", "预约礼包", "节日礼包", "公测礼包" };
	// card aid, app, pool size, start and end (days from now), on iOS
	private static final int[][] CARD = { { 501, 1, 10, -10, 30, 1 }, { 502, 2, 20, -5, 60, 1 }, { 503, 5, 6, -20, 20, 1 }, { 504, 7, 10, 3, 40, 0 },
			{ 505, 9, 5, -30, -1, 1 }, { 506, 12, 8, -2, 90, 0 } };
	// codes already given: uid, card aid (599: a card since deleted), index in the pool
	private static final int[][] GIVEN = { { 1002, 501, 0 }, { 1001, 501, 1 }, { 2001, 503, 0 }, { 2002, 503, 1 }, { 2003, 503, 2 }, { 2004, 503, 3 },
			{ 2005, 503, 4 }, { 2006, 503, 5 }, { 2001, 505, 0 }, { 1001, 599, 3 } };
	private static final String[][] BANNERS = { { "暑期解谜大作战", "1" }, { "新游首发：星际远征", "2" }, { "策略名作合集", "5" }, { "限时礼包免费领", "12" } };

	private final StubServer server;
	private List<Map<String, Object>> apps, cards, banners;
	private Map<Integer, Map<String, Object>> archives;
	private List<int[]> given;
	private Map<String, User> users, tokens;
	private int now, appVersion, nextUid;

	StubData(StubServer server) {
		this.server = server;
		load();
	}

	synchronized void load() {
		// Fixed at load time. Card start and end windows and log timestamps are measured from the
		// last load, not from the request.
		now = (int) (System.currentTimeMillis() / 1000);
		appVersion = 2;
		apps = new ArrayList<Map<String, Object>>();
		archives = new LinkedHashMap<Integer, Map<String, Object>>();
		for (int i = 0; i < APPS.length; i++) {
			String[] f = APPS[i].split(",");
			int aid = i + 1;
			String pkg = "com.example.game" + aid, desc = PHRASES[Arrays.asList(SORTS).indexOf(f[1])] + "，" + (f[2].equals("网游") ? "与好友实时联机" : "无需联网随时畅玩");
			apps.add(m("aid", aid, "mid", 17, "title", f[0], "thumbpic", IMG + "icon/g" + aid + "_96x96.png", "elite", num(f[3]), "click", num(f[4]),
					"flag", f.length > 5 ? f[5] : "", "description", desc, "sort", f[1], "type", f[2],
					"download", m("url", aid == BROKEN ? "http://dl.appstore.example/files/" + pkg + ".apk" : DL + pkg + "-1.apk", "package", pkg, "size", 5120 + aid * 7919 % 200000)));
			for (int k = 0; k < 3; k++) {
				archive(1000 + aid * 10 + k, k == 1 ? 102 : 1, 1, aid, f[0] + GUIDES[k], "《" + f[0] + "》" + GUIDES[k] + "，" + desc + "。", k == 1
						? "<p>本期视频带来《" + f[0] + "》的实战解说，约" + (3 + aid % 5) + "分钟。</p>"
						: "<h3>" + f[0] + GUIDES[k] + "</h3><p>《" + f[0] + "》是一款" + f[1] + "类" + f[2] + "游戏，" + desc + "。</p><ol><li>先完成新手教程领取奖励；</li><li>每天登录签到积累资源；</li><li>第" + (k + aid % 7 + 2) + "关前优先升级主力。</li></ol>");
			}
		}
		for (int aid : new int[] { 2, 5, 10, 14 }) {
			String t = title(aid);
			archive(800 + aid, 1, 108, aid, t + "充值比价", "《" + t + "》各渠道充值折扣对比。", "<table><tr><th>渠道</th><th>折扣</th></tr><tr><td>官方</td><td>10折</td></tr><tr><td>商店A</td><td>"
					+ (95 - aid % 4) / 10.0 + "折</td></tr><tr><td>商店B</td><td>" + (92 - aid % 3) / 10.0 + "折</td></tr></table>");
		}
		cards = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < CARD.length; i++) {
			int[] c = CARD[i];
			String t = title(c[1]) + CARDS[i], d = "《" + title(c[1]) + "》" + CARDS[i] + "：金币×" + (c[0] % 5 + 1) * 1000 + "、体力药水×5。";
			cards.add(m("aid", c[0], "title", t, "thumbpic", app(c[1]).get("thumbpic"), "count", c[2], "starttime", now + c[3] * 86400, "endtime", now + c[4] * 86400,
					"android", "是", "ios", c[5] == 1 ? "是" : "否", "description", d, "_app", c[1]));
			archive(c[0], 104, 104, c[1], t, d, "<p>" + d + "</p><p>使用方法：进入游戏后在设置-兑换码中输入卡密。</p>");
		}
		given = new ArrayList<int[]>();
		// Each row is cloned, so codes given during a test are added to this list only and a
		// reload restores the original set.
		for (int[] g : GIVEN) given.add(g.clone());
		banners = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < BANNERS.length; i++) {
			banners.add(m("title", BANNERS[i][0], "thumbpic", IMG + "focus/f" + (i + 1) + "_480x200.png", "redirecturl", "http://www.appstore.example/topic/" + (i + 1) + ".html",
					"_app", num(BANNERS[i][1])));
		}
		users = new HashMap<String, User>();
		tokens = new HashMap<String, User>();
		nextUid = 1003;
		user("demo", "123456", 1001, 1280, 360, 45, 0, 5, 20).apps.addAll(Arrays.asList(8, 3));
		user("tester", "abc123", 1002, 90, 30, 0, 0, 1, 4);
	}

	private void archive(int aid, int channel, int type, int app, String title, String desc, String html) {
		String m = "http://m.appstore.example/archive/" + aid + ".html";
		archives.put(aid, m("aid", aid, "mid", 1, "title", title, "channel", channel, "thumbpic", IMG + "arc/a" + aid + "_160x120.png", "description", desc,
				"click", 100 + aid * 37 % 900, "html", html, "arcurl_m", m, "url", channel == 102 ? "http://v.appstore.example/video/" + aid + ".mp4" : m, "_type", type, "_r", app));
	}

	private User user(String name, String pass, int uid, int exp, int point, int coin, int cash, int level, int logs) {
		User u = new User();
		u.name = name;
		u.pass = pass;
		u.uid = uid;
		u.exp = exp;
		u.point = point;
		u.coin = coin;
		u.cash = cash;
		u.level = level;
		users.put(name, u);
		String[] what = { "每日签到", "下载游戏奖励", "领取礼包消耗" };
		// remain starts at the user's points and drops by each row's delta, so the newest row
		// shows the current balance. With point 360, rows 0 to 3 show remain 360, 350, 330 and
		// 350.
		for (int i = 0, remain = point, d; i < logs; i++, remain -= d) {
			d = i % 3 == 2 ? -20 : i % 3 == 1 ? 20 : 10;
			u.log.add(m("dateline", now - i * 8 * 3600 - 600, "appname", i % 3 == 0 ? "游戏中心" : title(i % APPS.length + 1), "description", what[i % 3],
					"point", d, "param", m("remain", remain)));
		}
		return u;
	}

	synchronized int clicks(int aid) {
		Map<String, Object> a = app(aid) != null ? app(aid) : archives.get(aid);
		return a == null ? 0 : (Integer) a.get("click");
	}

	synchronized void setAppVersionCode(int v) {
		appVersion = v;
	}

	synchronized Reply answer(String method, String url, Map<String, String> h, byte[] body) throws Exception {
		Reply r = new Reply();
		int s = url.indexOf('/', url.indexOf("//") + 2), qs = url.indexOf('?');
		String path = s < 0 ? "/" : url.substring(s, qs < 0 ? url.length() : qs), last = path.replaceAll("/+$", "");
		last = last.substring(last.lastIndexOf('/') + 1);
		Map<String, String> q = form(qs < 0 ? "" : url.substring(qs + 1));
		// Fields in a form body overwrite query fields with the same name.
		if (method.equals("POST") && String.valueOf(h.get("content-type")).contains("form-urlencoded")) q.putAll(form(new String(body, "UTF-8")));
		User u = null;
		// A missing cookie header becomes the text "null", which holds no uc_token pair, so u
		// stays null.
		for (String c : String.valueOf(h.get("cookie")).split(";")) {
			String[] kv = c.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals(TOKEN)) u = tokens.get(URLDecoder.decode(kv[1], "UTF-8"));
		}
		Object o;
		Matcher mt;
		switch (last) {
		case "app": o = app(q); break;
		case "archive": o = archive(q); break;
		case "focus": o = m("data", banners); break;
		case "ka": o = page(cardRows(), q); break;
		case "card": o = card(q, u); break;
		case "my": o = my(q, u); break;
		case "count": o = count(q); break;
		case "search": o = search(p(q, "keyword")); break;
		case "login_interface.php": o = login(p(q, "username"), p(q, "password")); break;
		case "regist_interface.php": o = regist(q); break;
		case "me.php": o = u == null ? m("uid", 0) : m("uid", u.uid, "username", u.name, "leyou", m("exp", u.exp, "point", u.point, "coin", u.coin, "cash", u.cash, "level", u.level)); break;
		case "video": return html(r, "视频播放", "<video src=\"" + p(q, "video") + "\" controls width=\"100%\"></video>");
		case "getServerTime": return text(r, 200, String.valueOf(System.currentTimeMillis()));
		case "mobileTrackCompress":
			server.uploads.add(new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), "UTF-8"));
			return text(r, 200, "ok");
		case "upload_url_text.json":
			if (p(q, "access_token").isEmpty()) {
				r.code = 403;
				o = m("error", "invalid_access_token");
			} else {
				server.weibo.add(p(q, "status"));
				o = m("id", server.weibo.size(), "text", p(q, "status"));
			}
			break;
		case "avatar.php": return png(r, last + p(q, "uid"), p(q, "size").equals("small") ? 48 : p(q, "size").equals("middle") ? 80 : 120, 0);
		default:
			// The size is read from the name: g3_96x96.png gives a 96 by 96 image.
			if ((mt = Pattern.compile("_(\\d+)x(\\d+)\\.png$").matcher(last)).find()) return png(r, path, num(mt.group(1)), num(mt.group(2)));
			// The URL of app 24 lies under /files/, and known() also skips its package, so its
			// download falls through to 404.
			if ((mt = Pattern.compile("^/apk/([\\w.]+)-(\\d+)\\.apk$").matcher(path)).find() && known(mt.group(1))) {
				return file(r, server.apk(mt.group(1), num(mt.group(2))), h.get("range"));
			}
			if ((mt = Pattern.compile("^/(topic|archive)/(\\d+)\\.html$").matcher(path)).find()) {
				int n = num(mt.group(2));
				if (mt.group(1).equals("topic") && n >= 1 && n <= banners.size()) {
					Map<String, Object> b = banners.get(n - 1), a = app((Integer) b.get("_app"));
					return html(r, (String) b.get("title"), "<h2>" + b.get("title") + "</h2><p>本期推荐《" + a.get("title") + "》：" + a.get("description") + "。</p><p><a href=\""
							+ ((Map<?, ?>) a.get("download")).get("url") + "\">下载" + a.get("title") + "</a></p><p><a href=\"http://www.appstore.example/topic/"
							+ (n % banners.size() + 1) + ".html\">下一个专题</a></p>");
				}
				Map<String, Object> a = archives.get(n);
				if (mt.group(1).equals("archive") && a != null) return html(r, (String) a.get("title"), (String) a.get("html"));
			}
			return text(r, 404, "not found");
		}
		r.body = json(o, new StringBuilder()).toString().getBytes("UTF-8");
		return r;
	}

	private Object app(Map<String, String> q) {
		if (!p(q, "aid").isEmpty()) return m("data", detail(num(p(q, "aid"))));
		String t = p(q, "t");
		List<Object> l = new ArrayList<Object>();
		if (t.equals("c")) {
			for (String s : SORTS) l.add(m("title", s, "list", top(s, 4)));
			return page(l, q);
		}
		List<Map<String, Object>> a = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> x : apps) {
			if ((!p(q, "e").equals("1") || (Integer) x.get("elite") >= 8) && is(x, "sort", p(q, "s")) && is(x, "type", p(q, "tp"))
					&& (!t.equals("s") || SUNFLOWER.contains(x.get("aid")))) a.add(x);
		}
		if (t.equals("r")) {
			// Sorted by clicks, highest first. Each row is then copied and numbered from 1 in
			// "num", so the shared app maps stay unchanged.
			a.sort((x, y) -> (Integer) y.get("click") - (Integer) x.get("click"));
		} else {
			// Lists other than t=r come newest aid first.
			Collections.reverse(a);
		}
		for (Map<String, Object> x : a) {
			int aid = (Integer) x.get("aid");
			if (t.equals("r")) {
				Map<String, Object> y = new LinkedHashMap<String, Object>(x);
				y.put("num", l.size() + 1);
				l.add(y);
			} else if (t.equals("s")) {
				l.add(m("aid", aid, "title", x.get("title"), "box_mobi", m("url", IMG + "box/h" + aid + "_480x160.png"), "download", helper(aid), "guide", guides(aid)));
			} else {
				l.add(x);
			}
		}
		return page(l, q);
	}

	private List<Object> top(String sort, int n) {
		List<Map<String, Object>> a = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> x : apps) if (x.get("sort").equals(sort)) a.add(x);
		a.sort((x, y) -> (Integer) y.get("click") - (Integer) x.get("click"));
		return new ArrayList<Object>(a.subList(0, Math.min(n, a.size())));
	}

	private Map<String, Object> detail(int aid) {
		Map<String, Object> a = app(aid);
		if (a == null) return null;
		Map<String, Object> d = new LinkedHashMap<String, Object>(a);
		d.put("sunflower", SUNFLOWER.contains(aid) ? m("open", true, "icon", IMG + "icon/h" + aid + "_96x96.png", "download", helper(aid)) : m("open", false));
		List<Object> pic = new ArrayList<Object>();
		for (int i = 1; i <= 3; i++) {
			int w = i < 3 ? 480 : 800, h = i < 3 ? 800 : 450;
			String p = IMG + "pic/g" + aid + "_" + i + "_";
			pic.add(m("thumb", p + w / 4 + "x" + h / 4 + ".png", "url", p + w + "x" + h + ".png", "width", w, "height", h));
		}
		d.put("pic", pic);
		d.put("intro", "<p>《" + a.get("title") + "》是一款" + a.get("sort") + "类" + a.get("type") + "游戏，" + a.get("description") + "。</p><p>游戏特色：</p><ul><li>精美画面，操作流畅；</li>"
				+ "<li>上百个关卡与挑战；</li><li>每周更新活动与礼包。</li></ul><p>更新内容：修复已知问题，优化性能。</p><p>适用于 Android 4.0 及以上版本。</p>");
		List<Object> e = new ArrayList<Object>();
		// Up to nine apps rated 8 or more, in table order, leaving out the app itself.
		for (Map<String, Object> x : apps) if ((Integer) x.get("elite") >= 8 && !x.get("aid").equals(aid) && e.size() < 9) e.add(x);
		d.put("eliteApp", e);
		return d;
	}

	private Map<String, Object> helper(int aid) {
		return m("url", DL + "com.example.helper" + aid + "-1.apk", "package", "com.example.helper" + aid, "size", 2048);
	}

	private List<Object> guides(int aid) {
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> a : archives.values()) if (a.get("_type").equals(1) && a.get("_r").equals(aid)) l.add(pick(a, "aid", "title", "thumbpic"));
		return l;
	}

	private Object archive(Map<String, String> q) {
		if (!p(q, "aid").isEmpty()) {
			Map<String, Object> a = archives.get(num(p(q, "aid")));
			if (a == null) return null;
			a = new LinkedHashMap<String, Object>(a);
			a.put("app", app((Integer) a.get("_r")));
			return a;
		}
		String t = p(q, "t").isEmpty() ? p(q, "tid") : p(q, "t"), r = p(q, "r"), rs = p(q, "rsort");
		int type = t.equals("guide") ? 1 : num(t);
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> a : archives.values()) {
			Map<String, Object> x = app((Integer) a.get("_r"));
			if ((t.isEmpty() || a.get("_type").equals(type)) && (r.isEmpty() || a.get("_r").equals(num(r))) && (rs.isEmpty() || x != null && x.get("sort").equals(rs))) {
				l.add(pick(a, "aid", "mid", "title", "channel", "thumbpic", "description", "click"));
			}
		}
		return page(l, q);
	}

	private List<Object> cardRows() {
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> c : cards) {
			Map<String, Object> x = new LinkedHashMap<String, Object>(c);
			x.put("remain", remain(c));
			x.put("click", codes((Integer) c.get("aid"), 0).size());
			l.add(x);
		}
		return l;
	}

	private Map<String, Object> card(int aid) {
		for (Map<String, Object> c : cards) if (c.get("aid").equals(aid)) return c;
		return null;
	}

	private int remain(Map<String, Object> c) {
		return (Integer) c.get("count") - codes((Integer) c.get("aid"), 0).size();
	}

	// codes given from a card (to the user uid, or to anyone for 0), newest first
	private List<String> codes(int aid, int uid) {
		List<String> l = new ArrayList<String>();
		// add(0, ...) puts later rows first.
		for (int[] g : given) if (g[1] == aid && (uid == 0 || g[0] == uid)) l.add(0, code(g[1], g[2]));
		return l;
	}

	private static String code(int aid, int i) {
		// Card 501, index 0 gives KA501-65631. Index 1 gives KA501-73550.
		return String.format("KA%d-%05d", aid, (i * 7919 + aid * 131) % 100000);
	}

	private Object card(Map<String, String> q, User u) {
		int aid = num(p(q, "aid"));
		Map<String, Object> c = card(aid);
		String type = p(q, "type");
		if (type.equals("item")) {
			return m("info", c == null ? m("starttime", 0, "endtime", 0, "remain", 0) : m("starttime", c.get("starttime"), "endtime", c.get("endtime"), "remain", remain(c)));
		}
		if (type.equals("tao3")) {
			List<String> l = codes(aid, 0);
			return l.isEmpty() ? m("code", 0, "msg", "还没有人领过这个礼包，暂时无号可淘") : m("code", 1, "msg", l.subList(0, Math.min(3, l.size())));
		}
		if (!type.equals("get")) return m("code", 0, "msg", "参数错误");
		// The checks run in this order: login, card exists, start, end, already taken, pool empty.
		// The first that fails gives the message.
		String why = u == null ? "请先登录再领号" : c == null ? "礼包不存在" : now < (Integer) c.get("starttime") ? "领号还没有开始" : now > (Integer) c.get("endtime") ? "领号已经结束"
				: !codes(aid, u.uid).isEmpty() ? "你已经领过这个礼包了" : remain(c) < 1 ? "礼包已经领完了，去淘号试试吧" : null;
		if (why != null) return m("code", 0, "msg", why);
		// The next pool index is the number of codes already given, so a card never hands out the
		// same code twice.
		int i = codes(aid, 0).size();
		given.add(new int[] { u.uid, aid, i });
		return m("code", 1, "msg", code(aid, i));
	}

	private Object my(Map<String, String> q, User u) {
		String type = p(q, "type");
		List<Object> l = new ArrayList<Object>();
		if (type.equals("app")) return m("versionCode", appVersion, "url", DL + "com.lanbezo.app-" + appVersion + ".apk");
		if (type.equals("log")) {
			int start = num(p(q, "start")), size = p(q, "size").isEmpty() ? 15 : num(p(q, "size"));
			if (u != null) l.addAll(u.log.subList(Math.min(start, u.log.size()), Math.min(start + size, u.log.size())));
			return l;
		}
		if (u == null) return type.equals("count") ? m("code", 0, "msg", "请先登录") : page(l, q);
		if (type.equals("apps")) {
			for (int aid : u.apps) {
				Map<String, Object> x = new LinkedHashMap<String, Object>(app(aid));
				x.put("install", u.installs.containsKey(aid) ? u.installs.get(aid) : 0);
				l.add(x);
			}
		} else if (type.equals("ka")) {
			for (int i = given.size() - 1; i >= 0; i--) {
				int[] g = given.get(i);
				Map<String, Object> c = card(g[1]), a = archives.get(g[1]);
				if (g[0] == u.uid) {
					// rid -1 marks a code whose card no longer exists. GIVEN holds one for aid
					// 599.
					l.add(m("title", c == null ? "" : c.get("title"), "aid", g[1], "rid", c == null ? -1 : g[2], "msg", code(g[1], g[2]),
							"archive", m("description", a == null ? "" : a.get("description")), "app", m("thumbpic", c == null ? "" : c.get("thumbpic"))));
				}
			}
		} else if (type.equals("count")) {
			// param is decoded with the key uid plus name into "uid|||aid|||install". The app is
			// then moved to the front of the user's list.
			String[] d = UcClient.uc_authcode(p(q, "param"), UcClient.AUTHCODE_DECODE, u.uid + u.name, 0).split("\\|\\|\\|");
			if (d.length != 3 || num(d[0]) != u.uid || app(num(d[1])) == null) return m("code", 0, "msg", "参数错误");
			int aid = num(d[1]);
			u.apps.remove((Integer) aid);
			u.apps.add(0, aid);
			u.installs.put(aid, num(d[2]));
			return m("code", 1, "msg", "ok");
		}
		return page(l, q);
	}

	private Object count(Map<String, String> q) {
		int aid = num(p(q, "aid"));
		Map<String, Object> a = app(aid) != null ? app(aid) : archives.get(aid);
		if (a == null) return m("code", 0);
		// The shared map is changed in place, so later lists and details show the new count.
		a.put("click", (Integer) a.get("click") + 1);
		return m("code", 1, "click", a.get("click"));
	}

	private Object search(String k) {
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> a : apps) if (!k.isEmpty() && ((String) a.get("title")).contains(k)) l.add(a);
		return m("total", l.size(), "data", l);
	}

	private Object login(String name, String pass) {
		User u = users.get(name);
		if (u == null) return m("uid", 0, "result", name.isEmpty() ? "请输入用户名" : "用户不存在");
		if (!u.pass.equals(pass)) return m("uid", 0, "result", "密码错误");
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, u);
		return m("uid", u.uid, "username", u.name, "tokenname", TOKEN, "tokenvalue", t);
	}

	private Object regist(Map<String, String> q) {
		String n = p(q, "username"), pw = p(q, "password");
		String why = n.isEmpty() ? "用户名不能为空" : pw.isEmpty() ? "密码不能为空" : !pw.equals(p(q, "repassword")) ? "两次输入的密码不一致" : users.containsKey(n) ? "用户名已被注册" : null;
		if (why != null) return m("uid", 0, "result", why);
		user(n, pw, nextUid++, 0, 0, 0, 0, 1, 0);
		return login(n, pw);
	}

	private boolean known(String pkg) {
		if (pkg.equals("com.lanbezo.app")) return true;
		for (Map<String, Object> a : apps) {
			int aid = (Integer) a.get("aid");
			if (aid != BROKEN && pkg.equals(((Map<?, ?>) a.get("download")).get("package")) || SUNFLOWER.contains(aid) && pkg.equals("com.example.helper" + aid)) return true;
		}
		return false;
	}

	private Map<String, Object> app(int aid) {
		return aid >= 1 && aid <= apps.size() ? apps.get(aid - 1) : null;
	}

	private String title(int aid) {
		return APPS[aid - 1].split(",")[0];
	}

	private static boolean is(Map<String, Object> a, String k, String v) {
		return v.isEmpty() || v.equals(a.get(k));
	}

	private static Object page(List<Object> l, Map<String, String> q) {
		// A missing PageNo or one below 1 gives page 1, and pages past the end give empty data.
		// With 24 rows, PageNo 3 returns rows 20 to 23 and total 24.
		int n = Math.max(1, num(p(q, "PageNo"))), from = Math.min((n - 1) * PAGE, l.size());
		return m("total", l.size(), "data", l.subList(from, Math.min(from + PAGE, l.size())));
	}

	private static Map<String, Object> pick(Map<String, Object> a, String... keys) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		for (String k : keys) r.put(k, a.get(k));
		return r;
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	private static String p(Map<String, String> q, String k) {
		return q.containsKey(k) ? q.get(k) : "";
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static Map<String, String> form(String s) throws Exception {
		Map<String, String> r = new HashMap<String, String>();
		for (String kv : s.split("&")) {
			String[] p = kv.split("=", 2);
			if (!p[0].isEmpty()) r.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
		}
		return r;
	}

	// JSON of maps, lists, strings, numbers, booleans and null; keys starting with "_" are the stub's own
	private static StringBuilder json(Object o, StringBuilder b) {
		if (o instanceof Map) {
			b.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (((String) e.getKey()).startsWith("_")) continue;
				if (b.charAt(b.length() - 1) != '{') b.append(',');
				json(e.getKey(), b).append(':');
				json(e.getValue(), b);
			}
			return b.append('}');
		}
		if (o instanceof List) {
			b.append('[');
			for (Object x : (List<?>) o) json(x, b.charAt(b.length() - 1) == '[' ? b : b.append(','));
			return b.append(']');
		}
		if (!(o instanceof String)) return b.append(o);
		b.append('"');
		for (char c : ((String) o).toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 32) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"');
	}

	private static Reply text(Reply r, int code, String s) throws Exception {
		r.code = code;
		r.type = "text/plain; charset=utf-8";
		r.body = s.getBytes("UTF-8");
		return r;
	}

	private static Reply html(Reply r, String title, String body) throws Exception {
		text(r, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>");
		r.type = "text/html; charset=utf-8";
		return r;
	}

	private static Reply png(Reply r, String name, int w, int h) throws Exception {
		r.type = "image/png";
		r.body = StubServer.png(name, Math.min(Math.max(w, 1), 1200), Math.min(Math.max(h > 0 ? h : w, 1), 1200));
		return r;
	}

	// the whole file, or the asked range "bytes=a-b" (b past the end is cut to the end) as 206
	private static Reply file(Reply r, byte[] f, String range) {
		r.type = "application/vnd.android.package-archive";
		r.body = f;
		Matcher mt = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(range));
		if (mt.find()) {
			// For a 1000-byte file, "bytes=900-2000" is cut to 900-999, a 206 reply with 100
			// bytes. "bytes=1000-" gives a greater than b, so the reply is 416.
			long a = Long.parseLong(mt.group(1)), b = mt.group(2).isEmpty() ? f.length - 1 : Math.min(Long.parseLong(mt.group(2)), f.length - 1);
			if (a > b) {
				r.code = 416;
				r.range = "bytes */" + f.length;
				r.body = new byte[0];
			} else {
				r.code = 206;
				r.range = "bytes " + a + "-" + b + "/" + f.length;
				r.body = Arrays.copyOfRange(f, (int) a, (int) b + 1);
			}
		}
		return r;
	}
}
