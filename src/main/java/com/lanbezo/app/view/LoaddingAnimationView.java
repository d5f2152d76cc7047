/*
 * Shows the loading image resource, darkens it with a fixed multiply color filter, and attaches
 * the loading animation resource; both constructors run the same setup, and LoaddingView centers
 * this view in its default loading panel.
 */
package com.lanbezo.app.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lanbezo.app.R;

@SuppressWarnings("deprecation")
public class LoaddingAnimationView extends ImageView {

	public LoaddingAnimationView(Context context) {
		super(context);
		init();
	}
	
	public LoaddingAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		this.setImageResource(R.drawable.view_loaddinganimationview);
		this.setColorFilter(0xcccccccc, PorterDuff.Mode.MULTIPLY);
		Animation ani = AnimationUtils.loadAnimation(this.getContext(), R.anim.view_loaddinganimationview);
		this.setAnimation(ani);	
	}
}
