/*
 * A list row that shows one app record, filled in by setData from a Data record: title, icon,
 * rating marker, download count and size, description and a status marker. The icon loads
 * asynchronously, and the icon's tag holds the URL last asked for. The load callback applies only
 * a drawable whose URL still matches that tag, so a reused row never shows an older record's
 * image. The download button is bound by APKButtonBinder to the Handler made in init, and it is
 * shown only for an http or https download URL. A shared static click listener reads the aid
 * stored on the inflated view and opens the app screen.
 */
package com.lanbezo.app.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbezo.app.APKButtonBinder;
import com.lanbezo.app.DataLoader;
import com.lanbezo.app.R;
import com.lanbezo.app.activity.App;
import com.jaldatec.android.data.Data;
import com.jaldatec.android.network.AsyncImageLoader;

public class AppListItemView extends LinearLayout{
	private Context context;
	private Handler handler = null;
	private View v;
	private TextView title;
	private ImageView icon;
	private View elite;
	private TextView info;
	private TextView desc;
	private ImageView status;
	private TextView btn;
	private Drawable color_white = null;
	private String downloadUrl;
	private String packageName;
	private int aid;
	
	public AppListItemView(Context context) {
		super(context);
		init();
	}
	
	public AppListItemView(Context context,AttributeSet attrs) {
		super(context,attrs);
		init();
	}
	
	private void init(){
		context = getContext();
		v = inflate(context, R.layout.view_applistitemview, null);
		title = (TextView)v.findViewById(R.id.view_applistitemview_title);
		icon = (ImageView)v.findViewById(R.id.view_applistitemview_icon);
		elite = v.findViewById(R.id.view_applistitemview_elite);
		info = (TextView)v.findViewById(R.id.view_applistitemview_info);
		desc = (TextView)v.findViewById(R.id.view_applistitemview_desc);
		
		status = (ImageView)v.findViewById(R.id.view_applistitemview_status);
		btn = (TextView)v.findViewById(R.id.view_applistitemview_btn);
		
		// A new drawable from the constant state gives this row its own background instance
		// instead of sharing the drawable held by the resource.
		color_white = this.getResources().getDrawable(R.drawable.color_white).getConstantState().newDrawable();
		
		v.setClickable(true);
		// Clicks land on the inflated child, not on this layout, so setData must put the aid on
		// v's tag for the listener to find it.
		v.setOnClickListener(itemClickListener);
		v.setBackgroundDrawable(color_white);
		this.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		handler = new Handler();
		APKButtonBinder.toTextView(btn, handler);
		imgCallback = new AsyncImageLoader.ImageCallback(){
	    	@Override
	        public void imageLoaded(Drawable imageDrawable, String imageUrl) {
	          // Drops late results. If setData has since moved the tag to another URL, this image
	          // belongs to an earlier record and is ignored.
	          if(imageUrl.equals(icon.getTag())){
	        	  icon.setImageDrawable(imageDrawable);
	          }
	        }
	    };
		requestable = DataLoader.getAsyncRequestable(null,handler);
	}

	public void setData(Data data){
		// The aid is read first and becomes the click tag at the end of this method.
		aid = data.get("aid").toInt();
		
		Data down = data.get("download");
		// A missing download entry, either null or Data.NULL, hides the button.
		if(down==null || down == Data.NULL){
			btn.setVisibility(View.GONE);
		}else{
			downloadUrl = data.get("download").get("url").toString();
			if(downloadUrl==null || !downloadUrl.startsWith("http://") && !downloadUrl.startsWith("https://")){
				btn.setTag(null);
				btn.setVisibility(View.GONE);
			}else{
				// While the button is visible, its tag carries the whole record; while it is
				// hidden, the tag is cleared.
				btn.setTag(data);
				btn.setVisibility(View.VISIBLE);
				packageName = data.get("download").get("package").toString();
				APKButtonBinder.observe(packageName, downloadUrl);
			}
		}
		
		title.setText(data.get("title").toString());
		String iconurl = data.get("thumbpic").toString();
		// The image is requested only when the URL differs from the one last requested. Clearing
		// the drawable first keeps the previous record's icon from showing while the new one
		// loads.
		if(!iconurl.equals(icon.getTag())){
			icon.setTag(iconurl);
			icon.setImageDrawable(null);
			AsyncImageLoader.loadDrawable(context,iconurl , imgCallback,DataLoader.DENSITY,icon.getWidth(),icon.getHeight(),requestable);
		}
		FrameLayout.LayoutParams eliteLp = (FrameLayout.LayoutParams) elite.getLayoutParams();
		// Places the marker by the elite value in tenths of its own width, centred on that point,
		// using integer division. For example, with width 100 and elite 7 the margin is 700/10 -
		// 50 = 20, and elite 0 gives -50.
		eliteLp.leftMargin = ( data.get("elite").toInt() * eliteLp.width ) / 10 - (eliteLp.width / 2);
		elite.setLayoutParams(eliteLp);
		// The size is divided by 1024 with integer division, so 2560 shows as 2 and any value
		// under 1024 shows as 0.
		info.setText(data.get("click").toInt()+"次下载  "+data.get("download").get("size").toInt()/1024 + "M");
		desc.setText(data.get("description").toString());	
		
		// The status marker shows whenever the letter c appears anywhere in the flag string.
		if(data.get("flag").toString().indexOf("c") > -1){ 
			status.setVisibility(View.VISIBLE);  
	    }else{  
	        status.setVisibility(View.GONE);  
	    } 
		
		// Stored as a boxed Integer, which the click listener casts back.
		v.setTag(aid);
	}
	
	
	private AsyncImageLoader.ImageCallback imgCallback ;
    private AsyncImageLoader.AsyncRequestable requestable;
    
	/**
	 * A single static listener serves every row and identifies the record only through the clicked
	 * view's tag. A null tag, meaning setData has not run yet, does nothing.
	 */
	private static OnClickListener itemClickListener = new OnClickListener() {
		public void onClick(View v) { 
			Object aid = v.getTag();
			if(aid!=null){
				App.launch(v.getContext(), (Integer)aid);
			}
		}
	};
	
}
