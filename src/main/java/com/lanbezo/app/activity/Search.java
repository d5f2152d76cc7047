/*
 * Search screen that switches between a panel of recent keywords and a panel of results.
 * Submitting a keyword with Enter or the zoom button records it in KeywordList and then calls
 * search. Tapping a history row calls search directly, so the history order is left as it was.
 * search hides the keyboard, moves focus off the field and loads results through LoaddingView,
 * whose callback hands the parsed reply to showAppList. Focusing the field again calls
 * showKeywordList, which fills the rows built in init from the list KeywordList keeps in a file
 * cache.
 */
package com.lanbezo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbezo.app.DataLoader;
import com.lanbezo.app.R;
import com.lanbezo.app.view.AppListItemView;
import com.lanbezo.app.view.AutoLoadListView;
import com.lanbezo.app.view.LoaddingView;
import com.jaldatec.android.cache.Cacheable;
import com.jaldatec.android.cache.FileCache;
import com.jaldatec.android.data.Data;
import com.jaldatec.android.data.adapter.DataAdapter;
import com.jaldatec.android.data.formater.JsonData;
import com.jaldatec.android.tool.StringTool;
import com.jaldatec.android.tool.UnitTool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class Search extends Base
{
	InputMethodManager inputManager = null;
	KeywordList keywordList = null;
	String last = null;
	/**
	 * Template drawable; each history row gets its own copy, made from its constant state.
	 */
	Drawable itemBackground = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addView(R.layout.activity_search);
		init();
	}
	
	private void init()
	{
		// On API 19 and up, the status bar height is read by reflection from the platform's
		// internal dimension. When it is positive, the status bar is made translucent and the
		// title bar is pushed down by that height so it is not drawn under it. Any failure in the
		// lookup leaves the window and layout unchanged.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
            int statusBarHeight = -1;  

            try //适配4.4以上版本沉浸式状态栏  
            {  
                Class<?> clazz = Class.forName("com.android.internal.R$dimen");  
                Object object = clazz.newInstance();  
                Field field = clazz.getField("status_bar_height");  
                statusBarHeight = getResources().getDimensionPixelSize(Integer.parseInt(field.get(object).toString()));  
            
                if(statusBarHeight > 0)
                {  
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);   

    			    View bar = findViewById(R.id.activity_search_titlebar);
    			    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)bar.getLayoutParams();
    			    params.topMargin = statusBarHeight;
    			    bar.setLayoutParams(params);
                }  
            }  
            catch(Exception e)
            {
            }            
		}		
		
		// Loads saved keywords from the cache under this key; it must exist before any listener
		// below can call add or list.
		keywordList = new KeywordList("searchlist");
		
		inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);		
		itemBackground = resources.getDrawable(R.drawable.color_white);
		
		ImageButton button = (ImageButton)findViewById(R.id.activity_search_back);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(
			new View.OnClickListener()
			{				
				@Override
				public void onClick(View v)
				{
					goBack();					
				}
			}
		);
		
		final EditText keyword = (EditText)findViewById(R.id.activity_search_bar_keyword_text);
		keyword.setOnKeyListener(
			new View.OnKeyListener()
			{				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// Only the key release triggers a search, so one press of Enter searches once,
					// and an empty field is ignored. Returning false leaves the event to the
					// field's default handling.
					if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
					{
						String item = keyword.getText().toString();
						if(!item.equals(""))
						{
							keywordList.add(item);
							search(item);
						}						
					}
					
					return false;
				}
			}
		);
		keyword.setOnFocusChangeListener(
			new View.OnFocusChangeListener()
			{				
				@Override
				public void onFocusChange(View view, boolean hasFocus)
				{
					// Each time the field gains focus, the history panel replaces the results.
					// search moves focus away, so the next tap on the field fires this again.
					if(hasFocus)
					{
						showKeywordList();
					}					
				}
			}
		);
		
		findViewById(R.id.activity_search_bar_keyword_zoom).setOnClickListener(
			new View.OnClickListener()
			{				
				@Override
				public void onClick(View v)
				{
					String item = keyword.getText().toString();
					if(!item.equals(""))
					{
						keywordList.add(item);
						search(item);
					}		
				}
			}
		);
		
        // Runs once, 200 ms after init, on the Timer's own thread; the cancel inside the task
        // stops that thread after the single run.
        final Timer timer = new Timer();
        timer.schedule(
			new TimerTask()
			{
				@Override
				public void run()
				{
					inputManager.showSoftInput(keyword, 0); 
					timer.cancel();
				}
			},
			200
		);
        
        // History rows call search without keywordList.add, so picking an old keyword does not
        // move it to the front.
        View.OnClickListener keywordItemClick = new View.OnClickListener()
        {			
			@Override
			public void onClick(View v)
			{
				String item = ((TextView)v).getText().toString();
				keyword.setText(item);
				search(item);		
			}
		};
		
		LinearLayout keywordListView = (LinearLayout)findViewById(R.id.activity_search_keywordlist);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UnitTool.DipToPixels(context, 40)); 
		params.setMargins(0, 0, 0, UnitTool.DipToPixels(context, 0.5f));
		
		int padding = UnitTool.DipToPixels(context, 6);
		
        // Exactly keywordListSize rows are made here, all hidden at first. showKeywordList only
        // fills and shows them by index, so this count must cover the longest list the history can
        // hold.
        for(int i = 0; i < KeywordList.keywordListSize; ++i)
        {
        	TextView tv = new TextView(context);
        	tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        	tv.setVisibility(View.GONE);
        	tv.setGravity(Gravity.CENTER_VERTICAL);
        	tv.setPadding(padding, padding, padding, padding);
        	tv.setBackgroundDrawable(itemBackground.getConstantState().newDrawable());
        	tv.setOnClickListener(keywordItemClick);
        	tv.setClickable(true);
        	
        	keywordListView.addView(tv, params);
        }	
	}
	
	/**
	 * Writes the keywords, newest first, into the prebuilt rows and hides the rest. With three
	 * saved keywords, rows 0 to 2 show and rows 3 to 9 are GONE. adjust keeps the list at ten or
	 * fewer, so getChildAt stays within the ten rows.
	 */
	private void showKeywordList()
	{
		findViewById(R.id.activity_search_result).setVisibility(View.GONE);
		findViewById(R.id.activity_search_keyword).setVisibility(View.VISIBLE);
		
		LinearLayout root = (LinearLayout)findViewById(R.id.activity_search_keywordlist);
		 
		String[] list = keywordList.list();
		
		int i = 0;
		for(String keyword : list)
		{
			TextView item = (TextView)root.getChildAt(i);
			item.setText(keyword);
			item.setTextColor(resources.getColor(R.color.maintext));
			item.setVisibility(View.VISIBLE);
			
			i++;
		}
		
		for(; i < KeywordList.keywordListSize; ++i)
		{
			TextView item = (TextView)root.getChildAt(i);
			item.setVisibility(View.GONE);
		}
	}
	
	private void search(String keyword)
	{
		// Both the keyboard path and history rows land here, so the field is set again. The
		// keyboard is hidden and focus moves to a separate view so the field loses focus.
		EditText keywordField = (EditText)findViewById(R.id.activity_search_bar_keyword_text);
		keywordField.setText(keyword);
		inputManager.hideSoftInputFromWindow(keywordField.getWindowToken(), 0);
		findViewById(R.id.activity_search_bar_focus).requestFocus();
		
		findViewById(R.id.activity_search_keyword).setVisibility(View.GONE);
		LoaddingView resultView = (LoaddingView)findViewById(R.id.activity_search_result);
		resultView.setVisibility(View.VISIBLE);
		
        final DataLoader.Params params = new DataLoader.Params();
        params.add("type", "game");
        params.add("keyword", keyword);
        params.add("a", "app");
        params.add("android", "1");
        
		// LoaddingView takes parallel arrays with one entry per request; index 0 of each array
		// describes this single search, and caching is off for it.
		final String[] urlList = new String[]{"http://api.gamehub.example/search/"};
		final DataLoader.Params[] paramsList = new DataLoader.Params[]{params};
		final Boolean[] authList = new Boolean[]{false};
		final Boolean[] forceLoginList = new Boolean[]{false};
		final Boolean[] useCacheList = new Boolean[]{false};
		
		LoaddingView.OnLoadListener listener = new LoaddingView.OnLoadListener() 
		{
			@Override
			public void success(int index, byte[] content, View contentView)
			{
			}

			@Override
			public boolean allSuccess(byte[][] content, View contentView)
			{	
				// content[0] is the body of the only request. A reply whose data array is empty
				// shows a toast instead of a list.
				AutoLoadListView list = (AutoLoadListView)contentView;
				Data data = JsonData.Load(StringTool.fromBytes(content[0]));
				Data dd = data.get("data");
				if(dd.getLength() > 0)
				{
					showAppList(context, list, data, urlList[0], paramsList[0], authList[0], forceLoginList[0]);
				}
				else
				{
					popToast("没有搜索到任何内容");
				}
								
				return true;
			}

			@Override
			public void error(int code)
			{
				popToast("数据加载错误");
			}			
		};
		
		resultView.load(urlList, paramsList, authList, forceLoginList, useCacheList, listener);
		
		if(!keyword.equals(last))
		{
			last = keyword;
		}
	}
	
    /**
     * Binds the data array of initData to the list through a DataAdapter. getView reuses the
     * recycled row when there is one and otherwise builds an AppListItemView with 6 dp side
     * padding, then sets its data. The list's total is set to the number of items in this first
     * page.
     */
    public final static void showAppList(final Context context, final AutoLoadListView view, final Data initData, final String url, final DataLoader.Params params, final boolean auth, final boolean forceLogin)
	{		
		final int padding = UnitTool.DipToPixels(context, 6);
		
		DataAdapter adapter = new DataAdapter(
			context,
			new DataAdapter.EventListener()
			{
				@Override
				public View getView(int position, Data data, View convertView, ViewGroup parent)
				{					
					AppListItemView root = (AppListItemView)convertView;
					if(root == null)
					{
						root = new AppListItemView(context);						
						root.setPadding(padding, 0, padding, 0);				
					}
						
					root.setData(data);
											
					return root;
				}
				
				@Override
				public void onDataChanged(Data[] data)
				{					
				}
			}
		);
		
		view.setAdapter(adapter);
		view.setSelector(new ColorDrawable(Color.TRANSPARENT));
		view.setTotal(initData.get("data").getLength());
		adapter.addDataRange(initData.get("data"));
		adapter.notifyDataSetChanged();
	}
    
	public static void launch(Context context)
	{
		Intent intent = new Intent(context, Search.class);
		
        context.startActivity(intent);
	}
	
	/**
	 * Keyword history, newest first, held in a LinkedList and written through to a file cache
	 * named "system" under cacheKey.
	 */
	class KeywordList implements java.io.Serializable
	{
		public final static int keywordListSize = 10;
		
		private static final long serialVersionUID = 1L;
		
		private LinkedList<String> queue = null;
		private String cacheKey = null;
		private Cacheable<LinkedList<String>> cache = null;
		
		@SuppressWarnings({"unchecked", "rawtypes"})
		public KeywordList(String cacheKey)
		{
			this.cacheKey = cacheKey;
			cache = new FileCache(context, "system");
			// A missing entry comes back as null and starts an empty list; adjust also brings a
			// stored list back within its rules.
			queue = cache.get(cacheKey, null);
			if(queue == null)
			{
				queue = new LinkedList<String>();
			}
						
			adjust();
		}
		
		/**
		 * Removes duplicates first and trims to the size limit after, so up to ten distinct
		 * keywords stay.
		 */
		private void adjust()
		{
			HashSet<String> set = new HashSet<String>();
			ArrayList<String> newList = new ArrayList<String>();
			for(String item : queue)
			{
				if(set.add(item))
				{
					newList.add(item);
				}
			}
			
			queue.clear();
			queue.addAll(newList);
			while(queue.size() > keywordListSize)
			{
				queue.removeLast();
			}	
		}
		
		public void add(String keyword)
		{
			// Adding at the front and then removing duplicates moves a repeated keyword to the
			// top: [b, a, c] plus a gives [a, b, a, c], which becomes [a, b, c]. An eleventh
			// distinct keyword pushes the oldest off the end.
			queue.addFirst(keyword);
			adjust();
			
			// The whole list is written back after every change, so the history outlives the
			// activity.
			cache.insert(cacheKey, queue, null, 0x3fffffff);
		}
		
		public String[] list()
		{
			String[] ret = new String[queue.size()];
			return queue.toArray(ret);
		}
	}
}
