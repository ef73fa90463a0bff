package com.garrotor.advert.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A {@link FrameLayout} that resizes itself to match a predefined aspect ratio.
 */
public class AspectRatioFrameLayout extends FrameLayout {

	/**
	 * The width / height aspect ratio to use.
	 */
	private float aspectRatio;

	public AspectRatioFrameLayout(Context context) {
		super(context);
	}

	public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Set the aspect ratio that this {@link AspectRatioFrameLayout} should be
	 * measured with.
	 * 
	 * @param widthHeightRatio
	 *            The width to height ratio.
	 */
	public void setAspectRatio(float widthHeightRatio) {
		// Layout is requested only when the ratio changes; 0 turns the constraint off.
		if (this.aspectRatio != widthHeightRatio) {
			this.aspectRatio = widthHeightRatio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Resize the view to match the desired aspect ratio.
		if (aspectRatio != 0) {
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			float viewAspectRatio = (float) width / height;
			// Positive when the view is too tall for the ratio. E.g. ratio 16/9 on 1000x1000:
			// 1.778/1 - 1 = 0.778, so height becomes 1000/1.778 = 562.
			float aspectDeformation = aspectRatio / viewAspectRatio - 1;
			// Within 1% the first measurement is kept.
			if (Math.abs(aspectDeformation) <= 0.01f) {
				// We're within the allowed tolerance.
				return;
			}
			// Adjust the dimensions to the desired aspect ratio.
			if (aspectDeformation > 0) {
				height = (int) (width / aspectRatio);
			} else {
				width = (int) (height * aspectRatio);
			}
			// Measured again with exact sizes so children lay out at the corrected size.
			super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		}
	}

}
