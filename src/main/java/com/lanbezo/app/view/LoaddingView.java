/*
 * A frame that shows at most one of five panels (loading, no network, login required, error,
 * content), chosen by setStatus. load() builds the final request URLs and checks whether login is
 * required. It then sends one DataLoader request per URL and counts completions. When every
 * request has succeeded, OnLoadListener.allSuccess decides whether the content panel appears. The
 * last URLs, flags and listener stay in fields, so reload and the login callback can repeat the
 * load. Each panel is either a child that carries a reserved id or a default built in code.
 * initView resolves them, run by the one-argument constructor or, for XML inflation, by
 * onFinishInflate.
 */
package com.lanbezo.app.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbezo.app.DataLoader;
import com.lanbezo.app.R;
import com.lanbezo.sdk.User;
import com.jaldatec.android.network.NetworkManager;
import com.jaldatec.android.network.NetworkType;
import com.jaldatec.android.tool.UnitTool;

public class LoaddingView extends FrameLayout {
	/**
	 * setStatus shows one panel per status. STATUS_READY hides them all.
	 */
	public static final int STATUS_READY = 0;
	public static final int STATUS_DONE = 16;
	public static final int STATUS_NONETWORK = 17;
	public static final int STATUS_ERROR = 18;
	public static final int STATUS_LOADDING = 19;
	public static final int STATUS_AUTH = 20;

	private View loaddingView = null;
	private View noNetworkView = null;
	private View authView = null;
	private View errorView = null;
	private View contentView = null;

	private Context context = null;

	/**
	 * These arrays from the last load are read by index together. urlList already has params
	 * applied, so reload can pass null params.
	 */
	private String[] urlList = null;
	private Boolean[] authList = null;
	private Boolean[] forceLoginList = null;
	private Boolean[] useCacheList = null;

	private boolean forceLoad = true;

	private int status = STATUS_READY;

	/**
	 * Requests still outstanding in the current load. Each success lowers it, and reaching 0 runs
	 * the completion step.
	 */
	private int loaddingCount = 0;

	private OnLoadListener listener = null;

	private NetworkManager networkManager = null;

	/**
	 * Registered while waiting for login. They are unregistered before the next wait and on
	 * detach.
	 */
	private BroadcastReceiver loginReceiver = null;
	private BroadcastReceiver logoutReceiver = null;

	/**
	 * Created on the constructing thread and handed to DataLoader through getHandler in each
	 * request.
	 */
	private Handler handler;

	public LoaddingView(Context context) {
		super(context);
		this.context = context;
		handler = new Handler();
		networkManager = new NetworkManager(context);
		initView();
	}

	/**
	 * This constructor does not call initView. onFinishInflate does it once the XML children are
	 * attached and can be found by id.
	 */
	public LoaddingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		handler = new Handler();
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.lanbezo);
		String url = (String) typedArray.getText(R.styleable.lanbezo_url);
		if (url != null && url.length() > 0) {
			// The url attribute holds several URLs. "a | b" becomes ["a", "b"], kept in urlList
			// for a later reload().
			String[] urls = url.split("\\|");
			for (int i = 0; i < urls.length; i++) {
				urls[i] = urls[i].trim();
			}
			this.urlList = urls;
		}
		typedArray.recycle();
		networkManager = new NetworkManager(context);
	}

	/**
	 * For each panel, a child that already has the reserved id wins; otherwise a default is built
	 * and added. Afterwards the id is set to NO_ID, so later findViewById calls for those ids,
	 * including from an enclosing LoaddingView, no longer match this panel.
	 */
	private void initView() {
		loaddingView = findViewById(R.id.LoaddingView_loadding);
		if (loaddingView == null) {
			loaddingView = createLoaddingView(context);
			addView(loaddingView, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}
		loaddingView.setId(View.NO_ID);

		errorView = findViewById(R.id.LoaddingView_error);
		if (errorView == null) {
			errorView = createErrorView(context);
			addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}
		errorView.setId(View.NO_ID);

		noNetworkView = findViewById(R.id.LoaddingView_nonetwork);
		if (noNetworkView == null) {
			noNetworkView = createNoNetworkView(context);
			addView(noNetworkView, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}
		noNetworkView.setId(View.NO_ID);

		authView = findViewById(R.id.LoaddingView_auth);
		if (authView == null) {
			authView = createAuthView(context);
			addView(authView, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}
		authView.setId(View.NO_ID);

		contentView = findViewById(R.id.LoaddingView_content);
		if (contentView == null) {
			contentView = createContentView(context);
			addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}
		contentView.setId(View.NO_ID);
	}

	/**
	 * Centers a LoaddingAnimationView. Its size ends at 80dp square because the width and height
	 * set after construction replace the 64dp passed in.
	 */
	private View createLoaddingView(Context context) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				UnitTool.DipToPixels(context, 64),
				UnitTool.DipToPixels(context, 64));
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		lp.width = UnitTool.DipToPixels(context, 80);
		lp.height = UnitTool.DipToPixels(context, 80);
		LoaddingAnimationView lav = new LoaddingAnimationView(context);
		RelativeLayout root = new RelativeLayout(context);
		root.setVisibility(View.GONE);
		root.addView(lav, lp);
		root.setId(R.id.LoaddingView_loadding);
		return root;
	}

	/**
	 * The default error panel is a hidden centered TextView, shown only through
	 * setStatus(STATUS_ERROR).
	 */
	private View createErrorView(Context context) {
		TextView root = new TextView(context);
		root.setVisibility(View.GONE);
		root.setText("网络错误，点我重试");
		root.setTextColor(Color.BLACK);
		root.setGravity(Gravity.CENTER);
		root.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

		root.setId(R.id.LoaddingView_error);
		return root;
	}

	private View createContentView(Context context) {
		TextView root = new TextView(context);
		root.setVisibility(View.GONE);
		root.setText("数据加载完成");
		root.setTextColor(Color.BLACK);
		root.setGravity(Gravity.CENTER);
		root.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

		root.setId(R.id.LoaddingView_error);
		return root;
	}

	/**
	 * A tap starts User.login with the app key string resource. The login callback here is empty;
	 * the reload after login comes from the receiver that load registers.
	 */
	private View createAuthView(Context context) {
		TextView root = new TextView(context);
		root.setVisibility(View.GONE);
		root.setText("本功能会员专属，点我登录");
		root.setTextColor(Color.BLACK);
		root.setGravity(Gravity.CENTER);
		root.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

		root.setId(R.id.LoaddingView_nonetwork);
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User.login(context, context.getResources().getString(
						R.string.LANBEZO_APPKEY), new User.LoginListener() {
					@Override
					public void run(User user) {

					}
				});
			}
		});
		return root;
	}

	/**
	 * A tap opens the system settings screen so the user can turn on a network.
	 */
	private View createNoNetworkView(Context context) {
		TextView root = new TextView(context);
		root.setVisibility(View.GONE);
		root.setText("网络断开，点我设置");
		root.setTextColor(Color.BLACK);
		root.setGravity(Gravity.CENTER);
		root.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

		root.setId(R.id.LoaddingView_nonetwork);
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				v.getContext().startActivity(intent);
			}
		});
		return root;
	}

	/**
	 * Hides every panel that exists, then shows the one given. Null leaves them all hidden.
	 */
	private void setVisible(View view) {
		if (loaddingView != null) {
			loaddingView.setVisibility(View.GONE);
		}
		if (noNetworkView != null) {
			noNetworkView.setVisibility(View.GONE);
		}
		if (authView != null) {
			authView.setVisibility(View.GONE);
		}
		if (errorView != null) {
			errorView.setVisibility(View.GONE);
		}
		if (contentView != null) {
			contentView.setVisibility(View.GONE);
		}
		if (view != null)
			view.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		networkManager.destroy();
		try {
			context.unregisterReceiver(loginReceiver);
			context.unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the value even when it matches no constant; in that case visibility is left as it
	 * was.
	 */
	public void setStatus(final int status) {
		synchronized (this) {
			if (status == STATUS_READY) {
				setVisible(null);
			} else if (status == STATUS_DONE) {
				setVisible(contentView);
			} else if (status == STATUS_NONETWORK) {
				setVisible(noNetworkView);
			} else if (status == STATUS_ERROR) {
				setVisible(errorView);
			} else if (status == STATUS_LOADDING) {
				setVisible(loaddingView);
			} else if (status == STATUS_AUTH) {
				setVisible(authView);
			}
			this.status = status;
		}
	}

	/**
	 * Replaces the content panel. The new view shows right away only if the status is already
	 * STATUS_DONE, and it is added with wrap-content height, unlike the other panels.
	 */
	public void setContentView(View view) {
		if (this.contentView != null) {
			this.removeView(this.contentView);
		}
		this.contentView = view;
		if (this.status == STATUS_DONE) {
			this.contentView.setVisibility(View.VISIBLE);
		} else {
			this.contentView.setVisibility(View.GONE);
		}
		addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Returns the current content panel, which is also the one passed to the OnLoadListener
	 * callbacks.
	 */
	public View getContentView() {
		return this.contentView;
	}

	/**
	 * Same pattern as setContentView. The old panel is removed and the new one is visible only
	 * while the status is STATUS_LOADDING.
	 */
	public void setLoaddingView(View view) {
		if (this.loaddingView != null) {
			this.removeView(this.loaddingView);
		}
		this.loaddingView = view;
		if (this.status == STATUS_LOADDING) {
			this.loaddingView.setVisibility(View.VISIBLE);
		} else {
			this.loaddingView.setVisibility(View.GONE);
		}
		addView(loaddingView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * Replaces the no-network panel. The new view is visible only while the status is
	 * STATUS_NONETWORK.
	 */
	public void setNoNetworkView(View view) {
		if (this.noNetworkView != null) {
			this.removeView(this.noNetworkView);
		}
		this.noNetworkView = view;
		if (this.status == STATUS_NONETWORK) {
			this.noNetworkView.setVisibility(View.VISIBLE);
		} else {
			this.noNetworkView.setVisibility(View.GONE);
		}
		addView(noNetworkView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * Replaces the login panel. The new view is visible only while the status is STATUS_AUTH.
	 */
	public void setAuthView(View view) {
		if (this.authView != null) {
			this.removeView(this.authView);
		}
		this.authView = view;
		if (this.status == STATUS_AUTH) {
			this.authView.setVisibility(View.VISIBLE);
		} else {
			this.authView.setVisibility(View.GONE);
		}
		addView(authView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * Replaces the error panel. LoadError looks in it for a child with the error-message id.
	 */
	public void setErrorView(View view) {
		if (this.errorView != null) {
			this.removeView(errorView);
		}
		this.errorView = view;
		if (this.status == STATUS_ERROR) {
			this.errorView.setVisibility(View.VISIBLE);
		} else {
			this.errorView.setVisibility(View.GONE);
		}
		addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * Wraps the single request into one-element arrays for the array version.
	 */
	public void load(final String url, final DataLoader.Params params,
			final boolean needAuth, final boolean forceLogin,
			final boolean useCache, final OnLoadListener listener) {
		load(new String[] { url }, new DataLoader.Params[] { params },
				new Boolean[] { needAuth }, new Boolean[] { forceLogin },
				new Boolean[] { useCache }, listener);
	}

	/**
	 * A null urlList returns at once and keeps the state of the previous load.
	 */
	public void load(final String[] urlList, final DataLoader.Params[] paramsList,
			final Boolean[] needAuthList, final Boolean[] forceLoginList,
			final Boolean[] useCacheList, final OnLoadListener listener) {

		if (urlList != null) {
			// URLs without params are requested as given
			String[] urls = urlList.clone();
			if (paramsList != null && paramsList.length > 0) {
				// Params apply only up to the shorter array. With 3 URLs and 1 params, only the
				// first URL is rewritten.
				int c = Math.min(urlList.length, paramsList.length);
				for (int i = 0; i < c; i++) {
					urls[i] = DataLoader.getRequestUrl(urlList[i],
							paramsList[i]);
				}
			}
			this.urlList = urls;
			this.authList = needAuthList;
			this.forceLoginList = forceLoginList;
			this.listener = listener;
			this.useCacheList = useCacheList;
		} else {
			return;
		}

		// forceLoad starts true and is never changed, so this branch is not reached.
		if (!forceLoad && !networkManager.isConnected()) {
			setStatus(STATUS_NONETWORK);
			networkManager
					.setOnConnectionChanged(new NetworkManager.NetworkConnectionChangedListener() {
						@Override
						public void callback(Context context,
								NetworkType networkType) {
							if (networkType != NetworkType.None) {
								reload();
							}
						}
					});
		} else {
			final User user = User.getCurrentUser();
			boolean forceLogin = false;
			// Login is required if any entry is true, even when other requests do not need auth.
			if (forceLoginList != null && forceLoginList.length > 0) {
				for (int i = 0; i < forceLoginList.length; i++) {
					if (forceLoginList[i]) {
						forceLogin = true;
						break;
					}
				}
			}
			if (forceLogin && user == null) {
				setStatus(STATUS_AUTH);
				// Waits for login before retrying; a later logout puts the view back to the login
				// state. The receivers of an earlier load are unregistered first.
				try {
					context.unregisterReceiver(loginReceiver);
					context.unregisterReceiver(logoutReceiver);
				} catch (Exception e) {
				}
				// Repeats the load once a login delivers a non-null user.
				loginReceiver = User.setOnLogin(new User.LoginListener() {
					@Override
					public void run(User user) {
						if (user != null)
							reload();
					}
				});
				logoutReceiver = User.setOnLogout(new User.LogoutListener() {
					@Override
					public void run() {
						setStatus(STATUS_AUTH);
					}
				});
			} else {

				setStatus(STATUS_LOADDING);

				// The countdown and result array are rebuilt on each load, sized to the number of
				// URLs.
				loaddingCount = urlList.length;
				// Results are stored by request index, so allSuccess gets them in URL order
				// whatever order they arrive in.
				final byte[][] content = new byte[loaddingCount][];

				for (int i = 0; i < urlList.length; i++) {
					final int idx = i;
					// The user is sent only where authList has true at that index; a missing or
					// short authList means no auth. A missing useCacheList means the cache is used.
					DataLoader.request(this.urlList[i], null, (authList == null || authList.length <= i || !authList[i]) ? null
							: user,
							new DataLoader.OnLoadListener() {

								@Override
								public Handler getHandler() {
									return handler;
								}

								@Override
								public void LoadSuccess(String urlString,
										byte[] data, String cachefile) {
									content[idx] = data;

									// Called once per successful URL, with its index, before the
									// countdown check.
									if (listener != null)
										listener.success(idx, data, contentView);

									loaddingCount--;
									// With 2 URLs the count goes 2, then 1, then 0, and only the
									// last success runs this step. If allSuccess returns false,
									// the status stays STATUS_LOADDING for the listener to change.
									if (loaddingCount == 0) {
										if (listener != null) {
											if (listener.allSuccess(content,
													contentView)) {
												setStatus(STATUS_DONE);
											}
										} else {
											setStatus(STATUS_DONE);
										}
									}

								}

								@Override
								public void LoadError(String urlString,
										int errorCode) {
									// Only an error panel with a child of this id shows the
									// message. The default TextView has none.
									TextView msg = (TextView) errorView
											.findViewById(R.id.LoaddingView_error_message);
									if (msg != null) {
										msg.setText("加载数据错误，请联系管理员");
									}
									if (listener != null)
										listener.error(errorCode);
									// Any single failed request shows the error panel.
									setStatus(STATUS_ERROR);
								}
							}, useCacheList == null || useCacheList[i]);
				}

			}
		}
	}

	/**
	 * Passes null params because the stored URLs already include them.
	 */
	public void reload() {
		load(urlList, null, authList, forceLoginList, useCacheList, listener);
	}

	public int getStatus() {
		return status;
	}

	/**
	 * success reports each response, allSuccess returns whether to show the content panel, and
	 * error gets the failure code.
	 */
	public interface OnLoadListener {
		public void success(int index, byte[] bytes, View contentView);

		public boolean allSuccess(byte[][] bytes, View contentView);

		public void error(int errorCode);
	}
}
