/*
 * List screen that shows one remote list described entirely by its launch extras. launch packs
 * title, url, params, auth and forceLogin into a Bundle, and onCreate reads them back under the
 * same keys before init runs. init issues a single request through LoaddingView and hands the
 * parsed JSON, with the same request settings, to DataBinder.toSunflowerList.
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

public class SunflowerList extends Base
{
	private String title;
	private String url;
	private DataLoader.Params params;
	private boolean auth;
	private boolean forceLogin;
	/**
	 * Never reassigned here, so every load skips the cache.
	 */
	private boolean useCache = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addView(R.layout.activity_sunflowerlist);
        
        // Keys must match those written in launch; params come back as the Serializable put there.
        Bundle bundle = getIntent().getExtras();
        title = bundle.getString("title");
        url = bundle.getString("url");
        params = (DataLoader.Params)bundle.getSerializable("params");
        auth = bundle.getBoolean("auth");
        forceLogin = bundle.getBoolean("forceLogin");
		
		init();
	}
	
	private void init()
	{	
		setTitle(title, false);
		setBackButton(null);
		setSearchButton();
		
		final LoaddingView loaddingView = (LoaddingView)findViewById(R.id.activity_main_sunflowerlist_root);		
		
	    // One-element parallel arrays: index 0 of each describes the single request, and the same
	    // values are passed on to the binder.
	    final String[] urlList = new String[]{url};
	    final DataLoader.Params[] paramsList = new DataLoader.Params[]{params};
	    final Boolean[] authList = new Boolean[]{auth};
	    final Boolean[] forceLoginList = new Boolean[]{forceLogin};
	    final Boolean[] useCacheList = new Boolean[]{useCache};
	    
        LoaddingView.OnLoadListener listener = new LoaddingView.OnLoadListener() 
        {
			@Override
			public void success(int index, byte[] content, View contentView)
			{
			}

			@Override
			public boolean allSuccess(byte[][] content, View contentView)
			{	
				AutoLoadListView list = (AutoLoadListView)contentView;
				
				// content[0] is the body of the only request, decoded to a string and parsed as
				// JSON before binding.
				DataBinder.toSunflowerList(context, list, JsonData.Load(StringTool.fromBytes(content[0])), urlList[0], paramsList[0], authList[0], forceLoginList[0]);
				return true;
			}

			@Override
			public void error(int code)
			{
				popToast("数据加载错误");
			}			
		};
		
        loaddingView.load(urlList, paramsList, authList, forceLoginList, useCacheList, listener);
	}
	
	/**
	 * Starts the screen with these values as extras; params must be Serializable to go into the
	 * Bundle.
	 */
	public static void launch(Context context, String title, String url, DataLoader.Params params, boolean auth, boolean forceLogin)
	{
        Bundle bundle = new Bundle();
        
        bundle.putString("title", title);
        bundle.putString("url", url);
        bundle.putSerializable("params",  params);
        bundle.putBoolean("auth", auth);
        bundle.putBoolean("forceLogin", forceLogin);
		
		Intent intent = new Intent(context, SunflowerList.class);
        intent.putExtras(bundle);
        
        context.startActivity(intent);
	}
}
