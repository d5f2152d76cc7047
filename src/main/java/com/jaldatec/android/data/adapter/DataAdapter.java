/*
 * Keeps a growable list of Data items for an Android list view and tells an optional listener
 * about each batch added. The add methods append or insert into the list and then pass the added
 * items to onDataChanged, while getView hands row building to the same listener. removeAll clears
 * the list without notifying.
 */
package com.jaldatec.android.data.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jaldatec.android.data.Data;

import java.util.ArrayList;

public class DataAdapter extends BaseAdapter {
	public interface EventListener{
		public void onDataChanged(Data[] datas);
		public View getView(int position, Data data, View convertView, ViewGroup parent);
	}
	
	Context context = null;
	
	ArrayList<Data> datas = new ArrayList<Data>();
	EventListener listener = null;
	
	public DataAdapter(Context context, EventListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void addData(Data data){
		datas.add(data);
		
		if(listener != null){
			listener.onDataChanged(new Data[]{data});
		}
	}
	
	/**
	 * A null array returns without notifying; an empty array adds nothing but still notifies with
	 * it.
	 */
	public void addDataRange(Data datas[]){
		if(datas==null)
			return;
		
		int len = datas.length;
		if(len>0){
			for(int i=0; i<len; i++){
				this.datas.add(datas[i]);
			}
		}
		
		if(listener != null){
			listener.onDataChanged(datas);
		}
	}

	/**
	 * Inserts at most itemsLength items from startPosition on, shifting later items right; e.g.
	 * three stored items, startPosition 1 and itemsLength 2 put two items at indexes 1 and 2. The
	 * listener still gets the whole input array.
	 */
	public void addDataRange(Data datas[], int startPosition, int itemsLength){
		if(datas==null)
			return;

		int len = Math.min( datas.length, itemsLength);
		if(len>0){
			for(int i=0; i<len; i++){
				this.datas.add(startPosition++, datas[i]);
			}
		}
		
		if(listener != null){
			listener.onDataChanged(datas);
		}
	}
	
	public void addDataRange(Data datas){
		addDataRange(datas.toDataArray());
	}
	
	public void addDataRange(Data datas, int startPosition, int itemsLength){ 
		addDataRange(datas.toDataArray(), startPosition, itemsLength);
	}
	
	/**
	 * Positions at or past the size return null, while a negative position still throws from the
	 * list.
	 */
	public Data getData(int position){
		if(position < datas.size()){
			return datas.get(position);
		}
		else{
			return null;
		}
	}

	public void removeAll(){
		datas.clear();
	}
	
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return listener.getView(position, datas.get(position), convertView, parent);
	}

}
