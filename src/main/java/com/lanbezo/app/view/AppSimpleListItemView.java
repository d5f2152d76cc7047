/*
 * A compact app row that shows a title, an icon and a download count. Its download button follows
 * the same rules as the full app row: it is hidden unless the URL is http or https. The icon is
 * loaded asynchronously and guarded by the URL kept in the icon's tag. Unlike the full row, the
 * background, click listener and aid tag all sit on this layout itself rather than on the inflated
 * child. setData must run after construction, and a click opens the app screen for the stored aid.
 */
package com.lanbezo.app.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbezo.app.APKButtonBinder;
import com.lanbezo.app.DataLoader;
import com.lanbezo.app.R;
import com.lanbezo.app.activity.App;
import com.jaldatec.android.data.Data;
import com.jaldatec.android.network.AsyncImageLoader;

public class AppSimpleListItemView extends LinearLayout{
	private Context context;
	private Handler handler;
	private View v;
	private TextView title;
	private ImageView icon;
	private TextView info;
	private TextView btn;
	private Drawable color_white = null;
	private String downloadUrl;
	private String packageName;
	private int aid;
	
	public AppSimpleListItemView(Context context) {
		super(context);
		init();
	}
	
	public AppSimpleListItemView(Context context,AttributeSet attrs) {
		super(context,attrs);
		init();
	}
	
	private void init(){
		context = getContext();
		v = inflate(context, R.layout.view_appsimplelistitemview, null);
		title = (TextView)v.findViewById(R.id.view_appsimplelistitemview_title);
		icon = (ImageView)v.findViewById(R.id.view_appsimplelistitemview_icon);
		info = (TextView)v.findViewById(R.id.view_appsimplelistitemview_info);
		btn = (TextView)v.findViewById(R.id.view_appsimplelistitemview_btn);
		
		// A separate drawable instance per row, so rows do not share the resource's drawable
		// state.
		color_white = this.getResources().getDrawable(R.drawable.color_white).getConstantState().newDrawable();
		this.setBackgroundDrawable(color_white);
		this.setClickable(true);
		// The listener is attached to this layout, which is why setData tags this and not v.
		this.setOnClickListener(itemClickListener);
		this.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		if(handler == null){
			handler = new Handler();
		}
		APKButtonBinder.toTextView(btn, handler);
		imgCallback = new AsyncImageLoader.ImageCallback(){
	    	@Override
	        public void imageLoaded(Drawable imageDrawable, String imageUrl) {
	          // Applies the image only if the tag still holds this URL, so results that arrive
	          // after the row was reused are dropped.
	          if(imageUrl.equals(icon.getTag())){
	        	  icon.setImageDrawable(imageDrawable);
	          }
	        }
	    };
		// The requestable gets its own new Handler rather than the one bound to the button.
		requestable = DataLoader.getAsyncRequestable(null,new Handler());
	}

	public void setData(Data data){
		aid = data.get("aid").toInt();
		
		Data down = data.get("download");
		// A null or Data.NULL download entry hides the button.
		if(down==null || down == Data.NULL){
			btn.setVisibility(View.GONE);
		}else{
			downloadUrl = data.get("download").get("url").toString();
			if(downloadUrl==null || !downloadUrl.startsWith("http://") && !downloadUrl.startsWith("https://")){
				btn.setTag(null);
				btn.setVisibility(View.GONE);
			}else{
				// The full record rides on the visible button's tag; the tag is cleared when the
				// button is hidden.
				btn.setTag(data);
				btn.setVisibility(View.VISIBLE);
				packageName = data.get("download").get("package").toString();
				APKButtonBinder.observe(packageName, downloadUrl);
			}
		}
		
		title.setText(data.get("title").toString());
		String iconurl = data.get("thumbpic").toString();
		// The image is reloaded only for a new URL, with the old icon cleared so it is not shown
		// in the meantime.
		if(!iconurl.equals(icon.getTag())){
			icon.setTag(iconurl);
			icon.setImageDrawable(null);
			AsyncImageLoader.loadDrawable(context,iconurl , imgCallback,DataLoader.DENSITY,icon.getWidth(),icon.getHeight(),requestable);
		}

		// Only the download count is shown here, without the size.
		info.setText(data.get("click").toInt()+"次下载 ");
		
		// The aid is boxed to Integer, matching the cast in the listener.
		this.setTag(aid);
	}
	
	
	private AsyncImageLoader.ImageCallback imgCallback ;
    private AsyncImageLoader.AsyncRequestable requestable;
    
	private static OnClickListener itemClickListener = new OnClickListener() {
		public void onClick(View v) { 
			Object aid = v.getTag();
			// Before setData runs, the tag is null and the click is ignored.
			if(aid!=null){
				App.launch(v.getContext(), (Integer)aid);
			}
		}
	};
	
}
