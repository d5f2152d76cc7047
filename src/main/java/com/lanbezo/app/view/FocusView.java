package com.lanbezo.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.jaldatec.android.view.ViewPager;

/**
 * Home banner pager. The pager consumes touches, so a tap (down and up without a drag) is
 * detected here and sent to the click listener.
 */
public class FocusView extends ViewPager {
	private float downX, downY;
	private boolean tap = false;
	private int touchSlop;

	public FocusView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public FocusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			tap = true;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) tap = false;
			if (tap && ev.getAction() == MotionEvent.ACTION_UP) {
				tap = false;
				performClick();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			tap = false;
			break;
		}
		return ret;
	}
}
