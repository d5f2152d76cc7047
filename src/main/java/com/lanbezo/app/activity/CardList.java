/*
 * Activity showing one card list. launch packs a title, a url, request params and two flags into
 * the intent extras, and onCreate reads them back before init configures the title bar and starts
 * a single request through LoaddingView. When the request succeeds, the first result is decoded as
 * JSON and handed with the same request details to DataBinder.toCardList, which fills the
 * AutoLoadListView. A failed request shows a toast.
 */
package com.lanbezo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanbezo.app.DataBinder;
import com.lanbezo.app.DataLoader;
import com.lanbezo.app.R;
import com.lanbezo.app.view.AutoLoadListView;
import com.lanbezo.app.view.LoaddingView;
import com.jaldatec.android.data.formater.JsonData;
import com.jaldatec.android.tool.StringTool;

public class CardList extends Base {
	/**
	 * This is never changed, so this screen always loads without the cache.
	 */
	private boolean useCache = false;
	private String title, url;
	private DataLoader.Params params;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addView(R.layout.activity_cardlist);
		// Expects the extras that launch writes; a launch without them leaves b null.
		Bundle b = getIntent().getExtras();
		title = b.getString("title");
		url = b.getString("url");
		params = (DataLoader.Params) b.getSerializable("params");
		auth = b.getBoolean("auth");
		forceLogin = b.getBoolean("forceLogin");
		init();
	}

	private boolean auth, forceLogin;

	private void init() {
		// Passing false centres the title. The back button keeps the default goBack behaviour, and
		// the search icon takes a function slot.
		this.setTitle(title, false);
		this.setBackButton(null);
		this.setSearchButton();

		LoaddingView root = (LoaddingView) findViewById(R.id.activity_main_cardlist_root);

		// LoaddingView.load takes parallel arrays with one entry per request; each array here has
		// length one, for this screen's single request.
		final String[] urls = new String[] { url };
		final DataLoader.Params[] paramsList = new DataLoader.Params[] { params };
		final Boolean[] auths = new Boolean[] { auth };
		final Boolean[] forces = new Boolean[] { forceLogin };
		final Boolean[] useCaches = new Boolean[] { useCache };

		LoaddingView.OnLoadListener listener = new LoaddingView.OnLoadListener() {
			@Override
			public void success(int id, byte[] result, View view) {

			}

			@Override
			public boolean allSuccess(byte[][] result, View view) {
				AutoLoadListView listv = (AutoLoadListView) view;
				// Only result[0] is used, matching the single request. The URL and params are
				// passed on so the list can request more items.
				DataBinder.toCardList(context, listv,
						JsonData.Load(StringTool.fromBytes(result[0])), urls[0],
						paramsList[0], auths[0], forces[0]);
				return true;
			}

			@Override
			public void error(int id) {
				// Any request error is reported only as a toast.
				popToast("数据加载错误");
			}
		};
		root.load(urls, paramsList, auths, forces, useCaches, listener);
	}

	public static void launch(Context context, String title, String url,
			DataLoader.Params params, boolean auth, boolean forceLogin) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("url", url);
		bundle.putSerializable("params", params);
		bundle.putBoolean("auth", auth);
		bundle.putBoolean("forceLogin", forceLogin);
		Intent intent = new Intent(context, CardList.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
}
