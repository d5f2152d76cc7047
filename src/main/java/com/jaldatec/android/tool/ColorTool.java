/*
 * Blends colors in order over a background with source-over alpha compositing, returning the
 * combined ARGB color.
 */
package com.jaldatec.android.tool;

import android.graphics.Color;

public class ColorTool {
	public static int overlay(int backgroundColor,int ...frontColors){
		double BA=(double)Color.alpha(backgroundColor)/255.0d;	
		int BR=Color.red(backgroundColor);	
		int BG=Color.green(backgroundColor);
		int BB=Color.blue(backgroundColor);
		for(int i=0;i<frontColors.length;i++){
			double FA=(double)Color.alpha(frontColors[i])/255.0d;
			int FR=Color.red(frontColors[i]);
			int FG=Color.green(frontColors[i]);
			int FB=Color.blue(frontColors[i]);
			// Combined alpha: 0.5 over 0.5 gives 0.5+0.5-0.25=0.75; each channel is weighted by
			// alpha and divided by it.
			double AD=BA+FA-BA*FA;
			BR=(int)((BR*BA*(1-FA)+FR*FA)/AD);
			BG=(int)((BG*BA*(1-FA)+FG*FA)/AD);
			BB=(int)((BB*BA*(1-FA)+FB*FA)/AD);
			BA=AD;
		}
		return Color.argb((int)(255*BA), BR, BG, BB);
	}
}
