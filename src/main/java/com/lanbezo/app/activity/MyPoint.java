/*
 * Shows the signed-in user's point log as a paged list. initPoint asks LoaddingView for the first
 * page of pageSize records. Its allSuccess then builds a DataAdapter whose rows put a date header
 * above the first record of each day, sets up the AutoLoadListView to fetch later pages with the
 * same request, and fills the adapter with the first page. The adapter field is shared with
 * getView, which reads the previous row to decide whether a header is needed.
 */
package com.lanbezo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbezo.app.DataLoader;
import com.lanbezo.app.R;
import com.lanbezo.app.view.AutoLoadListView;
import com.lanbezo.app.view.LoaddingView;
import com.jaldatec.android.data.Data;
import com.jaldatec.android.data.adapter.DataAdapter;
import com.jaldatec.android.data.formater.JsonData;
import com.jaldatec.android.tool.StringTool;
import com.jaldatec.android.tool.TimeTool;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyPoint extends Base {
	/**
	 * Records per request. This value is sent as size and is also passed, negated, to setTotal.
	 */
	private int pageSize = 15;
	private DataAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addView(R.layout.activity_mypoint);
		this.setBackButton(null);
		this.setTitle("金币明细", false);
		initPoint();
	}

	private void initPoint() {
		LoaddingView root = (LoaddingView) findViewById(R.id.activity_mypoint);

		final String[] urls = new String[] { "http://api.appstore.example/my/" };
		DataLoader.Params p = new DataLoader.Params();
		// The first page starts at 0. setPageField("start") later tells the list which parameter
		// to advance for the following pages.
		p.add("type", "log");
		p.add("sort", "POINT");
		p.add("size", String.valueOf(pageSize));
		p.add("start", "0");
		final DataLoader.Params[] params = new DataLoader.Params[] { p };
		final Boolean[] auths = new Boolean[] { true };
		// forces is the same array as auths, so both flags are true for this request.
		final Boolean[] forces = auths;
		final Boolean[] useCaches = new Boolean[] { false };

		LoaddingView.OnLoadListener listener = new LoaddingView.OnLoadListener() {
			@Override
			public void success(int id, byte[] result, View view) {

			}

			@Override
			public boolean allSuccess(byte[][] result, View v) {
				Data data = JsonData.Load(StringTool.fromBytes(result[0]));
				AutoLoadListView listview = (AutoLoadListView) v
						.findViewById(R.id.activity_mypoint_list);
				adapter = new DataAdapter(context, new DataAdapter.EventListener() {
					// Shared by the header and message views: full width, with the height set by
					// the content.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					// Header text format, showing month and day.
					SimpleDateFormat md = new SimpleDateFormat("M月d日");

					@Override
					public View getView(int index, Data item, View convertView,
							ViewGroup parent) {
						Calendar d = item.get("dateline").toCalendar();
						LinearLayout layout = (LinearLayout) convertView;
						// Recycled rows are reused and emptied, because a row holds either one or
						// two children depending on whether it has a header.
						if (layout == null) {
							layout = new LinearLayout(context);
							layout.setOrientation(LinearLayout.VERTICAL);
						}
						layout.removeAllViews();
						// a date header is shown whenever the day differs from the previous row
						Calendar d2;
						if (index == 0) {
							// The first row is compared with TimeTool.get(0). Example: records
							// dated A, A, B get headers on row 2 and, if A differs from that
							// reference day, on row 0.
							d2 = TimeTool.get(0);
						} else {
							d2 = ((Data) adapter.getItem(index - 1)).get("dateline")
									.toCalendar();
						}
						if (!TimeTool.SameDay(d, d2)) {
							View view = LayoutInflater.from(context).inflate(
									R.layout.activity_mylog_date, null);
							TextView txt = (TextView) view
									.findViewById(R.id.activity_mylog_date_txt);
							txt.setText(md.format(d.getTime()));
							layout.addView(view, lp);
						}
						View view = LayoutInflater.from(context).inflate(
								R.layout.activity_mylog_message, null);
						// The text is the app name, a full-width colon, the description, then a
						// new line with the remaining balance from param.remain.
						StringBuilder sb = new StringBuilder(item
								.get("appname").toString());
						sb.append("：");
						sb.append(item.get("description").toString());
						sb.append("\r\n");
						sb.append("金币余额：" + item.get("param").get("remain").toInt());
						TextView txt = (TextView) view
								.findViewById(R.id.activity_mylog_message_txt);
						txt.setText(sb.toString());
						layout.addView(view, lp);
						return layout;
					}

					@Override
					public void onDataChanged(Data[] rows) {
					}

				});
				listview.setAdapter(adapter);
				listview.setSelector(new ColorDrawable(Color.TRANSPARENT));
				listview.setTotal(-pageSize);
				listview.setPageField("start");
				// Later pages reuse urls[0] and params[0] together with the current user.
				listview.setDataLoadAction(adapter, urls[0], params[0], getCurrentUser(),
						true, null, null);
				// The first page is added only after the list is set up, and then the adapter is
				// told to redraw.
				adapter.addDataRange(data);
				adapter.notifyDataSetChanged();
				return true;
			}

			@Override
			public void error(int id) {
				popToast("数据加载错误");
			}
		};
		root.load(urls, params, auths, forces, useCaches, listener);
	}

	public static void launch(Context context) {
		Intent intent = new Intent(context, MyPoint.class);
		context.startActivity(intent);
	}
}
