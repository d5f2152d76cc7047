/*
 * A vertical layout with a header frame at index 0 whose height grows as the user drags down, and
 * which starts a refresh when dragged past half its maximum height. The caller arms a pull with
 * refreshReady; a down event then starts pulling, moves set the header to a quarter of the drag
 * distance capped at maxLength, and release either animates to full height (CORRECT, then
 * REFRESHING with onRefreshLoad) or back to zero (RELEASE, then NONE). refreshDone closes the
 * header after loading. One ValueAnimator drives every animated height change, and its end
 * listener advances the status.
 */
package com.jaldatec.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jaldatec.android.tool.UnitTool;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

public class PullRefreshView extends LinearLayout {
	public static interface OnRefreshingListener {
		void onRefreshStatusChanged(View refreshView, int status);

		void onPulling(View refreshView, int length, int maxLength);

		void onRefreshLoad(View refreshView);
	}

	Context context = null;
	/**
	 * The values are distinct bits, but status is only ever compared for equality.
	 */
	public static final int NONE_STATUS = 0; 
	public static final int READY_STATUS = 1;
	public static final int PULL_STATUS = 2;
	public static final int RELEASE_STATUS = 4;
	public static final int CORRECT_STATUS = 8;
	public static final int REFRESHING_STATUS = 16;

	/**
	 * -1 while idle; 0 after refreshReady, meaning the next event's y becomes the origin;
	 * otherwise the y where the pull began.
	 */
	int startY = -1;
	int status = NONE_STATUS;
	/**
	 * Header height cap in pixels, 72dp until setRefresh replaces it; half of it is the refresh
	 * threshold.
	 */
	int maxLength = 0;

	FrameLayout refreshView = null;
	OnRefreshingListener listener = null;
	/**
	 * Shared by the header and the animator: changing lp.height and requesting layout resizes the
	 * header.
	 */
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 0);
	ValueAnimator refreshAni = null;

	float curFlingSpeed = 0;
	final static int refreshAniDur = 100;

	public PullRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public PullRefreshView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {
		maxLength = UnitTool.DipToPixels(context, 72);
		this.setOrientation(LinearLayout.VERTICAL);
		// The value range is set by setIntValues before each start.
		refreshAni = ValueAnimator.ofInt(0);
		refreshAni.setInterpolator(new AccelerateDecelerateInterpolator());
		refreshAni.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				lp.height = (Integer) animation.getAnimatedValue();
				refreshView.requestLayout();
			}
		});
		refreshAni.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Release or refresh end goes back to idle; a correction to full height enters
				// refreshing and fires onRefreshLoad, and the header stays open until the caller's
				// refreshDone.
				if (status == RELEASE_STATUS || status == REFRESHING_STATUS) {
					status = NONE_STATUS;
					startY = -1;
					callListener(0);
				} else if (status == CORRECT_STATUS) {
					status = REFRESHING_STATUS;
					startY = -1;
					callListener(0);
					callListener(2);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// A cancelled animation still advances the status as if it had ended.
				onAnimationEnd(animation);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		refreshView = new FrameLayout(context);
		// Index 0 places the header above the content in the vertical layout.
		this.addView(refreshView, 0, lp);
	}

	public void setRefresh(View view, int height, OnRefreshingListener listener) {
		refreshView.removeAllViews();
		refreshView.addView(view, 0, view.getLayoutParams());
		this.listener = listener;
		// Also moves the refresh threshold, which is half of this height.
		this.maxLength = height;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int n = this.getChildCount();
		for (int i = 0; i < n; ++i) {
			View v = this.getChildAt(i);
			// Content children get this view's full size in their layout params, which takes
			// effect at the next measure pass.
			if (v != refreshView) {
				int w = r - l;
				int h = b - t;
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				lp.width = w;
				lp.height = h;
			}
		}
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (status != NONE_STATUS && status != REFRESHING_STATUS) {
			int act = ev.getAction();
			int y = (int) ev.getY();
			// After refreshReady the first event seen supplies the origin.
			startY = startY == 0 ? y : startY;
			// The drag is divided by 4 for resistance, e.g. a 400 px drag gives a 100 px header;
			// upward drags give 0.
			final int len = Math.max(0, (y - startY) / 4);

			// A down while armed starts the pull with its origin at the touch point.
			if (act == MotionEvent.ACTION_DOWN && status == READY_STATUS) {
				status = PULL_STATUS;
				startY = y;

				callListener(0);
			} else if ((act == MotionEvent.ACTION_CANCEL || act == MotionEvent.ACTION_UP)
					&& status != READY_STATUS) {
				// With maxLength 216 the threshold is 108, so a 440 px drag (len 110) snaps open
				// and starts a refresh.
				if (len > maxLength / 2) {
					status = CORRECT_STATUS;
					callListener(0);
					refreshAni.setIntValues(lp.height, maxLength);
					refreshAni.setDuration(refreshAniDur);
					refreshAni.start();
				} else if (len >= 0) {
					status = RELEASE_STATUS;
					callListener(0);
					refreshAni.setIntValues(lp.height, 0);
					// Duration scales with the remaining height, e.g. a header half open takes 50
					// ms to close.
					refreshAni.setDuration(lp.height * refreshAniDur
							/ maxLength);
					refreshAni.start();
				}
			} else if (act == MotionEvent.ACTION_MOVE && status == PULL_STATUS) {

				if (status != NONE_STATUS && len > 0) {
					lp.height = Math.min(maxLength, len);
					refreshView.requestLayout();
					callListener(1);
					// The move is passed on as a cancel, so children stop their own gesture
					// handling while the header is dragged.
					ev.setAction(MotionEvent.ACTION_CANCEL);
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	public void refreshDone() {
		// Status becomes NONE before the animation starts, so the end handler changes nothing and
		// no status change is reported for closing.
		if (status == REFRESHING_STATUS) {
			status = NONE_STATUS;
			refreshAni.setIntValues(lp.height, 0);
			refreshAni.setDuration(refreshAniDur);
			refreshAni.start();
		}
	}

	public void refreshReady() {
		// Arms only from idle; startY 0 marks that the origin comes from the next touch.
		if (status == NONE_STATUS) {
			status = READY_STATUS;
			startY = 0;
			callListener(0);
		}
	}

	/**
	 * Type 0 reports the status, 1 the pull progress, and any other value the load request.
	 */
	private void callListener(int type) {
		if (listener != null) {
			if (type == 0) {
				listener.onRefreshStatusChanged(refreshView, status);
			} else if (type == 1) {
				listener.onPulling(refreshView, lp.height, maxLength);
			} else {
				listener.onRefreshLoad(refreshView);
			}
		}
	}
}
