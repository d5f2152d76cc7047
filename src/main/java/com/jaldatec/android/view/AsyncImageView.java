/*
 * An image view that sizes itself from a width-to-height ratio and loads its picture through
 * AsyncImageLoader at the size it ends up with. asyncLoad(String) loads at once when the view
 * already has a size; otherwise it stores the url and sets a flag so the next onMeasure starts the
 * load with the measured width and height. The ratio comes from the scale attribute or setScale,
 * falling back to the drawable's own proportions. A load is skipped when url and size match the
 * last request, and a result whose url is no longer the latest request is dropped.
 */
package com.jaldatec.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaldatec.android.R;
import com.jaldatec.android.network.AsyncImageLoader;
import com.jaldatec.android.tool.DeviceTool;

public class AsyncImageView extends ImageView
{
	public static interface OnMeasureListener{
		void measure(AsyncImageView imgView, int w, int h);
	}
	/**
	 * 0 means no ratio is set, so onMeasure falls back to the drawable's intrinsic width over
	 * height.
	 */
	float scale = 0;
	String url = "";
	int density = 0;
	/**
	 * Size of the last request, -1 until one is made; compared with each new size to skip repeat
	 * loads.
	 */
	int w = -1;
	int h = -1;
	String requestedUrl = "";
	/**
	 * Set when a load had to wait for a size; onMeasure runs it and a sent request clears it.
	 */
	boolean adjustLoad = false;
	Context context = null;
	OnMeasureListener measureListener = null;
	public AsyncImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AsyncImageView);
		 scale = ta.getFloat(R.styleable.AsyncImageView_scale, 0);
		// Without the attribute the device's own density is used.
		density = ta.getInt(R.styleable.AsyncImageView_density, DeviceTool.getDensityDpi(context));
		ta.recycle();
		this.context = context;
	}
	public AsyncImageView(Context context)
	{
		super(context);
		this.context = context;
		density = DeviceTool.getDensityDpi(context);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		ViewGroup.LayoutParams lp = this.getLayoutParams();
		// measureSize turns an UNSPECIFIED spec into 0, leaving wrap-content or the ratio below to
		// decide.
		int w = measureSize(widthMeasureSpec);
		int h = measureSize(heightMeasureSpec);

		float scale = this.scale;
		Drawable d = this.getDrawable();
		if (this.scale == 0 && d != null)
		{
			scale = (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();
		}
		// Wrap-content takes the drawable's intrinsic size over whatever the parent offered.
		if (lp.width == ViewGroup.LayoutParams.WRAP_CONTENT && d != null)
		{
			w = d.getIntrinsicWidth();
		}
		if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT && d != null)
		{
			h = d.getIntrinsicHeight();
		}
		
		// A zero layout height means derive height from width, e.g. width 300 at ratio 2.0 gives
		// 150; a zero width derives width from height instead. Without a ratio (none set and no
		// drawable yet) the measured size stays.
		if (lp.height == 0 && scale != 0)
		{
			h = (int) (w / scale);
		}
		else if (lp.width == 0 && scale != 0)
		{
			w = (int) (h * scale);
		}
		
		this.setMeasuredDimension(w, h);
		if(this.measureListener != null)
		{
			this.measureListener.measure(this, w, h);
		}
		if (adjustLoad)
		{
			// Runs the load deferred by asyncLoad(String) with the size just measured; the request
			// clears the flag, so later passes don't repeat it.
			asyncLoad(url, density, w, h);
		}
	}

	/**
	 * AT_MOST and EXACTLY give the spec's size; UNSPECIFIED gives 0.
	 */
	protected int measureSize(int measureSpec)
	{
		int size = 0;
		int mode = MeasureSpec.getMode(measureSpec);
		int value = MeasureSpec.getSize(measureSpec);
		switch (mode)
		{
			case MeasureSpec.AT_MOST:
			case MeasureSpec.EXACTLY:
				size = value;
				break;
		}
		return size;
	}
	
	public void transform(Matrix matrix)
	{
		// The matrix only takes effect under the MATRIX scale type, so that type is set first.
		this.setScaleType(ScaleType.MATRIX);
		this.setImageMatrix(matrix);
	}

	/**
	 * Does not request a layout; the new ratio applies at the next measure.
	 */
	public void setScale(float scale)
	{
		this.scale = scale;
	}

	public void asyncLoad(String url)
	{
		if (!url.equals(""))
		{
			int width = this.getWidth();
			int height = this.getHeight();
			// Width and height are 0 before the first layout, so the load is deferred to
			// onMeasure.
			if(width != 0 && height != 0)
			{
				asyncLoad(url, density, width, height);
			}else{
				adjustLoad = true;
				this.url = url;
			}
		}
	}

	public void asyncLoad(String url, int density, int w, int h)
	{
		if(!url.equals(""))
		{
			if(!requestedUrl.equals(url) || this.w != w || this.h != h)
			{
				requestedUrl = url;
				this.w = w;
				this.h = h;
				// Clears the old image while the new one loads.
				this.setImageDrawable(null);
				AsyncImageLoader.loadDrawable(this.getContext(), url, new AsyncImageLoader.ImageCallback(){
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl)
					{
						// Drops an older, slower response that arrives after a newer request,
						// since requestedUrl then holds the newer url.
						if(imageUrl.equals(requestedUrl))
						{
							setImageDrawable(imageDrawable);
						}
					}
				}, density, w, h);
				adjustLoad = false;
			}
		}
	}
	public void setOnMeasureListener(OnMeasureListener measureListener)
	{
		this.measureListener = measureListener;
	}
}
