package com.jaldatec.android.tool;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableTool {
	/**
	 * Decodes the bytes at the given density; with a minimum size (both non-zero) it is sampled
	 * down by powers of two as long as it stays at least minWidth x minHeight.
	 */
	public static Drawable createBitmapDrawable(Resources res, byte[] data, int density, int minWidth, int minHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (minWidth > 0 && minHeight > 0) {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			int sample = 1;
			while (opts.outWidth / (sample * 2) >= minWidth && opts.outHeight / (sample * 2) >= minHeight) sample *= 2;
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
		}
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		bmp.setDensity(density);
		return new BitmapDrawable(res, bmp);
	}
}
