/*
 * A grid view that lays out all its rows at full height, for nesting inside a scrolling list, and
 * never takes drag gestures itself; its selector is transparent in every constructor.
 */
package com.jaldatec.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * 在ListView中使用,需要删除MatchParent属性Height
 * **/
public class FixedGridView extends GridView {
	public FixedGridView(Context context) {
		super(context);
		setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	public FixedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	public FixedGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a very large size makes the grid measure every row and report their total
		// height instead of clipping to the parent; shifting right by 2 keeps the value within the
		// size bits a measure spec holds.
		int expandSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Swallows every move event, so neither the grid nor its children see a drag, while down
		// and up events still reach them for clicks.
		return ev.getAction() == MotionEvent.ACTION_MOVE ? true : super.dispatchTouchEvent(ev);
	}
}
