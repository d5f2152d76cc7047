/*
 * Sets up an AutoLoadListView for one kind of item view. Each method builds a DataAdapter whose
 * getView recycles convertView, installs it with a transparent selector, and passes initData's
 * "total" and the URL, params, optional user and a sort callback to the list view. It then fills
 * the adapter with initData's "data". The five methods differ only in the item view class and
 * whether rows get side padding.
 */
package com.lanbezo.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.lanbezo.app.DataLoader.Params;
import com.lanbezo.app.view.AppListItemView;
import com.lanbezo.app.view.ArchiveListItemView;
import com.lanbezo.app.view.AutoLoadListView;
import com.lanbezo.app.view.CardListItemView;
import com.lanbezo.app.view.RankListItemView;
import com.lanbezo.app.view.SunflowerListItemView;
import com.lanbezo.sdk.User;
import com.jaldatec.android.data.Data;
import com.jaldatec.android.data.adapter.DataAdapter;
import com.jaldatec.android.tool.UnitTool;

public class DataBinder {

	/**
	 * initData must be non-null and hold "total" and "data"; the caller supplies the first page
	 * that way.
	 */
	public final static void toAppList(final Context context, AutoLoadListView view, final Data initData,
			final String url, Params params, boolean auth, boolean forceLogin) {
		// 6 dp converted to pixels for this context's density, applied to the left and right only.
		final int padding = UnitTool.DipToPixels(context, 6.0f);
		final DataAdapter adapter = new DataAdapter(context, new DataAdapter.EventListener() {

			@Override
			public View getView(int position, Data data, View convertView, ViewGroup parent) {
				// The cast holds because this adapter only ever creates AppListItemView. Padding
				// is set only on new views, since recycled ones keep it.
				AppListItemView root = (AppListItemView) convertView;
				if (null == root) {
					root = new AppListItemView(context);
					root.setPadding(padding, 0, padding, 0);
				}
				root.setData(data);
				return root;
			}

			@Override
			public void onDataChanged(Data[] data) {
			}
		});
		view.setAdapter(adapter);
		view.setSelector(new ColorDrawable(Color.TRANSPARENT));
		view.setTotal(initData.get("total").toInt());
		// The current user is read once here when auth is true, so a later sign-in does not change
		// the user this list sends.
		view.setDataLoadAction(adapter, url, params, auth ? User.getCurrentUser() : null, forceLogin, null,
				new AutoLoadListView.ActionCallback<Data>() {

					@Override
					public Data sort(Data obj) {
						return obj.get("data");
					}
				});

		// The first page is added after the load action is set, and notifyDataSetChanged makes the
		// list draw it.
		adapter.addDataRange(initData.get("data"));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Same setup as toAppList, with CardListItemView rows.
	 */
	public final static void toCardList(final Context context, AutoLoadListView view, final Data initData,
			final String url, Params params, boolean auth, boolean forceLogin) {
		final int padding = UnitTool.DipToPixels(context, 6.0f);
		final DataAdapter adapter = new DataAdapter(context, new DataAdapter.EventListener() {

			@Override
			public View getView(int position, Data data, View convertView, ViewGroup parent) {
				CardListItemView root = (CardListItemView) convertView;
				if (null == root) {
					root = new CardListItemView(context);
					root.setPadding(padding, 0, padding, 0);
				}
				root.setData(data);
				return root;
			}

			@Override
			public void onDataChanged(Data[] data) {
			}
		});
		view.setAdapter(adapter);
		view.setSelector(new ColorDrawable(Color.TRANSPARENT));
		view.setTotal(initData.get("total").toInt());
		view.setDataLoadAction(adapter, url, params, auth ? User.getCurrentUser() : null, forceLogin, null,
				new AutoLoadListView.ActionCallback<Data>() {

					@Override
					public Data sort(Data obj) {
						return obj.get("data");
					}
				});

		adapter.addDataRange(initData.get("data"));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Same setup as toAppList, with ArchiveListItemView rows.
	 */
	public final static void toArchiveList(final Context context, AutoLoadListView view, final Data initData,
			final String url, Params params, boolean auth, boolean forceLogin) {
		final int padding = UnitTool.DipToPixels(context, 6.0f);
		final DataAdapter adapter = new DataAdapter(context, new DataAdapter.EventListener() {

			@Override
			public View getView(int position, Data data, View convertView, ViewGroup parent) {
				ArchiveListItemView root = (ArchiveListItemView) convertView;
				if (null == root) {
					root = new ArchiveListItemView(context);
					root.setPadding(padding, 0, padding, 0);
				}
				root.setData(data);
				return root;
			}

			@Override
			public void onDataChanged(Data[] data) {
			}
		});
		view.setAdapter(adapter);
		view.setSelector(new ColorDrawable(Color.TRANSPARENT));
		view.setTotal(initData.get("total").toInt());
		view.setDataLoadAction(adapter, url, params, auth ? User.getCurrentUser() : null, forceLogin, null,
				new AutoLoadListView.ActionCallback<Data>() {

					@Override
					public Data sort(Data obj) {
						return obj.get("data");
					}
				});

		adapter.addDataRange(initData.get("data"));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Same setup as toAppList, with RankListItemView rows.
	 */
	public final static void toRankList(final Context context, AutoLoadListView view, final Data initData,
			final String url, Params params, boolean auth, boolean forceLogin) {
		// No padding is computed here, so rank rows keep whatever padding RankListItemView gives
		// itself.
		final DataAdapter adapter = new DataAdapter(context, new DataAdapter.EventListener() {

			@Override
			public View getView(int position, Data data, View convertView, ViewGroup parent) {
				RankListItemView root = (RankListItemView) convertView;
				if (null == root) {
					root = new RankListItemView(context);
				}
				root.setData(data);
				return root;
			}

			@Override
			public void onDataChanged(Data[] data) {
			}
		});
		view.setAdapter(adapter);
		view.setSelector(new ColorDrawable(Color.TRANSPARENT));
		view.setTotal(initData.get("total").toInt());
		view.setDataLoadAction(adapter, url, params, auth ? User.getCurrentUser() : null, forceLogin, null,
				new AutoLoadListView.ActionCallback<Data>() {

					@Override
					public Data sort(Data obj) {
						return obj.get("data");
					}
				});

		adapter.addDataRange(initData.get("data"));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Same setup as toAppList, with SunflowerListItemView rows.
	 */
	public final static void toSunflowerList(final Context context, AutoLoadListView view, final Data initData,
			final String url, Params params, boolean auth, boolean forceLogin) {
		final int padding = UnitTool.DipToPixels(context, 6.0f);
		final DataAdapter adapter = new DataAdapter(context, new DataAdapter.EventListener() {

			@Override
			public View getView(int position, Data data, View convertView, ViewGroup parent) {
				SunflowerListItemView root = (SunflowerListItemView) convertView;
				if (null == root) {
					root = new SunflowerListItemView(context);
					root.setPadding(padding, 0, padding, 0);
				}
				root.setData(data);
				return root;
			}

			@Override
			public void onDataChanged(Data[] data) {
			}
		});
		view.setAdapter(adapter);
		view.setSelector(new ColorDrawable(Color.TRANSPARENT));
		view.setTotal(initData.get("total").toInt());
		view.setDataLoadAction(adapter, url, params, auth ? User.getCurrentUser() : null, forceLogin, null,
				new AutoLoadListView.ActionCallback<Data>() {

					@Override
					public Data sort(Data obj) {
						return obj.get("data");
					}
				});

		adapter.addDataRange(initData.get("data"));
		adapter.notifyDataSetChanged();
	}

}
