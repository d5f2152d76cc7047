/*
 * Renders one category row: a header bar naming the category and up to four app slots, each with a
 * logo and a title. init inflates the layout once and wires the click listeners, and setData then
 * fills the header and the slots from a Data record whose "list" holds the apps. The header's tag
 * carries the category title and each slot's tag carries the app's integer aid. The click
 * listeners read those tags back, so setData must have run before any tap.
 */
package com.lanbezo.app.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbezo.app.DataLoader;
import com.lanbezo.app.R;
import com.lanbezo.app.activity.App;
import com.lanbezo.app.activity.AppList;
import com.jaldatec.android.data.Data;
import com.jaldatec.android.view.AsyncImageView;

public class SortListItemView extends LinearLayout{
	private View v=null;
	private Drawable bg=null;
	private TextView title=null;
	
	private View tbar=null;
	
	private View item1=null;
	private AsyncImageView item1_logo=null;
	private TextView item1_title=null;
	
	private View item2=null;
	private AsyncImageView item2_logo=null;
	private TextView item2_title=null;
	
	private View item3=null;
	private AsyncImageView item3_logo=null;
	private TextView item3_title=null;
	
	private View item4=null;
	private AsyncImageView item4_logo=null;
	private TextView item4_title=null;
	
	private Context context=null;
	
	public SortListItemView(Context context) {
		super(context);
		init();
	}
	public SortListItemView(Context context,AttributeSet attrs){
		super(context,attrs);
		init();
	}
	private void init(){
		context=getContext();
		// Inflated with no parent, so the tree gets its layout params only from the addView call
		// at the end of init, which makes it fill this view.
		v=inflate(context,R.layout.view_sortlistitemview,null);
		
		title=(TextView)v.findViewById(R.id.view_sortlistitemview_title);
		// Loaded once as a template; each slot gets its own instance through newDrawable() on the
		// shared constant state, so the four backgrounds do not share one drawable's state.
		bg=context.getResources().getDrawable(R.drawable.color_white);
		
		tbar=v.findViewById(R.id.view_sortlistitemview_tbar);
		// The tap handler reads the category title from this bar's tag, which setData sets.
		tbar.setOnClickListener(tbarClickListener);
		
		item1=v.findViewById(R.id.view_sortlistitemview_item1);
		item1.setBackgroundDrawable(bg.getConstantState().newDrawable());
		item1.setClickable(true);
		// All four slots share one listener, which tells them apart only by the aid stored in each
		// slot's tag.
		item1.setOnClickListener(appClickListener);
		item1_logo=(AsyncImageView)v.findViewById(R.id.view_sortlistitemview_item1_logo);
		item1_title=(TextView)v.findViewById(R.id.view_sortlistitemview_item1_title);
		
		item2=v.findViewById(R.id.view_sortlistitemview_item2);
		item2.setBackgroundDrawable(bg.getConstantState().newDrawable());
		item2.setClickable(true);
		item2.setOnClickListener(appClickListener);
		item2_logo=(AsyncImageView)v.findViewById(R.id.view_sortlistitemview_item2_logo);
		item2_title=(TextView)v.findViewById(R.id.view_sortlistitemview_item2_title);
		
		item3=v.findViewById(R.id.view_sortlistitemview_item3);
		item3.setBackgroundDrawable(bg.getConstantState().newDrawable());
		item3.setClickable(true);
		item3.setOnClickListener(appClickListener);
		item3_logo=(AsyncImageView)v.findViewById(R.id.view_sortlistitemview_item3_logo);
		item3_title=(TextView)v.findViewById(R.id.view_sortlistitemview_item3_title);
		
		item4=v.findViewById(R.id.view_sortlistitemview_item4);
		item4.setBackgroundDrawable(bg.getConstantState().newDrawable());
		item4.setClickable(true);
		item4.setOnClickListener(appClickListener);
		item4_logo=(AsyncImageView)v.findViewById(R.id.view_sortlistitemview_item4_logo);
		item4_title=(TextView)v.findViewById(R.id.view_sortlistitemview_item4_title);
		
		addView(v,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
	}
	private View.OnClickListener appClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The tag must be the boxed Integer that setData stores; a slot with a null tag would
			// throw NullPointerException when the tag is unboxed.
			int aid=(Integer)v.getTag();
			App.launch(v.getContext(),aid);
		}
	};
	/**
	 * Params lives in the listener and is reused; add replaces its "s" entry, so each tap asks for
	 * the tapped category alone.
	 */
	private View.OnClickListener tbarClickListener=new View.OnClickListener(){
		// Created once per row view and reused by every tap on its header.
		DataLoader.Params params=new DataLoader.Params();
		String title=null;
		@Override
		public void onClick(View v) {
			title=(String)v.getTag();
			params.add("s",title);
			// The params carry the bare title, while the list screen's title gets the same suffix
			// the header shows.
			AppList.launch(v.getContext(),title+"游戏","http://interface.games.example/store/app/",params,false,false);
		}
	};
	/**
	 * Slots without an app are hidden, so a reused view shows none of the earlier category's apps.
	 */
	public void setData(Data data){
		// The header shows the title plus a fixed suffix, but the tag on the next line keeps the
		// bare title that the tap handler passes on.
		title.setText(data.get("title").toString()+"游戏");
		tbar.setTag(data.get("title").toString());
		Data d=null;
		Data list=data.get("list");
		// Entries past the fourth are ignored. With len 2, for example, slots 1 and 2 are filled
		// and slots 3 and 4 are set to GONE.
		int len=list.getLength();
		if(len>0){
			d=list.get(0);
			item1.setVisibility(View.VISIBLE);
			// The logo loads asynchronously, so the title and tag below are set before the image
			// appears.
			item1_logo.asyncLoad(d.get("thumbpic").toString());
			item1_title.setText(d.get("title").toString());
			// Stored as a boxed Integer, which matches the cast in appClickListener.
			item1.setTag(d.get("aid").toInt());
		}else{
			item1.setVisibility(View.GONE);
		}
		if(len>1){
			d=list.get(1);
			item2.setVisibility(View.VISIBLE);
			item2_logo.asyncLoad(d.get("thumbpic").toString());
			item2_title.setText(d.get("title").toString());
			item2.setTag(d.get("aid").toInt());
		}else{
			item2.setVisibility(View.GONE);
		}
		if(len>2){
			d=list.get(2);
			item3.setVisibility(View.VISIBLE);
			item3_logo.asyncLoad(d.get("thumbpic").toString());
			item3_title.setText(d.get("title").toString());
			item3.setTag(d.get("aid").toInt());
		}else{
			item3.setVisibility(View.GONE);
		}
		if(len>3){
			d=list.get(3);
			item4.setVisibility(View.VISIBLE);
			item4_logo.asyncLoad(d.get("thumbpic").toString());
			item4_title.setText(d.get("title").toString());
			item4.setTag(d.get("aid").toInt());
		}else{
			item4.setVisibility(View.GONE);
		}
	}
}
