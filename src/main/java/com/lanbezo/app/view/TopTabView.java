/*
 * Builds a tabbed pager: a 36dp strip of title TextViews above a ViewPager, with one page per tab.
 * addTab appends a title and a pager page, plus a divider before each title after the first,
 * keeping views, titles and pages in the same order. A tap on a title calls select with
 * changePager true, which restyles the titles and moves the pager. A swipe reaches select through
 * the pager's listener with changePager false, and the event is then forwarded to the optional
 * external listener. setup turns children declared in XML into tabs.
 */
package com.lanbezo.app.view;

import android.content.Context;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbezo.app.R;
import com.jaldatec.android.tool.UnitTool;
import com.jaldatec.android.view.ViewPager;

import java.util.ArrayList;

public class TopTabView extends LinearLayout{
	private Context context=null;
	
	private ArrayList<View> views=null;
	private ArrayList<TextView> titles=null;
	private ViewPager pager=null;
	private LinearLayout top=null;
	
	private int curColor=0;
	private int mainTextColor=0;
	private int mainBg=0;
	private int lineColor=0;
	
	private OnPageChangeListener onPageChangeListener=null;
	
	public TopTabView(Context context) {
		super(context);
		init();
	}
	public TopTabView(Context context,AttributeSet attrs){
		super(context,attrs);
		init();
	}
	private void init(){
		context=getContext();
		views=new ArrayList<View>();
		titles=new ArrayList<TextView>();
		pager=new ViewPager(context);
		pager.setOnPageChangeListener(new OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {
				if(onPageChangeListener!=null){
					onPageChangeListener.onPageScrollStateChanged(state);
				}
			}
			@Override
			public void onPageScrolled(int idx, float offset,int offsetPixels) {
				if(onPageChangeListener!=null){
					onPageChangeListener.onPageScrolled(idx,offset,offsetPixels);
				}
			}
		
			@Override
			public void onPageSelected(int idx) {
				// The pager is already on idx, so only the titles are restyled; the pager is not
				// moved again.
				select(idx,false);
				if(onPageChangeListener!=null){
					onPageChangeListener.onPageSelected(idx);
				}
			}
		});
		
		curColor=getResources().getColor(R.color.toptab_cur);
		mainTextColor=getResources().getColor(R.color.maintext);
		mainBg=getResources().getColor(R.color.mainbg);
		lineColor=getResources().getColor(R.color.line);
		
		top=new LinearLayout(context);
		top.setOrientation(LinearLayout.HORIZONTAL);
		top.setBackgroundColor(curColor);
		addView(top,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,UnitTool.DipToPixels(context,36)));
		// Both are added in the constructor, before any XML children are inflated, so they are
		// always children 0 and 1; setup relies on this order.
		addView(pager,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		
		setOrientation(LinearLayout.VERTICAL);
	}
	
	private void select(int id,boolean changePager){
		// The selected title gets a 2dp bottom margin and the others get 2dp bottom padding, so
		// every title keeps the same height. The margin exposes the strip's curColor background as
		// a 2dp line under the selected title.
		int m=UnitTool.DipToPixels(context,2F);
		for(int i=0;i<titles.size();i++){
			TextView v=titles.get(i);
			LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)v.getLayoutParams();
			if(id==i){
				lp.setMargins(0,0,0,m);
				v.setPadding(0,0,0,0);
				v.setTextColor(curColor);
			}else{
				lp.setMargins(0,0,0,0);
				v.setPadding(0,0,0,m);
				v.setTextColor(mainTextColor);
			}
			// Reassigning the params is what makes the changed margins take effect.
			v.setLayoutParams(lp);
		}
		if(changePager){
			pager.setCurrentItem(id,true);
		}
	}
	public void addTab(String title,View view){
		TextView tv=new TextView(context);
		tv.setText(title);
		tv.setTextColor(mainTextColor);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundColor(mainBg);
		tv.setOnClickListener(new View.OnClickListener(){
			// Captured when the tab is created, as the number of earlier titles, so it equals this
			// tab's index; the third tab added gets 2.
			int id=titles.size();
			@Override
			public void onClick(View v) {
				select(id,true);
			}
		});
		// Dividers are children of top but are not stored in titles, so a title's index differs
		// from its child position in top.
		if(titles.size()>0){
			View divider=new View(context);
			divider.setBackgroundColor(lineColor);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(UnitTool.DipToPixels(context,0.5F),LayoutParams.FILL_PARENT);
			top.addView(divider,lp);
		}
		// Zero width with weight 1 gives every title an equal share of the strip.
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,LayoutParams.FILL_PARENT);
		lp.weight=1;
		top.addView(tv,lp);
		views.add(view);
		titles.add(tv);
		pager.addPage(title,view);
	}
	
	public void setOnPageChangeListener(OnPageChangeListener listener){
		onPageChangeListener=listener;
	}
	/**
	 * Intended for children declared in XML; each must carry a tag, used as its title, or
	 * getTag().toString() throws.
	 */
	public void setup(){
		int c=this.getChildCount();
		// children after the tab bar and the pager are turned into tabs
		ArrayList<View> children=new ArrayList<View>();
		// The children are copied out first because removeView shifts the indices of the remaining
		// children.
		for(int i=2;i<c;i++){
			children.add(this.getChildAt(i));
		}
		c=children.size();
		for(int i=0;i<c;i++){
			View child=children.get(i);
			removeView(child);
			addTab(child.getTag().toString(), child);
		}
		
		if(c>0){
			// Styles the first title and moves the pager to the first page; nothing is selected
			// when there were no XML children.
			select(0,true);
		}
	}
}
