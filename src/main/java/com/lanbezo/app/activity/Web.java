/*
 * Shows one web page in a WebPageView and keeps the title bar in step with the loaded page. Links
 * go through UrlMethod.launch, and downloads go through UrlMethod.launchBrowser. The lifecycle
 * pauses and resumes the web view by reflection. It also brackets each visible span with Count
 * start and end events that share the same page name and the same url and title properties.
 */
package com.lanbezo.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanbezo.app.Count;
import com.lanbezo.app.R;
import com.lanbezo.app.UrlMethod;
import com.jaldatec.android.view.WebPageView;

import java.lang.reflect.Method;
import java.util.HashMap;

public class Web extends Base
{
	private String title = null;
	private String url = null;
	private WebPageView wv = null;
	
	/**
	 * Event name and properties are passed to both Count calls so that each start pairs with its
	 * end.
	 */
	private String pageName = "浏览网页";
	private HashMap<String, String> pageProperty = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addView(R.layout.activity_web);
        
        // Expects the title and url extras written by launch.
        Bundle bundle = getIntent().getExtras();
        title = bundle.getString("title");
        url = bundle.getString("url");
        
        pageProperty = new HashMap<String, String>();
        pageProperty.put("url", url);
        pageProperty.put("title", title);
		
		init();
	}
	
	@Override
	public void onBackPressed()
	{
		try
		{
			// The method is looked up by name at run time; if the lookup or the call fails, the
			// exception is ignored and Back still proceeds.
			Method method = wv.getClass().getMethod("onPause");
			method.invoke(wv, (Object[])null);
		}
		catch(Exception e)
		{
		}
		
		// Back moves through the page history before it leaves the screen. The web view was
		// paused above, so when it only goes back a page it is resumed again.
		if(wv.canGoBack())
		{
			wv.goBack();
			wv.onResume();
		}
		else
		{
			finish();
		}
	}
	
	@Override
	protected void onPause()
	{	
		try
		{
			Method method = wv.getClass().getMethod("onPause");
			method.invoke(wv, (Object[])null);
		}
		catch(Exception e)
		{			
		}
		
		// Ends the analytics span before the superclass pause, matching the start in onResume.
		Count.kitOnEventEnd(this, pageName, pageProperty);
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{		
		try
		{
			Method method = wv.getClass().getMethod("onResume");
			method.invoke(wv, (Object[])null);
		}
		catch(Exception e)
		{
		}
		
		Count.kitOnEventStart(this, pageName, pageProperty);
		
		super.onResume();
	}	
	
	@SuppressLint("SetJavaScriptEnabled")
	private void init()
	{
		setTitle(title, false);
		setBackButton(null);
		setSearchButton();
				
		wv = (WebPageView)findViewById(R.id.activity_web_web);

        wv.setWebViewClient(
    		new WebViewClient()
    		{
    			@Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
    				// Under the WebViewClient contract, true means the app handled the link and
    				// the web view will not load it, while false lets the web view load it itself.
    				return UrlMethod.launch(context, wv, url);
    			}
    			
    			@Override
                public void onPageFinished(WebView view, String u)
    			{
    				// Replaces the title passed at launch with the page's own title once loading
    				// finishes.
    				setTitle(view.getTitle(), false);
    			}
    		}
        );
        wv.setDownloadListener(
        	new DownloadListener()
        	{				
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
				{
					// The web view does not download here; the url is handed to
					// UrlMethod.launchBrowser instead.
					UrlMethod.launchBrowser(context, url);
				}
			}
        );
		
        wv.loadUrl(url);
	}
	
	public static void launch(Context context, String title, String url)
	{
		Bundle bundle = new Bundle();
		
        bundle.putString("title", title);
        bundle.putString("url", url);
		
		Intent intent = new Intent(context, Web.class);
        intent.putExtras(bundle);
        
        context.startActivity(intent);
	}
}
