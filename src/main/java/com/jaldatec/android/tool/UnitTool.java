/*
 * Converts a density-independent length to whole pixels for the context's display, dropping any
 * fraction.
 */
package com.jaldatec.android.tool;

import android.content.Context;
import android.util.TypedValue;

public class UnitTool {
	public static int DipToPixels(Context context, float dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}
}
