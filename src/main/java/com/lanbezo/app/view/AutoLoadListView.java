/*
 * A ListView that asks for more rows when the user stops scrolling at the end. The caller's
 * adapter is wrapped in an internal forwarding BaseAdapter. Change notifications from the caller's
 * adapter are posted to a Handler, which refreshes the wrapper, clears the loading flag and adds
 * or removes a loading footer. total has two modes: zero or above is the expected item count, and
 * below zero is minus the page size, where a short page marks the end. setDataLoadAction installs
 * a loader that sends a page number under pageField through DataLoader and appends parsed results
 * to a DataAdapter. Because that loader reads total once when it is created, setTotal should come
 * first.
 */
package com.lanbezo.app.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanbezo.app.DataLoader;
import com.lanbezo.app.R;
import com.lanbezo.sdk.User;
import com.jaldatec.android.data.Data;
import com.jaldatec.android.data.adapter.DataAdapter;
import com.jaldatec.android.data.formater.JsonData;
import com.jaldatec.android.tool.StringTool;

public class AutoLoadListView extends ListView {
	public AutoLoadListView(Context context) {
		super(context);
		initAdapter();
		initLoaddingView();
		initScroll();
	}
	
	public AutoLoadListView(Context context,AttributeSet attrs) {
		super(context,attrs);
		initAdapter();
		initLoaddingView();
		initScroll();
	}
	
	private LinearLayout headerView = null;
	private View loaddingView = null;
	private ListAdapter adapter = null;
	private BaseAdapter baseAdapter = null;
	private boolean  isLoadding = false;
	private String pageField = "PageNo";
	private int total = 0;
	
	private OnLoadListener loadListener = null;
	private Handler handler = null;
	
	private void initAdapter(){
		handler = new Handler();
		baseAdapter = new BaseAdapter(){
			@Override
			public int getCount() {
				// Each method forwards to the caller's adapter, and with no adapter set the list
				// is empty.
				return adapter==null ? 0 : adapter.getCount();
			}

			@Override
			public Object getItem(int position) {
				return adapter==null ? null : adapter.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return adapter==null ? 0 : adapter.getItemId(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return adapter==null ? null : adapter.getView(position, convertView, parent);
			}
			
		};
		
		// Header container and a temporary footer are attached before the wrapping adapter is set
		headerView = new LinearLayout(this.getContext());
		View tempFooter = new View(this.getContext());
		// super is used because the override below puts headers inside headerView instead of
		// adding them to the list.
		super.addHeaderView(headerView);
		// With a footer present when setAdapter runs, ListView wraps baseAdapter in its header and
		// footer adapter. That lets the loading footer be added and removed later; the placeholder
		// footer is then dropped.
		addFooterView(tempFooter);
		super.setAdapter(baseAdapter);
		removeFooterView(tempFooter);
	}
	
	private void initLoaddingView(){
		loaddingView = LayoutInflater.from(this.getContext()).inflate(R.layout.view_autoloadlistview_loadding, null);
	}
	
	private void initScroll(){
		this.setOnScrollListener(new OnScrollListener(){  
            // Set by onScroll and read when scrolling settles.
            boolean isLastRow = false;  
          
            @Override  
            public void onScroll(AbsListView view,  
                    int firstVisibleItem, int visibleItemCount,  
                    int totalItemCount) {  
                // totalItemCount counts header and footer rows too. For example, first row 8 with
                // 5 visible out of 13 counts as the last row.
                if ((firstVisibleItem + visibleItemCount == totalItemCount)  
                        && totalItemCount > 0) {  
                    isLastRow = true;  
                }else{
                	isLastRow =false;
                }
            }  
          
            @Override  
            public void onScrollStateChanged(AbsListView view,  
                    int scrollState) {  
                // Loads only when scrolling has settled on the last row and no load is pending;
                // isLoadding is cleared when the adapter reports a change or the request fails.
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && isLastRow && !isLoadding) {  
                	if(loadListener!=null){
                		isLoadding = true;
                    	// baseAdapter's count is the number of data items loaded so far, excluding
                    	// headers and footers.
                    	loadListener.load(baseAdapter.getCount());
                	}
                }  
            }  
        });
	}
	
	private void adjustLoaddingView(){
		if(loaddingView!=null){
			// The footer stays while in page-size mode, or while fewer items are loaded than
			// total. For example, with total 50 it stays at 20 items and goes at 50. With the
			// default total of 0, the footer is removed.
			if(total<0 || ( adapter!=null && adapter.getCount() < total) ){
				// Adds the footer only when there are no footers, so it is never added twice.
				if(this.getFooterViewsCount() == 0){
					this.addFooterView(loaddingView);
				}
			}else{
				// Once everything is loaded, the flag stays set so that scrolling no longer starts
				// loads; onChanged clears it only for this method to set it again.
				isLoadding = true;
				this.removeFooterView(loaddingView);
			}
		}
	}
	
	
	public void setLoaddingView(View view){
		this.loaddingView = view;
		adjustLoaddingView();
	}
	
	/**
	 * A negative value means the page size, for example -20; zero or above means the total number
	 * of items.
	 */
	public void setTotal(int total){
		this.total = total;
		adjustLoaddingView();
	}
	
	public void setPageField(String field){
		// Defaults to "PageNo".
		this.pageField = field;
	}
	
	public void setOnLoadListener(OnLoadListener listener){
		this.loadListener = listener;
	}
	
	@Override
	public void setAdapter(ListAdapter adapter){
		// An empty header container is removed so that it does not take up a blank row.
		if(headerView.getChildCount()==0){
			this.removeHeaderView(headerView);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(new DataSetObserver(){

			@Override
			public void onChanged() {
				// Posted so the wrapper refresh and footer changes run on this view's handler
				// thread, whichever thread sent the notification.
				handler.post(new Runnable(){
					@Override
					public void run() {
						baseAdapter.notifyDataSetChanged();
						isLoadding = false;
						adjustLoaddingView();
					}
				});
			}
		});
		adjustLoaddingView();
	}
	
	@Override
	public void addHeaderView(View header){
		headerView.addView(header);
	}
	
	public void setDataLoadAction(DataAdapter adapter,String url,DataLoader.Params params,User user,DataLoader.OnLoadListener listener,ActionCallback<Data> callback){
		// Caching is on by default.
		this.setDataLoadAction(adapter, url, params, user, true, listener, callback);
	}
	
	public void setDataLoadAction(final DataAdapter adapter,final String url,final DataLoader.Params params,final User user,final boolean useCache,final DataLoader.OnLoadListener listener,final ActionCallback<Data> callback){
		this.setOnLoadListener(new OnLoadListener(){
			// Counting mode starts at 1 and requests 2 first, treating page 1 as already loaded.
			// With total -20, the counter starts at 0 and sends 20, 40 and so on.
			int pageNo = AutoLoadListView.this.total>=0 ? 1 : 0;
			@Override
			public void load(int startIndex) {
				// When no params are given, each load builds a fresh Params.
				DataLoader.Params p =  params;
				if(p==null){
					p = new DataLoader.Params();
				}
				// A negative total holds the page size; the page counter then advances by that amount
				if(AutoLoadListView.this.total>=0){
					pageNo++;
				}else{
					pageNo += -AutoLoadListView.this.total;
				}
				p.add(pageField,String.valueOf(pageNo));
				DataLoader.request(url,p, user, new DataLoader.OnLoadListener(){
					@Override
					public Handler getHandler() {
						return AutoLoadListView.this.handler;
					}

					@Override
					public void LoadSuccess(String url, byte[] content,
							String cacheFile) {
						// The response is parsed as JSON, and the callback may reorder or replace
						// the result before it is appended.
						Data data = JsonData.Load(StringTool.fromBytes(content));
						if(callback!=null){
							data = callback.sort(data);
						}
						adapter.addDataRange(data);
						// A page shorter than the page size marks the end: total becomes the item
						// count and switches to counting mode. For example, 7 rows against a page
						// size of 20, with 47 items, sets total to 47.
						if(AutoLoadListView.this.total<0 && data.getLength()<-AutoLoadListView.this.total ){
							AutoLoadListView.this.total = adapter.getCount();
						}
						// If this DataAdapter is the one given to setAdapter, the observer then
						// clears isLoadding and updates the footer.
						adapter.notifyDataSetChanged();
						if(listener!=null){
							listener.LoadSuccess(url, content, cacheFile);
						}
					}

					@Override
					public void LoadError(String url, int code) {
						// The failed page is asked for again on the next scroll to the end.
						pageNo -= AutoLoadListView.this.total>=0 ? 1 : -AutoLoadListView.this.total;
						isLoadding = false;
						if(listener!=null){
							listener.LoadError(url, code);
						}
					}
				},
				useCache);
			}
		});
	}
	
	/**
	 * startIndex is the number of items already loaded; the loader from setDataLoadAction ignores
	 * it and uses its own page counter.
	 */
	public interface OnLoadListener{
		public void load(int startIndex);
	}
	
	/**
	 * Whatever sort returns is what gets appended, so it may filter or replace the parsed data.
	 */
	public interface ActionCallback<T>{
		public T sort(T data);
	}
	
}
