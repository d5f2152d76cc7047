/*
 * Builds the app's main screen as a TabHost with four tabs (home, sort, rank, my) and fills each
 * tab from JSON endpoints. onCreate starts an update check, sets up the window and the TabHost,
 * then registers the tabs in a fixed order, because addTab needs tabHost to exist already. Each
 * tab's OnFocusListener is stored by tab name and called from the tab change listener, and most of
 * them load their data only the first time they are shown. Every load goes through
 * LoaddingView.load with parallel arrays (URL, params, auth, forceLogin, useCache), and its
 * allSuccess callback binds the parsed JSON to an AutoLoadListView. The my tab shows the current
 * user and is refreshed on resume and after login or logout.
 */
package com.lanbezo.app.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.lanbezo.app.APKInstaller;
import com.lanbezo.app.Count;
import com.lanbezo.app.DataBinder;
import com.lanbezo.app.DataLoader;
import com.lanbezo.app.DataLoader.Params;
import com.lanbezo.app.LanbezoApplication;
import com.lanbezo.app.R;
import com.lanbezo.app.view.AutoLoadListView;
import com.lanbezo.app.view.AutoLoadListView.ActionCallback;
import com.lanbezo.app.view.FocusView;
import com.lanbezo.app.view.LoaddingView;
import com.lanbezo.app.view.SortListItemView;
import com.lanbezo.app.view.TabCurrentView;
import com.lanbezo.app.view.TopTabView;
import com.lanbezo.sdk.User;
import com.lanbezo.sdk.User.Leyou;
import com.lanbezo.sdk.User.LeyouListener;
import com.jaldatec.android.data.Data;
import com.jaldatec.android.data.adapter.DataAdapter;
import com.jaldatec.android.data.formater.JsonData;
import com.jaldatec.android.tool.PackageTool;
import com.jaldatec.android.tool.StringTool;
import com.jaldatec.android.view.AsyncImageView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends Base {
	private TabHost tabHost;
	/**
	 * Maps a tab name (the same string used as the TabSpec tag) to its focus listener. addTab
	 * fills it and the tab change listener in initTab reads it, so the keys must match the tags
	 * exactly.
	 */
	private HashMap<String, OnFocusListener> tabChangedListener = new HashMap<String, OnFocusListener>();

	/**
	 * Order matters: init() needs the inflated layout, and initTab() must run before any initX
	 * call because addTab dereferences tabHost and needs setup() done.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addView(R.layout.activity_main);
		this.checkUpdate();

		this.init();
		this.initTab();

		this.initHome();
		this.initSort();
		this.initRank();
		this.initMy();
	}

	/**
	 * Two-press exit state. 1 means no recent back press and 0 means one press happened within the
	 * last 2 seconds. It is volatile because the Timer thread resets it.
	 */
	private volatile int exitCode = 1;

	public void onBackPressed() {
		// Trace: the first press sees 1, shows a toast, schedules a reset and drops the value to
		// 0. A second press within 2000 ms sees 0 and exits. If no second press comes, the timer
		// thread puts it back to 1.
		if (exitCode == 0) {
			// 退出前的钩子 Start --------
			if (toast != null)
				toast.cancel();
			Count.kitOnExit();

			// Ends the whole process rather than finishing the activity, so the toast is cancelled
			// and Count.kitOnExit runs first.
			System.exit(0);
			// 退出前的钩子 End ----------
		} else {
			popToast("再按一次后退键退出");
			// A new Timer is made for each first press, and the task cancels it after running once
			// so its thread does not stay alive.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					exitCode = 1;
					timer.cancel();
				}
			}, 2000);
			exitCode--;
		}
	}

	public void onResume() {
		super.onResume();

		// Rebuilds the my-tab user panel each time the activity returns, so login changes made on
		// other screens show up. This also runs right after onCreate, which already called it
		// through initMy.
		this.initMy_user();
	}

	private void init() {
		// On KitKat and later, the status bar height is read from the platform's internal dimen
		// class by reflection. The field holds a resource id, which is turned into pixels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				Class<?> jbClass = Class.forName("com.android.internal.R$dimen");
				Object o = jbClass.newInstance();
				Field field = jbClass.getField("status_bar_height");
				int sbHeight = getResources().getDimensionPixelSize(Integer.parseInt(field.get(o).toString()));
				// The status bar is made translucent only when a positive height was found. The
				// title bar then gets that height as top margin so it is not drawn under the bar.
				// Any reflection failure is swallowed and leaves the normal, opaque layout.
				if (sbHeight > 0) {
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

					View top = findViewById(R.id.activity_main_titlebar);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) top.getLayoutParams();
					lp.topMargin = sbHeight;
					top.setLayoutParams(lp);
				}
			} catch (Exception e) {
			}
		}

		// One listener is shared by both search views, so either one opens the Search screen.
		OnClickListener searchClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Search.launch(context);
			}
		};
		findViewById(R.id.activity_main_search).setOnClickListener(searchClickListener);
		findViewById(R.id.activity_main_search_zoom).setOnClickListener(searchClickListener);

		// This is the same request as the app button in the my tab: type=apps and android=1
		// against the my endpoint, with both trailing flags true.
		findViewById(R.id.activity_main_myapp).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final DataLoader.Params params = new DataLoader.Params();
				params.add("type", "apps");
				params.add("android", "1");
				AppList.launch(Main.this, "我的应用", "http://api.gamehub.example/my/", params, true, true);
			}
		});
	}

	/**
	 * Home loads two endpoints together for its first page and binds them only when both have
	 * arrived. The second inner page is loaded on its first selection.
	 */
	private void initHome() {
		final TopTabView tabView = (TopTabView) findViewById(R.id.activity_main_home_tabview);
		LoaddingView elite = (LoaddingView) tabView.findViewById(R.id.activity_main_home_elite);
		// Parallel arrays: index 0 is the app list (with e=1), index 1 is the focus carousel,
		// which sends no params. forceLoginList points at the same array as authList, so both are
		// false for both requests.
		final String urlList[] = { "http://interface.gamehub.example/hub/app/", "http://interface.gamehub.example/hub/focus/" };
		final DataLoader.Params paramsList[] = new DataLoader.Params[] { new DataLoader.Params(), null };
		paramsList[0].add("e", "1");
		final Boolean authList[] = new Boolean[] { false, false };
		final Boolean forceLoginList[] = authList;
		final Boolean useCacheList[] = new Boolean[] { true, true };
		final LoaddingView.OnLoadListener listener = new LoaddingView.OnLoadListener() {

			@Override
			public void success(int index, byte[] content, View contentView) {
			}

			@Override
			public boolean allSuccess(byte[][] content, View contentView) {
				AutoLoadListView list = (AutoLoadListView) contentView;

				ViewGroup header = (ViewGroup) View.inflate(context, R.layout.activity_main_home_header, null);
				final Data focus = JsonData.Load(StringTool.fromBytes(content[1])).get("data");
				int c = focus.getLength();
				// The carousel is filled and shown only when its data array has items. With zero
				// items it keeps the visibility set in the layout.
				if (c > 0) {
					final FocusView focusView = (FocusView) header.findViewById(R.id.activity_main_home_header_focus);
					for (int i = 0; i < c; i++) {
						AsyncImageView img = new AsyncImageView(context);
						img.asyncLoad(focus.get(i).get("thumbpic").toString());
						// Pages are keyed p0, p1, … in data order. The click handler maps
						// getCurrentItem() straight back to an index in focus.
						focusView.addPage("p" + i, img);
					}
					focusView.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Data d = focus.get(focusView.getCurrentItem());
							Web.launch(Main.this, d.get("title").toString(), d.get("redirecturl").toString());
						}
					});
					focusView.setInfinite(true);
					focusView.setVisibility(View.VISIBLE);
				}

				header.findViewById(R.id.activity_main_home_b1).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						CardList.launch(Main.this, "游戏礼包", "http://interface.gamehub.example/hub/ka/", null, false, false);
					}
				});

				header.findViewById(R.id.activity_main_home_b2).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						AppList.launch(Main.this, "最新游戏", "http://interface.gamehub.example/hub/app/", null, false, false);
					}
				});

				header.findViewById(R.id.activity_main_home_b3).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Params params = new Params();
						params.add("t", "108");
						ArchiveList.launch(Main.this, "充值比价", "http://interface.gamehub.example/hub/archive/", params, false, false);
					}
				});

				header.findViewById(R.id.activity_main_home_b4).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Params params = new Params();
						params.add("t", "s");
						SunflowerList.launch(Main.this, "攻略助手", "http://interface.gamehub.example/hub/app/", params, false, false);
					}
				});

				// The header is added before the list is handed to DataBinder. ListView before
				// KitKat refuses headers added after setAdapter.
				list.addHeaderView(header);

				// The binder gets the same URL, params and flags as the first request for the app
				// list.
				DataBinder.toAppList(context, list, JsonData.Load(StringTool.fromBytes(content[0])), urlList[0], paramsList[0], authList[0], forceLoginList[0]);
				return true;
			}

			@Override
			public void error(int code) {
				popToast("数据加载错误");
			}
		};
		elite.load(urlList, paramsList, authList, forceLoginList, useCacheList, listener);

		tabView.setOnPageChangeListener(new OnPageChangeListener() {
			// This flag lives in the anonymous listener, so the puzzle page (index 1) is loaded
			// only the first time it is selected.
			boolean init1 = false;

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int index) {
				if (index == 1 && !init1) {
					LoaddingView puzzle = (LoaddingView) tabView.findViewById(R.id.activity_main_home_puzzle);
					final String urlList[] = { "http://interface.gamehub.example/hub/app/" };
					final DataLoader.Params paramsList[] = new DataLoader.Params[] { new DataLoader.Params() };
					// Limits the app list to the 解谜 category for this page.
					paramsList[0].add("s", "解谜");
					final Boolean authList[] = new Boolean[] { false };
					final Boolean forceLoginList[] = authList;
					final Boolean useCacheList[] = new Boolean[] { true };
					final LoaddingView.OnLoadListener listener = new LoaddingView.OnLoadListener() {

						@Override
						public void success(int index, byte[] content, View contentView) {
						}

						@Override
						public boolean allSuccess(byte[][] content, View contentView) {
							AutoLoadListView list = (AutoLoadListView) contentView;

							ViewGroup header = (ViewGroup) View.inflate(context, R.layout.activity_main_home_header_2, null);

							header.findViewById(R.id.activity_main_home_b5).setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									Params params = new Params();
									params.add("e", "1");
									params.add("s", "解谜");
									AppList.launch(Main.this, "热门解密游戏", "http://interface.gamehub.example/hub/app/", params, false, false);
								}
							});

							header.findViewById(R.id.activity_main_home_b6).setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									Params params = new Params();
									params.add("t", "guide");
									params.add("rsort", "解谜");
									ArchiveList.launch(Main.this, "解密攻略大全", "http://interface.gamehub.example/hub/archive/", params, false, false);
								}
							});

							list.addHeaderView(header);

							DataBinder.toAppList(context, list, JsonData.Load(StringTool.fromBytes(content[0])), urlList[0], paramsList[0], authList[0], forceLoginList[0]);
							return true;
						}

						@Override
						public void error(int code) {
							popToast("数据加载错误");
						}
					};
					puzzle.load(urlList, paramsList, authList, forceLoginList, useCacheList, listener);
					// The flag is set as soon as the load is started, so selecting the page again
					// never reloads it, even after an error.
					init1 = true;
				}
			}
		});

		// setup() is called after the page listener is attached.
		tabView.setup();

		// The listener does nothing because home data was already requested above, when the screen
		// was built.
		addTab("home", R.id.activity_main_home, this.resources.getDrawable(R.drawable.activity_main_tabbar_home), new OnFocusListener() {
			@Override
			public void onFocus() {
			}
		});
	}

	private void initSort() {
		addTab("sort", R.id.activity_main_sort, this.resources.getDrawable(R.drawable.activity_main_tabbar_sort), new OnFocusListener() {
			// The first focus of the sort tab loads the category list once. Later focuses do
			// nothing.
			boolean init = false;

			@Override
			public void onFocus() {
				if (!init) {
					LoaddingView root = (LoaddingView) findViewById(R.id.activity_main_sort_root);
					final String urlList[] = { "http://interface.gamehub.example/hub/app/" };
					final DataLoader.Params paramsList[] = new DataLoader.Params[] { new DataLoader.Params() };
					paramsList[0].add("t", "c");
					final Boolean authList[] = new Boolean[] { false };
					final Boolean forceLoginList[] = authList;
					final Boolean useCacheList[] = new Boolean[] { true };
					final LoaddingView.OnLoadListener listener = new LoaddingView.OnLoadListener() {

						@Override
						public void success(int index, byte[] content, View contentView) {
						}

						@Override
						public boolean allSuccess(byte[][] content, View contentView) {
							AutoLoadListView list = (AutoLoadListView) contentView;

							Data data = JsonData.Load(StringTool.fromBytes(content[0]));
							// Rows are SortListItemView instances. A non-null convertView is
							// reused, which assumes this list only ever holds that row type.
							DataAdapter adapter = new DataAdapter(context, new DataAdapter.EventListener() {
								@Override
								public View getView(int position, Data data, View convertView, ViewGroup parent) {
									SortListItemView root = (SortListItemView) convertView;
									if (root == null) {
										root = new SortListItemView(context);
									}

									root.setData(data);
									return root;
								}

								@Override
								public void onDataChanged(Data[] data) {
								}
							});
							list.setAdapter(adapter);
							list.setSelector(new ColorDrawable(Color.TRANSPARENT));
							// The list gets the total count from the response and a paging action
							// on the same URL and params. sort() pulls the "data" array out of
							// each later page, the same way the first page is read below.
							list.setTotal(data.get("total").toInt());
							list.setDataLoadAction(adapter, urlList[0], paramsList[0], null, false, null, new ActionCallback<Data>() {
								@Override
								public Data sort(Data obj) {
									return obj.get("data");
								}
							});
							// The first page comes straight from the response that is already
							// loaded. Later pages arrive through the load action set above.
							adapter.addDataRange(data.get("data"));
							adapter.notifyDataSetChanged();
							return true;
						}

						@Override
						public void error(int code) {
							popToast("数据加载错误");
						}
					};
					root.load(urlList, paramsList, authList, forceLoginList, useCacheList, listener);
					init = true;
				}
			}
		});
	}

	private void initRank() {
		// The first focus of the rank tab loads the default ranking (t=r) and wires an inner
		// pager. Pages 1 and 2 are loaded on their first selection.
		addTab("rank", R.id.activity_main_rank, this.resources.getDrawable(R.drawable.activity_main_tabbar_rank), new OnFocusListener() {
			boolean init = false;

			@Override
			public void onFocus() {
				if (!init) {
					final TopTabView tabView = (TopTabView) findViewById(R.id.activity_main_rank_tabview);
					LoaddingView def = (LoaddingView) tabView.findViewById(R.id.activity_main_rank_default);
					final String urlList[] = { "http://interface.gamehub.example/hub/app/" };
					final DataLoader.Params paramsList[] = new DataLoader.Params[] { new DataLoader.Params() };
					paramsList[0].add("t", "r");
					final Boolean authList[] = new Boolean[] { false };
					final Boolean forceLoginList[] = authList;
					final Boolean useCacheList[] = new Boolean[] { true };
					final LoaddingView.OnLoadListener listener = new LoaddingView.OnLoadListener() {

						@Override
						public void success(int index, byte[] content, View contentView) {
						}

						@Override
						public boolean allSuccess(byte[][] content, View contentView) {
							AutoLoadListView list = (AutoLoadListView) contentView;

							DataBinder.toRankList(context, list, JsonData.Load(StringTool.fromBytes(content[0])), urlList[0], paramsList[0], authList[0], forceLoginList[0]);
							return true;
						}

						@Override
						public void error(int code) {
							popToast("数据加载错误");
						}
					};
					// Only the default page is requested here. The other pages wait for the page
					// listener.
					def.load(urlList, paramsList, authList, forceLoginList, useCacheList, listener);

					tabView.setOnPageChangeListener(new OnPageChangeListener() {
						// Each flag guards one page: init1 for the network-game ranking (tp=网游)
						// and init2 for the puzzle ranking (s=解谜).
						boolean init1 = false, init2 = false;

						@Override
						public void onPageScrollStateChanged(int state) {
						}

						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						}

						@Override
						public void onPageSelected(int index) {
							// Both later pages use the same ranking endpoint and t=r, and add one
							// extra filter each.
							if (index == 1 && !init1) {
								LoaddingView netgame = (LoaddingView) tabView.findViewById(R.id.activity_main_rank_netgame);
								final String urlList[] = { "http://interface.gamehub.example/hub/app/" };
								final DataLoader.Params paramsList[] = new DataLoader.Params[] { new DataLoader.Params() };
								paramsList[0].add("t", "r");
								paramsList[0].add("tp", "网游");
								final Boolean authList[] = new Boolean[] { false };
								final Boolean forceLoginList[] = authList;
								final Boolean useCacheList[] = new Boolean[] { true };
								final LoaddingView.OnLoadListener listener = new LoaddingView.OnLoadListener() {

									@Override
									public void success(int index, byte[] content, View contentView) {
									}

									@Override
									public boolean allSuccess(byte[][] content, View contentView) {
										AutoLoadListView list = (AutoLoadListView) contentView;

										DataBinder.toRankList(context, list, JsonData.Load(StringTool.fromBytes(content[0])), urlList[0], paramsList[0], authList[0], forceLoginList[0]);
										return true;
									}

									@Override
									public void error(int code) {
										popToast("数据加载错误");
									}
								};
								netgame.load(urlList, paramsList, authList, forceLoginList, useCacheList, listener);
								init1 = true;
							} else if (index == 2 && !init2) {
								LoaddingView puzzle = (LoaddingView) tabView.findViewById(R.id.activity_main_rank_puzzle);
								final String urlList[] = { "http://interface.gamehub.example/hub/app/" };
								final DataLoader.Params paramsList[] = new DataLoader.Params[] { new DataLoader.Params() };
								paramsList[0].add("t", "r");
								paramsList[0].add("s", "解谜");
								final Boolean authList[] = new Boolean[] { false };
								final Boolean forceLoginList[] = authList;
								final Boolean useCacheList[] = new Boolean[] { true };
								final LoaddingView.OnLoadListener listener = new LoaddingView.OnLoadListener() {

									@Override
									public void success(int index, byte[] content, View contentView) {
									}

									@Override
									public boolean allSuccess(byte[][] content, View contentView) {
										AutoLoadListView list = (AutoLoadListView) contentView;

										DataBinder.toRankList(context, list, JsonData.Load(StringTool.fromBytes(content[0])), urlList[0], paramsList[0], authList[0], forceLoginList[0]);
										return true;
									}

									@Override
									public void error(int code) {
										popToast("数据加载错误");
									}
								};
								puzzle.load(urlList, paramsList, authList, forceLoginList, useCacheList, listener);
								init2 = true;
							}
						}
					});
					// setup() runs after the page listener is in place, as on the home tab.
					tabView.setup();
				}
				// This runs on every focus, but only its first effect matters, because the block
				// above is skipped once the flag is true.
				init = true;
			}
		});
	}

	private void initMy() {
		// The login and change-account buttons share this listener. Both a login and a logout
		// result rebuild the user panel.
		OnClickListener loginListener = new OnClickListener() {
			public void onClick(View v) {
				login(new OnUserListener() {

					@Override
					public void login(User user) {
						initMy_user();
					}

					@Override
					public void logout() {
						initMy_user();
					}
				});
			}
		};
		findViewById(R.id.activity_main_my_btn_login).setOnClickListener(loginListener);
		findViewById(R.id.activity_main_my_btn_change).setOnClickListener(loginListener);

		// Tapping the user panel fetches the stats line again for the current user.
		findViewById(R.id.activity_main_my_user).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initMy_syncinfo(getCurrentUser());
			}
		});

		findViewById(R.id.activity_main_my_btn_app).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final DataLoader.Params params = new DataLoader.Params();
				params.add("type", "apps");
				params.add("android", "1");
				AppList.launch(Main.this, "我的应用", "http://api.gamehub.example/my/", params, true, true);
			}
		});

		findViewById(R.id.activity_main_my_btn_ka).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final DataLoader.Params params = new DataLoader.Params();
				params.add("type", "ka");
				CardList.launch(Main.this, "我的礼包", "http://api.gamehub.example/my/", params, true, true);
			}
		});

		// The sunflower entry is hidden in the my tab.
		findViewById(R.id.activity_main_my_btn_sunflower).setVisibility(View.GONE);
		findViewById(R.id.activity_main_my_btn_point).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MyPoint.launch(context);
			}
		});

		// The user panel is set up before the tab is registered, so it is already in the right
		// state when first shown.
		this.initMy_user();

		addTab("my", R.id.activity_main_my, this.resources.getDrawable(R.drawable.activity_main_tabbar_my), new OnFocusListener() {
			@Override
			public void onFocus() {
			}
		});
	}

	/**
	 * Shows either the anonymous panel or the user panel. If either view is not found, it returns
	 * without changing anything. With a user, it loads the "big" avatar and the username and
	 * starts the stats fetch.
	 */
	private void initMy_user() {
		User user = this.getCurrentUser();
		ViewGroup anonymousView = (ViewGroup) findViewById(R.id.activity_main_my_anonymous);
		ViewGroup userView = (ViewGroup) findViewById(R.id.activity_main_my_user);

		if (anonymousView == null || userView == null)
			return;

		if (user == null) {
			anonymousView.setVisibility(View.VISIBLE);
			userView.setVisibility(View.GONE);
		} else {
			AsyncImageView avatar = (AsyncImageView) findViewById(R.id.activity_main_my_user_avatar);
			avatar.asyncLoad(user.getAvatarURL("big"));

			TextView text = (TextView) findViewById(R.id.activity_main_my_user_username);
			text.setText(user.getUsername());

			this.initMy_syncinfo(user);

			anonymousView.setVisibility(View.GONE);
			userView.setVisibility(View.VISIBLE);
		}
	}

	private void initMy_syncinfo(User user) {
		// A null user is ignored, so the text keeps its current content.
		if (user != null) {
			final TextView text = (TextView) findViewById(R.id.activity_main_my_user_info);
			// A placeholder is shown until getLeyou calls back with stats or an error.
			text.setText("获取信息中……\r\n");

			user.getLeyou(new LeyouListener() {

				@Override
				public void run(final Leyou leyou) {
					// The callback thread is not known here, so runOnUiThread makes sure the
					// TextView is only touched on the UI thread. If the callback already runs on
					// the UI thread, the update happens at once.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Example output: point 120, exp 30, level 2 becomes "金币: 120  经验: 30"
							// on one line and "等级: 2" on the next.
							text.setText("金币: " + leyou.point + "  经验: " + leyou.exp + "\r\n" + "等级: " + leyou.level);
						}
					});
				}

				@Override
				public void error(int code) {
					// Errors also go through the UI thread and replace the placeholder with an
					// error message.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							text.setText("获取信息错误！\r\n");
						}
					});
				}
			});
		}
	}

	private void initTab() {
		// The indicator strip follows the current tab index. tabHost.setup() is needed because the
		// TabHost comes from findViewById and not from a TabActivity.
		final TabCurrentView tabCur = (TabCurrentView) findViewById(R.id.activity_main_tabcurrent);
		tabHost = (TabHost) findViewById(R.id.activity_main_tab);
		tabHost.setup();

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				tabCur.setIndex(tabHost.getCurrentTab());
				// Tabs with no registered listener are skipped. Otherwise the tab's listener runs
				// on every switch to that tab.
				if (tabChangedListener.containsKey(tabId)) {
					OnFocusListener listener = tabChangedListener.get(tabId);
					if (listener != null)
						listener.onFocus();
				}
			}
		});
	}

	/**
	 * The listener is stored before tabHost.addTab. The first tab added becomes current during
	 * addTab, which can fire the change listener, so the lookup must already succeed.
	 */
	private void addTab(String name, int viewID, Drawable indicator, OnFocusListener listener) {
		if (listener != null)
			this.tabChangedListener.put(name, listener);

		// The indicator is a plain ImageView showing the tab icon. The tab content is an existing
		// view in the layout, found by viewID.
		ImageView v = new ImageView(this);
		v.setImageDrawable(indicator);

		TabHost.TabSpec spec = tabHost.newTabSpec(name);
		spec.setContent(viewID);
		spec.setIndicator(v);
		tabHost.addTab(spec);
	}

	/**
	 * 检查版本更新
	 */
	private void checkUpdate() {
		// Asks the my endpoint with type=app for the latest versionCode and compares it with the
		// installed package. Callbacks are delivered through the activity's handler.
		final Params p = new Params();
		p.add("type", "app");
		DataLoader.request("http://api.gamehub.example/my/", p, null, new DataLoader.OnLoadListener() {
			@Override
			public Handler getHandler() {
				return handler;
			}

			@Override
			public void LoadSuccess(String url, byte[] data, String cacheFile) {
				final Data d = JsonData.Load(StringTool.fromBytes(data));
				// Only NEED_UPGRADE does anything. Any other result from checkPackage leaves the
				// screen unchanged, and load errors are ignored too.
				switch (PackageTool.checkPackage(PackageTool.getMe().packageName, d.get("versionCode").toInt())) {
				case PackageTool.PackageInfo.NEED_UPGRADE:
					popAlertDialog("发现新大陆", "发现新版本，需要升级。", "升级", new AlertDialogResult() {
						@Override
						public boolean callback() {
							// The ___FROM___ token is removed from the download URL before it goes
							// to the installer.
							String url = d.get("url").toString().replace("___FROM___", "");
							// The application context is used, so the download does not depend on
							// this activity staying alive.
							APKInstaller.add(LanbezoApplication.context, url, "update");
							return true;
						}
					});
					break;
				}
			}

			@Override
			public void LoadError(String url, int code) {
			}
		}, false);
	}

	/**
	 * Called each time a tab becomes current. Implementations that load data keep their own flag
	 * so the work runs only once.
	 */
	interface OnFocusListener {
		void onFocus();
	}
}
