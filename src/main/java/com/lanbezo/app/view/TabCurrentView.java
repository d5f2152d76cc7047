/*
 * Draws the highlight for the selected tab of a four-slot tab bar: a background frame holding the
 * selected tab's icon, placed over slot idx. onLayout splits the measured width into equal slots,
 * sizes the icon to one slot and positions the frame over slot idx. setIndex swaps the icon and
 * requests a new layout.
 */
package com.lanbezo.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanbezo.app.R;

public class TabCurrentView extends FrameLayout {
	private FrameLayout curView=null;
	private ImageView imgView=null;
	/**
	 * Starts at 2, so the highlight sits over the third slot until setIndex is called.
	 */
	private int idx=2;
	private int[] res={
		R.drawable.activity_main_tabbar_home_c,
		R.drawable.activity_main_tabbar_sort_c,
		R.drawable.activity_main_tabbar_rank_c,
		R.drawable.activity_main_tabbar_my_c
	};
	public TabCurrentView(Context context) {
		super(context);
		init(context);
	}
	public TabCurrentView(Context context,AttributeSet attrs){
		super(context,attrs);
		init(context);
	}
	private void init(Context context){
		curView=new FrameLayout(context);
		curView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.activity_main_tabbar_cur_bg));
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT);
		lp.gravity=Gravity.LEFT|Gravity.TOP;
		addView(curView,lp);
		imgView=new ImageView(context);
		imgView.setImageResource(R.drawable.activity_main_tabbar_home_c);
		// The 100-pixel width is provisional; onLayout replaces it with one slot's width.
		FrameLayout.LayoutParams lp1=new FrameLayout.LayoutParams(100,LayoutParams.FILL_PARENT);
		curView.addView(imgView,lp1);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// A 720-pixel-wide view, for example, gives four slots of 180 pixels each.
		int slotWidth=this.getMeasuredWidth()/res.length;
		FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)imgView.getLayoutParams();
		lp.width=slotWidth;
		imgView.setLayoutParams(lp);
		
		int highlightWidth=curView.getMeasuredWidth();
		
		// center the highlight over the current tab's slot
		int highlightLeft=(slotWidth-highlightWidth)/2+idx*slotWidth;
		// With slots of 180, a highlight 200 wide and idx 2, the frame spans 350 to 550 and the
		// full height of the view.
		curView.layout(highlightLeft,0,highlightLeft+highlightWidth,bottom-top);
	}

	/**
	 * idx must be 0 to 3; any other value makes res[idx] throw ArrayIndexOutOfBoundsException.
	 */
	public void setIndex(int idx){
		this.idx=idx;
		imgView.setImageResource(res[idx]);
		this.requestLayout();
	}
}
