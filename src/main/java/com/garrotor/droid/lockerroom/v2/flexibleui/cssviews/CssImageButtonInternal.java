/*
 * A button based on the scale-type image view whose alpha is left to the framework.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.cssviews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A button with ImageView specific scale type support.
 */
public class CssImageButtonInternal extends CssScaleTypeImageView {
    public CssImageButtonInternal(Context context) {
        // Passes null attributes down.
        super(context, null);
    }

    public CssImageButtonInternal(Context context, AttributeSet attrs) {
        // Uses 0 as the default style attribute.
        super(context, attrs, 0);
    }

    public CssImageButtonInternal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning false tells the framework that this view does not draw the alpha itself, so the
     * framework applies it to the whole view.
     */
    @Override
    protected boolean onSetAlpha(int alpha) {
        return false;
    }
}
