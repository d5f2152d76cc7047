/*
 * Binds one Data record to an inflated card layout and picks one of three displays for it. setData
 * sets type from the record, then fills the title, icon, two info lines, description and button
 * for that type. Icons load asynchronously. The icon's tag holds the URL it should show, and
 * imgCallback drops any result whose URL no longer matches. In types 0 and 1 the whole record is
 * stored as a view tag, so the shared static listener can read its title and aid and open Archive.
 * The type 1 button instead copies the record's msg text.
 */
package com.lanbezo.app.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbezo.app.DataLoader;
import com.lanbezo.app.R;
import com.lanbezo.app.activity.Archive;
import com.jaldatec.android.data.Data;
import com.jaldatec.android.network.AsyncImageLoader;
import com.jaldatec.android.tool.DeviceTool;
import com.jaldatec.android.tool.StringTool;
import com.jaldatec.android.tool.TimeTool;

import java.util.ArrayList;

public class CardListItemView extends LinearLayout {
	/**
	 * Set by setData to 0, 1 or 2, and it selects which branch fills the card.
	 */
	private int type;

	private Context context;
	private TextView title;
	private ImageView icon;
	private TextView info1;
	private TextView info2;
	private TextView desc;
	private TextView btn;
	private View v;
	/**
	 * Created once in init from a new Handler and passed to every icon load started by this view.
	 */
	private AsyncImageLoader.AsyncRequestable requestable;
	private AsyncImageLoader.ImageCallback imgCallback;
	/**
	 * Each color is a new Drawable built from the resource's constant state, so these objects
	 * belong to this item view alone; it sets them as backgrounds on its own card and button.
	 */
	private Drawable color_white = null;
	private Drawable color_green = null;
	private Drawable color_blue = null;
	private Drawable color_yellow = null;

	/**
	 * One listener is shared by every card. It does nothing unless setData has put a Data record
	 * in the clicked view's tag.
	 */
	private static final OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Data data = (Data) v.getTag();
			if (data != null) {
				 Archive.launch(v.getContext(), data.get("title").toString(), data.get("aid").toInt());
			}
		}
	};

	public CardListItemView(Context context) {
		super(context);
		init();
	}

	public CardListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Both constructors call this. It inflates the layout without a parent, so addView below
	 * supplies the MATCH_PARENT size.
	 */
	private void init() {
		context = getContext();
		v = inflate(context, R.layout.view_cardlistitemview, null);
		title = (TextView) v
				.findViewById(R.id.view_cardlistitemview_title);
		icon = (ImageView) v
				.findViewById(R.id.view_cardlistitemview_icon);
		info1 = (TextView) v
				.findViewById(R.id.view_cardlistitemview_info1);
		info2 = (TextView) v
				.findViewById(R.id.view_cardlistitemview_info2);
		desc = (TextView) v
				.findViewById(R.id.view_cardlistitemview_desc);
		btn = (TextView) v.findViewById(R.id.view_cardlistitemview_btn);

		color_white = getResources().getDrawable(R.drawable.color_white)
				.getConstantState().newDrawable();

		color_green = getResources().getDrawable(R.drawable.color_green)
				.getConstantState().newDrawable();
		color_blue = getResources().getDrawable(R.drawable.color_blue)
				.getConstantState().newDrawable();
		color_yellow = getResources().getDrawable(R.drawable.color_yellow)
				.getConstantState().newDrawable();
		v.setClickable(true);
		v.setBackgroundDrawable(color_white);
		addView(v, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		imgCallback = new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				// Drops late results. If the card is rebound from URL A to URL B before A
				// finishes, A's callback sees tag B and leaves the icon alone.
				if (imageUrl.equals(icon.getTag())) {
					icon.setImageDrawable(imageDrawable);
				}
			}
		};
		
		requestable = DataLoader.getAsyncRequestable(null, new Handler());
	}

	/**
	 * Chooses the type. A missing archive gives 0. An archive with rid 5 gives 1. An archive whose
	 * rid yields -1 (the fallback passed to toInt) gives 2.
	 */
	public void setData(Data data) {
		if (data.get("archive") == Data.NULL) {
			this.type = 0;
		} else if (data.get("rid").toInt(-1) >= 0) {
			this.type = 1;
		} else {
			this.type = 2;
		}

		if (type == 0) {// 未领号，允许领号
			this.title.setText(data.get("title").toString());
			String iconurl = data.get("thumbpic").toString();
			// Rebinding the same URL keeps the current image. A new URL clears the old image
			// first, so it is not shown while the new one loads.
			if (!iconurl.equals(icon.getTag())) {
				icon.setTag(iconurl);
				icon.setImageDrawable(null);
				icon.setVisibility(View.VISIBLE);
				AsyncImageLoader
						.loadDrawable(context, iconurl, imgCallback, DataLoader.DENSITY,  icon.getWidth(), icon.getHeight(),requestable);
			}

			int remain = data.get("remain").toInt();
			int endtime = data.get("endtime").toInt();
			long now = TimeTool.getCurrentTimeStamp();
			int mode = 0;
			// An endtime of 100 or less skips the expiry check. For example, remain 3 and endtime
			// 0 give mode 1, while remain 0 always gives mode 0.
			if (remain == 0 || (endtime > 100 && endtime < now)) {
				mode = 0;// 无库存或已过期
			} else {
				mode = 1;// 可领号
			}

			ArrayList<String> platforms = new ArrayList<String>();
			if (data.get("android").toString().equals("是")) {
				platforms.add("安卓");
			}
			if (data.get("ios").toString().equals("是")) {
				platforms.add("苹果");
			}

			// Lists the platforms whose android or ios field holds the matching text, joined by
			// commas.
			this.info1.setText(StringTool.join(",", platforms.toArray()));

			if (mode == 0) {
				this.btn.setText("淘号");
				this.btn.setBackgroundDrawable(color_blue);
				this.info2.setText(data.get("click").toInt() + "人已淘");

			} else {
				this.btn.setText("领号");
				this.btn.setBackgroundDrawable(color_green);
				if (mode == 1) {
					// Integer percentage of remaining stock. With remain 37 and count 50, 3700 /
					// 50 gives "74%".
					this.info2.setText("库存:" + remain * 100
							/ data.get("count").toInt() + "%");
				}
			}
			this.btn.setVisibility(View.VISIBLE);
			// The button and the card share the same listener and the same Data tag, so both taps
			// open the same archive.
			this.btn.setOnClickListener(this.itemClickListener);
			this.btn.setTag(data);
			this.desc.setText(data.get("description").toString());
			this.v.setTag(data);
			this.v.setOnClickListener(this.itemClickListener);

		} else if (type == 1) {// 已领号
			this.title.setText(data.get("title").toString());
			Data archive = data.get("archive");
			// In this type the icon URL comes from the nested app record, not the top-level
			// thumbpic.
			final String iconurl = data.get("app").get("thumbpic").toString();
			if (!iconurl.equals(icon.getTag())) {
				icon.setTag(iconurl);
				icon.setImageDrawable(null);
				icon.setVisibility(View.VISIBLE);
				AsyncImageLoader
						.loadDrawable(context, iconurl, imgCallback, DataLoader.DENSITY,  icon.getWidth(), icon.getHeight(),requestable);
			}

			this.btn.setText("复制");
			this.btn.setBackgroundDrawable(color_yellow);
			this.btn.setVisibility(View.VISIBLE);
			this.btn.setOnClickListener(copyClickListener);
			// copyClickListener reads this String tag, so the tag must be the msg text and not the
			// Data record.
			this.btn.setTag(data.get("msg").toString());

			this.info1.setText("卡密：");
			this.info2.setText(data.get("msg").toString());
			this.desc.setText(archive.get("description").toString());

			this.v.setTag(data);
			this.v.setOnClickListener(this.itemClickListener);

		} else if (type == 2) {// 卡密被删除
			this.title.setText("该卡密已被系统删除");
			this.icon.setVisibility(View.GONE);
			// Clears the URL, so a later card with the same icon makes it visible again.
			this.icon.setTag(null);
			this.btn.setVisibility(View.GONE);
			this.info1.setText("卡密：");
			this.info2.setText(data.get("msg").toString());
			this.desc.setText("");
			// The card stays clickable from init, but with no listener a tap does nothing.
			this.v.setOnClickListener(null);
		}
	}

	/**
	 * This is an instance field rather than static because it uses this view's context for the
	 * copy and the toast.
	 */
	private OnClickListener copyClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String msg = (String) v.getTag();
			DeviceTool.copy(context, msg);
			Toast.makeText(context, "已成功复制卡密到剪贴板", Toast.LENGTH_SHORT)
					.show();
		}
	};
}
