/*
 * Full-screen image viewer with swipe paging. launch passes a serialized list of image records and
 * a start index. init adds one AsyncImageView per non-null record to a ViewFlipper, tagging each
 * view with its record index and the image width and height, and displays the start image. A
 * horizontal swipe flips to the neighbouring view, and after each flip load requests the current
 * image and the images on both sides, wrapping around at the ends.
 */
package com.lanbezo.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.lanbezo.app.R;
import com.jaldatec.android.data.Data;
import com.jaldatec.android.view.AsyncImageView;
import com.jaldatec.android.view.AsyncImageView.OnMeasureListener;

public class Picture extends Activity {
	ViewFlipper root;
	Data data = null;
	/**
	 * On entry this is a record index; init rewrites it into the index of the matching child view.
	 */
	int start = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_picture);
		Bundle b = getIntent().getExtras();
		data = (Data) b.getSerializable("data");
		start = b.getInt("start");
		init();
	}

	private void init() {
		root = (ViewFlipper) findViewById(R.id.activity_picture_root);
		int c = data.getLength();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER;
		// wide images are rotated by 90 degrees and scaled to fit the view
		OnMeasureListener ml = new OnMeasureListener() {
			@SuppressLint("FloatMath")
			@Override
			public void measure(AsyncImageView view, int width, int height) {
				Matrix m = new Matrix();
				// The image's own size comes from the tags set in init, while width and height are
				// the view's measured size.
				int w = (Integer) view.getTag(R.id.View_tag_2);
				int h = (Integer) view.getTag(R.id.View_tag_3);
				float s = ((float) w / (float) h);
				float s1 = ((float) width / (float) height);
				// After the 90-degree turn the image width lies along the view height. Example: a
				// 1000x400 image in a 480x800 view gives 2.5 > 0.6, so s = 800/1000 = 0.8, and the
				// result is 320x800.
				if (s > s1) {
					s = (float) height / (float) w;
				} else {
					s = (float) width / (float) h;
				}
				// The order matters: the image is centred in the view, rotated about the view
				// centre, then scaled about that same centre.
				m.postTranslate((width - w) / 2, (height - h) / 2);
				m.postRotate(90f, width / 2, height / 2);
				m.postScale(s, s, width / 2, height / 2);
				view.transform(m);
			}
		};
		// Entries equal to Data.NULL get no view, so each view keeps its data index in View_tag_1
		// and start, a data index, is turned into the index of its view.
		for (int i = 0; i < c; i++) {
			Data img = data.get(i);
			if (img != Data.NULL) {
				int w = img.get("width").toInt();
				int h = img.get("height").toInt();
				AsyncImageView view = new AsyncImageView(this);
				view.setTag(R.id.View_tag_1, i);
				view.setTag(R.id.View_tag_2, w);
				view.setTag(R.id.View_tag_3, h);
				// Only images more than 1.5 times as wide as they are tall get rotated. For
				// example, 1000x600 qualifies because 1000 > 900, but 800x600 does not.
				if (w > h * 1.5) {
					view.setOnMeasureListener(ml);
				}
				// The child count before addView is the index this view is about to get.
				if (i == start) {
					start = root.getChildCount();
				}
				root.addView(view, lp);
			}
		}
		root.setOnTouchListener(new View.OnTouchListener() {
			// This start is a touch point, separate from the activity field of the same name.
			PointF start = new PointF();
			PointF cur = new PointF();

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					start.x = event.getX();
					start.y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					cur.x = event.getX();
					cur.y = event.getY();
					// A swipe counts only if the horizontal travel is over 50 pixels and larger
					// than the vertical travel. For example, dx 80 with dy 30 flips, but dx 40
					// does not.
					if (Math.abs(start.x - cur.x) > 50
							&& Math.abs(start.x - cur.x) > Math.abs(start.y
									- cur.y)) {
						// A finger moving right shows the next child, and a finger moving left
						// shows the previous one.
						if (start.x < cur.x) {
							root.setInAnimation(Picture.this,
									R.anim.activity_picture_in_leftright);
							root.setOutAnimation(Picture.this,
									R.anim.activity_picture_out_leftright);
							root.showNext();
							load();
						} else {
							root.setInAnimation(Picture.this,
									R.anim.activity_picture_in_rightleft);
							root.setOutAnimation(Picture.this,
									R.anim.activity_picture_out_rightleft);
							root.showPrevious();
							load();
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				}
				// Returning true on ACTION_DOWN is what lets this listener receive the matching
				// ACTION_UP.
				return true;
			}
		});
		// The start child must be displayed before load, because load reads getDisplayedChild.
		root.setDisplayedChild(start);
		load();
	}

	// loads the current image and its neighbours on both sides
	private void load() {
		int id = root.getDisplayedChild();
		int c = root.getChildCount();
		// The displayed child's View_tag_1 maps it back to its record in data.
		Data d = data.get((Integer) root.getCurrentView().getTag(R.id.View_tag_1));
		AsyncImageView view = (AsyncImageView) root.getCurrentView();
		view.asyncLoad(d.get("url").toString());
		// With two or more children the left neighbour is also loaded, and with three or more the
		// right one too. Example: with 5 children at index 0, the left is 4 and the right is 1.
		// With exactly 2 children the left neighbour is also the right, so the second step is
		// skipped.
		if (c > 1) {
			int lid;
			if (id > 0) {
				lid = id - 1;
			} else {
				lid = root.getChildCount() - 1;
			}
			view = (AsyncImageView) root.getChildAt(lid);
			view.asyncLoad(data.get((Integer) view.getTag(R.id.View_tag_1)).get("url").toString());
		}
		if (c > 2) {
			int rid;
			if (id < root.getChildCount() - 1) {
				rid = id + 1;
			} else {
				rid = 0;
			}
			view = (AsyncImageView) root.getChildAt(rid);
			view.asyncLoad(data.get((Integer) view.getTag(R.id.View_tag_1)).get("url").toString());
		}
	}

	public static void launch(Context context, Data data, int start) {
		Bundle b = new Bundle();
		b.putSerializable("data", data);
		b.putInt("start", start);
		Intent intent = new Intent(context, Picture.class);
		intent.putExtras(b);
		context.startActivity(intent);
	}
}
