/*
 * Shows a list for a caller-supplied request. launch packs the title, URL, serializable params and
 * auth flags into the intent, onCreate unpacks them, and init runs one request through the
 * LoaddingView. On success the parsed JSON and the same request settings go to
 * DataBinder.toArchiveList, which fills the AutoLoadListView that serves as the loaded content.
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

public class ArchiveList extends Base {

	private String title;
	private String url;
	private DataLoader.Params params;
	private boolean auth;
	private boolean forceLogin;
	
	/**
	 * Not carried in the intent, so every request from this screen skips the cache.
	 */
	private boolean useCache = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addView(R.layout.activity_archivelist);
        Bundle bundle = this.getIntent().getExtras();
        this.title = bundle.getString("title");
        this.url = bundle.getString("url");
        // params travel as a Serializable extra and are cast back here, so any type put by launch
        // must be a DataLoader.Params.
        this.params = (DataLoader.Params)bundle.getSerializable("params");
        // Bundle.getBoolean reads a missing flag as false.
        this.auth = bundle.getBoolean("auth");
        this.forceLogin = bundle.getBoolean("forceLogin");
        this.init();
	}
	
	private void init(){
		this.setTitle(this.title, false);
		this.setBackButton(null);
		this.setSearchButton();
		LoaddingView loaddingView = (LoaddingView)this.findViewById(R.id.activity_main_archivelist_root);
		// Single-element arrays feed the parallel-array load API; being final, the listener can
		// read the same values back.
		final String[] urlList = { this.url };
		final DataLoader.Params[] paramsList = { this.params };
		final Boolean[] authList = { this.auth };
		final Boolean[] forceLoginList = { this.forceLogin };
		final Boolean[] useCacheList = { this.useCache };
		final LoaddingView.OnLoadListener listener = new LoaddingView.OnLoadListener() {
			
			@Override
			public void success(int i, byte[] content, View contentView) {}
			
			@Override
			public boolean allSuccess(byte[][] content, View contentView) {
				// The loaded content view must be an AutoLoadListView in the layout, or this cast
				// throws.
				AutoLoadListView list = (AutoLoadListView)contentView;
				// The original URL, params and auth flags are passed along with the data, so the
				// binder gets the exact settings of this request.
				DataBinder.toArchiveList(ArchiveList.this.context, list, JsonData.Load(StringTool.fromBytes(content[0])), urlList[0], paramsList[0], authList[0], forceLoginList[0]);
				return true;
			}
			
			@Override
			public void error(int code) {
				ArchiveList.this.popToast("数据加载错误");
			}
		};
		loaddingView.load(urlList, paramsList, authList, forceLoginList, useCacheList, listener);
	}
	
	/**
	 * Keys written here must match the ones onCreate reads; params must be serializable to fit in
	 * the bundle.
	 */
	public static void launch(Context context, String title, String url, DataLoader.Params params, boolean auth, boolean forceLogin) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("url", url);
		bundle.putSerializable("params", params);
		bundle.putBoolean("auth", auth);
		bundle.putBoolean("forceLogin", forceLogin);
		Intent intent = new Intent(context, ArchiveList.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
}
