/*
 * Binds a ranked app record to an inflated row: rank number, title, async icon, sort text and a
 * download button. setData stores the record's aid as the row's tag, and the shared static
 * listener reads it to open App. The button is wired once in init through APKButtonBinder with a
 * handler. setData shows it and calls observe only when the record has an http or https download
 * URL.
 */
package com.lanbezo.app.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbezo.app.APKButtonBinder;
import com.lanbezo.app.R;
import com.lanbezo.app.activity.App;
import com.jaldatec.android.data.Data;
import com.jaldatec.android.view.AsyncImageView;

public class RankListItemView extends LinearLayout {
	private int aid;

	private Context context;
	private TextView title;
	private AsyncImageView icon;
	private TextView info;
	private TextView num;
	private TextView btn;
	private View v;

	private String downloadUrl;
	private String packageName;
	private Handler handler;

	/**
	 * Shared by every row. Before setData stores an Integer aid in the tag, a tap does nothing.
	 */
	private static final OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Object aid = v.getTag();
			if (aid != null) {
				App.launch(v.getContext(), (Integer) aid);
			}
		}
	};

	public RankListItemView(Context context) {
		super(context);
		init();
	}

	public RankListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		context = getContext();
		v = inflate(context, R.layout.view_ranklistitemview, null);
		num = (TextView) v.findViewById(R.id.view_ranklistitemview_num);
		title = (TextView) v.findViewById(R.id.view_ranklistitemview_title);
		icon = (AsyncImageView) v.findViewById(R.id.view_ranklistitemview_icon);

		info = (TextView) v.findViewById(R.id.view_ranklistitemview_info);
		btn = (TextView) v.findViewById(R.id.view_ranklistitemview_btn);
		v.setClickable(true);
		v.setOnClickListener(itemClickListener);
		addView(v, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		if (handler == null) {
			handler = new Handler();
		}
		// The button is bound once here. Each setData only updates its tag and calls observe for
		// the package and URL.
		APKButtonBinder.toTextView(this.btn, handler);
	}

	public void setData(Data data) {

		this.aid = data.get("aid").toInt();
		Data down = data.get("download");
		// Data.NULL is checked as well as null, because a missing download field can come back as
		// Data.NULL.
		if (down != null && down != Data.NULL) {
			downloadUrl = data.get("download").get("url").toString();
			if (downloadUrl != null && (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://"))) {
				this.btn.setTag(data);
				this.btn.setVisibility(View.VISIBLE);
				packageName = data.get("download").get("package").toString();
				APKButtonBinder.observe(packageName, downloadUrl);
			} else {
				this.btn.setTag(null);
				this.btn.setVisibility(View.GONE);
			}
		} else {
			this.btn.setVisibility(View.GONE);
		}

		this.num.setText(data.get("num").toString());
		this.title.setText(data.get("title").toString());
		this.icon.asyncLoad(data.get("thumbpic").toString());
		this.info.setText(data.get("sort").toString());
		// aid is stored as an Integer, which matches the (Integer) cast in itemClickListener.
		v.setTag(this.aid);
	}

}
