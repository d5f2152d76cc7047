/*
 * Backs an Android list view with a fixed array: the count and items come straight from the array,
 * and every row view is built by the supplied EventListener.
 */
package com.jaldatec.android.data.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class CommonAdapter<T> extends BaseAdapter {
	T[] arr;
	Context ctx;
	
	EventListener<T> listener = null;
	public CommonAdapter(Context context, T[] arr,EventListener<T> listener) {
		this.ctx = context;
		this.arr = arr;
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		return arr.length;
	}

	@Override
	public T getItem(int position) {
		return arr[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The listener must be non-null by the time rows are drawn, since row creation is handed
		// to it unchecked.
		return listener.getView(position, arr[position], convertView, parent);
	}

	public interface EventListener<T> {
		public View getView(int position, T data, View convertView,
				ViewGroup parent);
	}}
