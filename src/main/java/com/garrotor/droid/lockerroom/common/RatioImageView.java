package com.garrotor.droid.lockerroom.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.garrotor.droid.lockerroom.R;

/**
 * ImageView that works like ImageView but adds the option to enforce
 * fixed aspect ratio.
 * Use this view to make placeholder for image with fixed, defined ratio.
 */
public class RatioImageView extends AppCompatImageView {
    /**
     * Width divided by height, e.g. 2 is twice as wide as tall. It starts at 1 (square) when the
     * single-argument constructor is used.
     */
    private float ratio;
    private boolean adjustWidth;

    public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public RatioImageView(Context context) {
        // Does not read attributes, so ratio starts as a square and adjustWidth keeps its default
        // until the setters are called.
        super(context);
        ratio = 1.0f;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.RatioImageView, 0, 0);
        try {
            // Attribute index 1 defaults to 0, which means the width is adjusted. Index 0 is the
            // ratio, defaulting to 1 (square).
            adjustWidth = a.getInteger(1, 0) == 0;
            ratio = a.getFloat(0, 1.0f);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lets the parent measure first, then overrides one dimension from the other.
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        if (adjustWidth) {
            int height = this.getMeasuredHeight();
            // For example, ratio 2 and a measured height of 100 give a width of 200; the int cast
            // truncates.
            setMeasuredDimension((int) (ratio * height), height);
        } else {
            int width = this.getMeasuredWidth();
            // For example, a width of 300 and ratio 2 give a height of 150.
            setMeasuredDimension(width, (int) (width / ratio));
        }
    }

    /**
     * Sets new ratio for the view (width / height i.e. 1 is a square, 2 is a wide rectangle)
     */
    public void setRatio(float ratio) {
        // Only stored; it takes effect on the next measure pass.
        this.ratio = ratio;
    }

    /**
     * If true the width is adjusted to the measured height, otherwise the height is adjusted to the width.
     */
    public void setAdjustWidth(boolean adjustWidth) {
        this.adjustWidth = adjustWidth;
    }
}
