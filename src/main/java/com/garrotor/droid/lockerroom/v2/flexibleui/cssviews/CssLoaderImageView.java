package com.garrotor.droid.lockerroom.v2.flexibleui.cssviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.garrotor.droid.lockerroom.common.LoadListener;

/**
 * CSS image view that tells its LoadListener when an image is set (setImageBitmap also ends in
 * setImageDrawable).
 */
public class CssLoaderImageView extends CssImageView {

    private LoadListener loadListener;

    public CssLoaderImageView(Context context) {
        super(context);
    }

    public CssLoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CssLoaderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null) {
            notifyLoaded();
        }
    }

    private void notifyLoaded() {
        // The listener may remove itself while being called.
        LoadListener listener = loadListener;
        if (listener != null) {
            listener.onImageLoaded();
        }
    }
}
