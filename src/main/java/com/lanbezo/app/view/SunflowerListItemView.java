/*
 * Renders one guide entry: a head picture, a title, an optional download button and up to four
 * article slots, each with a title and a thumbnail. init inflates the layout, gives each image its
 * own callback, and creates one Handler and one requestable used for every image request. setData
 * then fills the views from a Data record. loadImage stores the requested URL as the ImageView's
 * tag, and each callback applies a drawable only while its URL still equals that tag, so a late
 * result from an earlier record is dropped.
 */
package com.lanbezo.app.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbezo.app.APKButtonBinder;
import com.lanbezo.app.DataLoader;
import com.lanbezo.app.LanbezoApplication;
import com.lanbezo.app.R;
import com.lanbezo.app.activity.Archive;
import com.jaldatec.android.data.Data;
import com.jaldatec.android.network.AsyncImageLoader;
import com.jaldatec.android.tool.DeviceTool;
import com.jaldatec.android.tool.UnitTool;
import com.jaldatec.android.view.AsyncImageView;

public class SunflowerListItemView extends LinearLayout {
	private View v=null;
	
	private AsyncImageView headpic=null;
	private TextView title=null;
	private TextView btn=null;
	private ViewGroup arc0=null;
	private TextView arc0_title=null;
	private ImageView arc0_pic=null;
	private AsyncImageLoader.ImageCallback arc0ImgCallback=null;
	private ViewGroup arc1=null;
	private TextView arc1_title=null;
	private ImageView arc1_pic=null;
	private AsyncImageLoader.ImageCallback arc1ImgCallback=null;
	private ViewGroup arc2=null;
	private TextView arc2_title=null;
	private ImageView arc2_pic=null;
	private AsyncImageLoader.ImageCallback arc2ImgCallback=null;
	private ViewGroup arc3=null;
	private TextView arc3_title=null;
	private ImageView arc3_pic=null;
	private AsyncImageLoader.ImageCallback arc3ImgCallback=null;
	
	/**
	 * Computed once, when the class is first loaded, from the application context's display. The
	 * head picture asks for at least screen width by width/2.5; a 1080-pixel-wide screen, for
	 * example, gives 1080 by 432. Thumbnails ask for at least 70.4dp by 44dp, converted to pixels.
	 */
	private static int minWidth=DeviceTool.getDisplay(LanbezoApplication.context).getWidth();
	private static int minHeight=(int)(minWidth/2.5);
	private static int minArcWidth=UnitTool.DipToPixels(LanbezoApplication.context,70.4F);
	private static int minArcHeight=UnitTool.DipToPixels(LanbezoApplication.context,44);
	
	/**
	 * Both hold only the most recent record's values and are overwritten by each setData that
	 * finds an http(s) download URL.
	 */
	private String downloadUrl=null;
	private String packageName=null;
	
	private Handler handler=null;
	private AsyncImageLoader.AsyncRequestable requestable=null;
	/**
	 * Three cases: a null url clears both the tag and the image; a url different from the tag
	 * replaces the tag, blanks the image and starts a load; a url equal to the tag does nothing,
	 * so rebinding the same record keeps the picture already shown.
	 */
	private void loadImage(ImageView view,AsyncImageLoader.ImageCallback callback,String url,int minWidth,int minHeight){
		if(url==null){
			view.setTag(null);
			view.setImageDrawable(null);
		}else if(!url.equals(view.getTag())){
			view.setTag(url);
			view.setImageDrawable(null);
			// Every request goes through this view's requestable, and the callback later matches
			// the result against the tag set above.
			AsyncImageLoader.loadDrawable(context,url,callback,DataLoader.DENSITY,minWidth,minHeight,requestable);
		}
	}
	private Context context=null;
	
	public SunflowerListItemView(Context context) {
		super(context);
		init();
	}
	public SunflowerListItemView(Context context,AttributeSet attrs){
		super(context,attrs);
		init();
	}
	private void init(){
		// Set here because loadImage reads this field; it has to be assigned before setData runs.
		context=getContext();
		v=inflate(context,R.layout.view_sunflowerlistitemview,null);
		
		headpic=(AsyncImageView)v.findViewById(R.id.view_sunflowerlistitemview_headpic);
		title=(TextView)v.findViewById(R.id.view_sunflowerlistitemview_title);
		btn=(TextView)v.findViewById(R.id.view_sunflowerlistitemview_btn);
		
		arc0=(ViewGroup)v.findViewById(R.id.view_sunflowerlistitemview_arc0);
		arc0.setOnClickListener(arcClickListener);
		arc0_title=(TextView)v.findViewById(R.id.view_sunflowerlistitemview_arc0_title);
		
		arc0_pic=(ImageView)v.findViewById(R.id.view_sunflowerlistitemview_arc0_pic);
		arc0ImgCallback=new AsyncImageLoader.ImageCallback(){
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				// A null tag never equals the URL, so a result for a cleared slot is discarded.
				if(imageUrl.equals(arc0_pic.getTag())){
					arc0_pic.setImageDrawable(imageDrawable);
				}
			}
		};
		
		arc1=(ViewGroup)v.findViewById(R.id.view_sunflowerlistitemview_arc1);
		arc1.setOnClickListener(arcClickListener);
		arc1_title=(TextView)v.findViewById(R.id.view_sunflowerlistitemview_arc1_title);
		arc1_pic=(ImageView)v.findViewById(R.id.view_sunflowerlistitemview_arc1_pic);
		arc1ImgCallback=new AsyncImageLoader.ImageCallback(){
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				if(imageUrl.equals(arc1_pic.getTag())){
					arc1_pic.setImageDrawable(imageDrawable);
				}
			}
		};
		
		arc2=(ViewGroup)v.findViewById(R.id.view_sunflowerlistitemview_arc2);
		arc2.setOnClickListener(arcClickListener);
		arc2_title=(TextView)v.findViewById(R.id.view_sunflowerlistitemview_arc2_title);
		arc2_pic=(ImageView)v.findViewById(R.id.view_sunflowerlistitemview_arc2_pic);
		arc2ImgCallback=new AsyncImageLoader.ImageCallback(){
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				if(imageUrl.equals(arc2_pic.getTag())){
					arc2_pic.setImageDrawable(imageDrawable);
				}
			}
		};
		
		arc3=(ViewGroup)v.findViewById(R.id.view_sunflowerlistitemview_arc3);
		arc3.setOnClickListener(arcClickListener);
		arc3_title=(TextView)v.findViewById(R.id.view_sunflowerlistitemview_arc3_title);
		arc3_pic=(ImageView)v.findViewById(R.id.view_sunflowerlistitemview_arc3_pic);
		arc3ImgCallback=new AsyncImageLoader.ImageCallback(){
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				if(imageUrl.equals(arc3_pic.getTag())){
					arc3_pic.setImageDrawable(imageDrawable);
				}
			}
		};
		
		addView(v,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		
		// A Handler created with no arguments binds to the constructing thread's Looper. The same
		// handler is shared by the button binder and the image requestable.
		handler=new Handler();
		APKButtonBinder.toTextView(btn,handler);
		
		imgCallback=new AsyncImageLoader.ImageCallback(){
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				if(imageUrl.equals(headpic.getTag())){
					headpic.setImageDrawable(imageDrawable);
				}
			}
		};
		requestable=DataLoader.getAsyncRequestable(null,handler);
	}
	/**
	 * Field initializers run after the super constructor but before init, so this null initializer
	 * does not overwrite the callback that init assigns.
	 */
	private AsyncImageLoader.ImageCallback imgCallback=null;
	/**
	 * Static, and shared by every instance. It reads everything from the tapped view's tag, so it
	 * needs no reference to a particular row.
	 */
	private static View.OnClickListener arcClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Data d=(Data)v.getTag();
			// A slot that setData never filled has a null tag, so a tap on it does nothing.
			if(d!=null){
				Archive.launch(v.getContext(),d.get("title").toString(),d.get("aid").toInt());
			}
		}
	};
	public void setData(Data data){
		title.setText(data.get("title").toString()+"攻略助手");
		
		Data d=null;
		
		String picurl=null;
		// Prefers "box_mobi" and falls back to "box". If both are missing or Data.NULL, picurl
		// stays null and loadImage clears the head picture.
		d=data.get("box_mobi");
		if(d==null||d==Data.NULL){
			d=data.get("box");
		}
		if(d!=null&&d!=Data.NULL){
			picurl=d.get("url").toString();
		}
		loadImage(headpic,imgCallback,picurl,minWidth,minHeight);
		
		// With no download entry the button is hidden. With one, the button shows only for an http
		// or https URL, and only then is the package and URL pair registered with
		// APKButtonBinder.observe.
		d=data.get("download");
		if(d==null||d==Data.NULL){
			btn.setVisibility(View.GONE);
		}else{
			downloadUrl=data.get("download").get("url").toString();
			if(downloadUrl!=null&&(downloadUrl.startsWith("http://")||downloadUrl.startsWith("https://"))){
				btn.setTag(data);
				btn.setVisibility(View.VISIBLE);
				packageName=data.get("download").get("package").toString();
				APKButtonBinder.observe(packageName,downloadUrl);
			}else{
				btn.setTag(null);
				btn.setVisibility(View.GONE);
			}
		}
		
		Data guide=data.get("guide");
		// Guide entries past the fourth are ignored; slots beyond the count are hidden.
		int count=guide.getLength();
		if(count>0){
			d=guide.get(0);
			arc0.setVisibility(View.VISIBLE);
			arc0.setTag(d);
			arc0_title.setText(d.get("title").toString());
			// If the slot already shows this thumbnail URL, loadImage keeps the current image and
			// starts no request.
			loadImage(arc0_pic,arc0ImgCallback,d.get("thumbpic").toString(),minArcWidth,minArcHeight);
		}else{
			// A hidden slot clears its image and its URL tag, so showing the same URL later
			// loads it again.
			arc0.setVisibility(View.GONE);
			arc0_pic.setImageDrawable(null);
			arc0_pic.setTag(null);
		}
		if(count>1){
			d=guide.get(1);
			arc1.setVisibility(View.VISIBLE);
			arc1.setTag(d);
			arc1_title.setText(d.get("title").toString());
			loadImage(arc1_pic,arc1ImgCallback,d.get("thumbpic").toString(),minArcWidth,minArcHeight);
		}else{
			arc1.setVisibility(View.GONE);
			arc1_pic.setImageDrawable(null);
			arc1_pic.setTag(null);
		}
		if(count>2){
			d=guide.get(2);
			arc2.setVisibility(View.VISIBLE);
			arc2.setTag(d);
			arc2_title.setText(d.get("title").toString());
			// Clearing the tag first means the URL never matches in loadImage, so this slot's
			// thumbnail is blanked and requested again on every setData.
			arc2_pic.setTag(null);
			loadImage(arc2_pic,arc2ImgCallback,d.get("thumbpic").toString(),minArcWidth,minArcHeight);
		}else{
			arc2.setVisibility(View.GONE);
			arc2_pic.setImageDrawable(null);
		}
		if(count>3){
			d=guide.get(3);
			arc3.setVisibility(View.VISIBLE);
			arc3.setTag(d);
			arc3_title.setText(d.get("title").toString());
			arc3_pic.setTag(null);
			loadImage(arc3_pic,arc3ImgCallback,d.get("thumbpic").toString(),minArcWidth,minArcHeight);
		}else{
			arc3.setVisibility(View.GONE);
			arc3_pic.setImageDrawable(null);
		}
		
		// In every case the button's tag ends up as the whole record, whatever the download branch
		// set above.
		btn.setTag(data);
	}
}
