/*
 * A pager that owns its adapter over views and titles added through addPage, with options to turn
 * off swiping and to loop without end. In looping mode, which needs more than two views, the
 * adapter reports a huge page count and maps each position to a view by modulo, and getCurrentItem
 * maps back to the view index. setCurrentItem also reports a reselected page to the listener,
 * which is stored for that reason.
 */
package com.jaldatec.android.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPager extends android.support.v4.view.ViewPager
{
	boolean pageScrollEnabled = true;
	boolean infinite = false;
	android.support.v4.view.ViewPager.OnPageChangeListener onPageChangeListener = null;
	/**
	 * Parallel to titles: addPage appends to both, so index i in each refers to the same page.
	 */
	ArrayList<View> views = new ArrayList<View>();
	ArrayList<String> titles = new ArrayList<String>();
	public ViewPager(Context context)
	{
		super(context);
		// The built-in adapter is installed at construction; pages come only from addPage.
		super.setAdapter(defaultAdapter());
	}

	public ViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		super.setAdapter(defaultAdapter());
	}
	
	private PagerAdapter defaultAdapter()
	{
		return new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				return view == object;
			}

			@Override
			public int getCount()
			{
				// Half of Integer.MAX_VALUE pages make looping practically unbounded.
				return isLooping() ? Integer.MAX_VALUE / 2 : views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object)
			{
				((ViewGroup) container).removeView(views.get(position % views.size()));
			}

			@Override
			public CharSequence getPageTitle(int position)
			{
				return titles.get(position % views.size());
			}

			@Override
			public Object instantiateItem(View container, int position)
			{
				// With 3 views, position 3001 shows view 1.
				position = position % views.size();
				View v = views.get(position);
				((ViewGroup) container).addView(v);
				return v;
			}
		};
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// When disabled, touches are neither consumed nor intercepted, so no swipe happens.
		return pageScrollEnabled ? super.onTouchEvent(ev) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return pageScrollEnabled ? super.onInterceptTouchEvent(ev) : false;
	}

	@Override
	public int getCurrentItem()
	{
		// With 3 views, raw position 3001 is reported as 1.
		return isLooping() ? super.getCurrentItem() % views.size() : super.getCurrentItem();
	}

	/**
	 * Infinite mode needs three views, one each for the current page and its two neighbours, since
	 * a view can be shown at one position only; with fewer the pager stays finite.
	 */
	private boolean isLooping()
	{
		return infinite && views.size() > 2;
	}

	@Override
	public void setCurrentItem(int item)
	{
		int cur = super.getCurrentItem();
		super.setCurrentItem(item);
		// Fires onPageSelected when the page was already current, which the base class skips; a
		// changed page is reported by the base class.
		if(item == cur && onPageChangeListener != null)
		{
			// Reports item as given, which in looping mode is the raw adapter position.
			onPageChangeListener.onPageSelected(item);
		}
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll)
	{
		int cur = super.getCurrentItem();
		super.setCurrentItem(item, smoothScroll);
		if(item == cur && onPageChangeListener != null)
		{
			onPageChangeListener.onPageSelected(item);
		}
	}

	@Override
	public void setOnPageChangeListener(android.support.v4.view.ViewPager.OnPageChangeListener listener)
	{
		onPageChangeListener = listener;
		super.setOnPageChangeListener(listener);
	}

	public void setPageScrollEnabled(boolean enabled)
	{
		pageScrollEnabled = enabled;
	}

	public void setInfinite(boolean infinite)
	{
		this.infinite = infinite;
		// Notifying first makes the adapter switch its page count.
		this.getAdapter().notifyDataSetChanged();
		if(views.size() > 2)
		{
			// Moves to the same view a thousand cycles in: with 3 views and view 2 current the raw
			// position becomes 3002, leaving room to swipe either way in looping mode.
			this.setCurrentItem(getCurrentItem() % views.size() + views.size() * 1000, false);
		}
	}

	public void addPage(String title, View view)
	{
		views.add(view);
		titles.add(title);
		// Refreshes the pager so the new page is shown.
		this.getAdapter().notifyDataSetChanged();
	}

}
