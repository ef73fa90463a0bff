/*
 * A progress bar for the CSS layer. Its constructors put a color filter on the indeterminate
 * drawable, and applyDefaults reapplies that filter. It keeps a CSSElement from its XML attributes
 * and applies view rules through CssViewHelper. A visibility lock makes setVisibility ignored.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.cssviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;

public class CssProgressBar extends ProgressBar implements CssViewImpl {
    /**
     * Opaque white in ARGB. Under MULTIPLY each channel is multiplied by 1, so pixel values stay
     * as they are; the filter still replaces any earlier filter on that drawable.
     */
    private static final int WHITE_TINT = 0xFFFFFFFF;

    private CSSElement cssElement;

    private boolean visibilityLocked = false;

    public CssProgressBar(Context context) {
        // No CSSElement is built on this path, so getElement returns null until setElement is
        // called.
        super(context);
        applyIndeterminateTint();
    }

    public CssProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyIndeterminateTint();
        createCssElement(attrs);
    }

    public CssProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyIndeterminateTint();
        createCssElement(attrs);
    }

    private void applyIndeterminateTint() {
        // No null check is made, so the bar is expected to have an indeterminate drawable.
        Drawable drawable = getIndeterminateDrawable();
        drawable.setColorFilter(WHITE_TINT, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void createCssElement(AttributeSet attrs) {
        cssElement = CssViewHelper.createCssElement(getContext(), attrs);
    }

    @Override
    public CSSElement getElement() {
        return cssElement;
    }

    @Override
    public void setElement(CSSElement element) {
        cssElement = element;
    }

    @Override
    public void applyCSSRules(CSSRules rules) {
        // Only view rules are applied; visibility rules are not routed through this view.
        CssViewHelper.applyViewRules(this, rules);
    }

    @Override
    public void applyDefaults() {
        // Applies the same filter as the constructors, since no earlier state is saved.
        Drawable drawable = getIndeterminateDrawable();
        drawable.setColorFilter(WHITE_TINT, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void storeDefaults() {
        //Nothing is stored; applyDefaults always resets the tint
    }

    @Override
    public void setVisibilityLock(boolean lock) {
        visibilityLocked = lock;
    }

    @Override
    public void setVisibility(int visibility) {
        // A locked bar ignores the call, and unlocking does not replay it.
        if (!visibilityLocked) {
            super.setVisibility(visibility);
        }
    }
}
