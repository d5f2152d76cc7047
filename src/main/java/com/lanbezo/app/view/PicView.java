package com.lanbezo.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal screenshot strip; its single child is the LinearLayout holding the pictures.
 */
public class PicView extends HorizontalScrollView {
	public PicView(Context context) {
		super(context);
	}

	public PicView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
