/*
 * A list row for an archive entry, showing a title and a thumbnail. setData fills the title and
 * starts an asynchronous thumbnail load. The picture's tag holds the requested URL so that late
 * images for a reused row are ignored. The whole record goes on the inflated view's tag. A shared
 * static click listener reads the title and aid back from that tag and opens the archive screen.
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

import com.lanbezo.app.DataLoader;
import com.lanbezo.app.R;
import com.lanbezo.app.activity.Archive;
import com.jaldatec.android.data.Data;
import com.jaldatec.android.network.AsyncImageLoader;

public class ArchiveListItemView extends LinearLayout{
	private Context context;
	private View v;
	private TextView title;
	private ImageView pic;
	
	public ArchiveListItemView(Context context) {
		super(context);
		init();
	}
	
	public ArchiveListItemView(Context context,AttributeSet attrs) {
		super(context,attrs);
		init();
	}
	
	private void init(){
		context = getContext();
		v = inflate(context, R.layout.view_archivelistitemview, null);
		title = (TextView)v.findViewById(R.id.view_archivelistitemview_title);
		pic = (ImageView)v.findViewById(R.id.view_archivelistitemview_pic);
		
		v.setClickable(true);
		// Clicks are taken by the inflated child, whose tag setData sets to the record.
		v.setOnClickListener(itemClickListener);
		
		this.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		imgCallback = new AsyncImageLoader.ImageCallback(){
	    	@Override
	        public void imageLoaded(Drawable imageDrawable, String imageUrl) {
	          // Applies the image only while the tag still names this URL.
	          if(imageUrl.equals(pic.getTag())){
	        	  pic.setImageDrawable(imageDrawable);
	          }
	        }
	    };
		requestable = DataLoader.getAsyncRequestable(null,new Handler());
	}

	public void setData(Data data){
		
		title.setText(data.get("title").toString());
		String picurl = data.get("thumbpic").toString();
		// The image is requested only when the URL changes, and the old picture is cleared first.
		if(!picurl.equals(pic.getTag())){
			pic.setTag(picurl);
			pic.setImageDrawable(null);
			AsyncImageLoader.loadDrawable(context,picurl , imgCallback,DataLoader.DENSITY,pic.getWidth(),pic.getHeight(),requestable);
		}
		// Unlike the app rows, the whole record is stored here, because the listener needs both
		// the title and the aid.
		v.setTag(data);
	}
	
	private AsyncImageLoader.ImageCallback imgCallback ;
    private AsyncImageLoader.AsyncRequestable requestable;
    
	private static OnClickListener itemClickListener = new OnClickListener() {
		public void onClick(View v) { 
			Data data = (Data)v.getTag();
			// Data.NULL records are skipped.
			if(data!=Data.NULL){
				int aid = data.get("aid").toInt();
				String title = data.get("title").toString();
				// An aid of zero or below does not open anything.
				if(aid>0){
					Archive.launch(v.getContext(), title, aid);
				}
			}
		}
	};
	
}
