/*
 * Shows a list of apps fetched from a URL and parameters supplied by launch. onCreate restores the
 * title, URL, params and login flags from the Intent extras. init then issues one request through
 * the root LoaddingView and hands the parsed JSON to DataBinder.toAppList, which fills the
 * AutoLoadListView.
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
import com.jaldatec.android.data.Data;
import com.jaldatec.android.data.formater.JsonData;
import com.jaldatec.android.tool.StringTool;

public class AppList extends Base {

    private String title, url;
    private DataLoader.Params params;
    /**
     * useCache is the only flag not carried in the extras, so it stays false; onCreate overwrites
     * auth and forceLogin.
     */
    private boolean auth, forceLogin, useCache = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addView(R.layout.activity_applist);

        Bundle bundle = getIntent().getExtras();

        title = bundle.getString("title");
        url = bundle.getString("url");
        // params travels as a Serializable extra, matching putSerializable in launch.
        params = (DataLoader.Params) bundle.getSerializable("params");
        auth = bundle.getBoolean("auth");
        forceLogin = bundle.getBoolean("forceLogin");
        
        init();
    }

    private void init() {
        setTitle(title, false);
        setBackButton(null);
        setSearchButton();

        LoaddingView loaddingView = (LoaddingView) findViewById(R.id.activity_main_applist_root);

        // One-element parallel arrays describe a single request, whose body the loader reports as
        // content[0].
        final String[] urlList = { url };
        final DataLoader.Params[] paramsList = { params };
        final Boolean[] authList = { auth };
        final Boolean[] forceLoginList = { forceLogin };
        final Boolean[] useCacheList = { useCache };

        LoaddingView.OnLoadListener listener = new LoaddingView.OnLoadListener() {
            @Override
            public void success(int i, byte[] content, View view) {}

            @Override
            public boolean allSuccess(byte[][] content, View view) {
                
                AutoLoadListView list = (AutoLoadListView) view;
                
                Data data = JsonData.Load(StringTool.fromBytes(content[0]));
                // The binder gets the same URL, params and flags that this first request used.
                DataBinder.toAppList(context, list, data, urlList[0], paramsList[0], authList[0], forceLoginList[0]);
                
                return true;
            }

            @Override
            public void error(int i) {
                popToast("数据加载错误");
            }
        };

        loaddingView.load(urlList, paramsList, authList, forceLoginList, useCacheList, listener);
    }

    /**
     * Each argument goes into the Intent extras under the key that onCreate reads back.
     */
    public static void launch(Context context, String title, String url, DataLoader.Params params, boolean auth, boolean forceLogin) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        bundle.putSerializable("params", params);
        bundle.putBoolean("auth", auth);
        bundle.putBoolean("forceLogin", forceLogin);
        Intent intent = new Intent(context, AppList.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
