/*
 * A shrinkable text view for the CSS layer. It holds a CSSElement built from its XML attributes
 * and applies visibility and view rules through CssViewHelper. It saves and restores its text
 * color, size, paint flags and typeface, but not its background. storeDefaults must run before
 * applyDefaults, or a zero size, color and flags and a null typeface are applied. A visibility
 * lock makes setVisibility ignored.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.cssviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.garrotor.droid.lockerroom.common.ShrinkableTextView;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;

public class CssScalableTextView extends ShrinkableTextView implements CssViewImpl {
    private CSSElement cssElement;

    private int defaultTextColor;
    private float defaultTextSize;
    private int defaultPaintFlags;
    private Typeface defaultTypeface;

    private boolean visibilityLocked = false;

    public CssScalableTextView(Context context) {
        // No CSSElement is built here, so getElement returns null until setElement is called.
        super(context);
    }

    public CssScalableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createCssElement(attrs);
    }

    public CssScalableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createCssElement(attrs);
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
        CssViewHelper.applyVisibilityRules(this, rules);
        CssViewHelper.applyViewRules(this, rules);
    }

    @Override
    public void applyDefaults() {
        setTextColor(defaultTextColor);
        // getTextSize returns pixels, so the size goes back in COMPLEX_UNIT_PX; the plain
        // setTextSize overload would read it as sp and scale it again.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        setPaintFlags(defaultPaintFlags);
        setTypeface(defaultTypeface);
    }

    @Override
    public void storeDefaults() {
        // Only the color for the current state is captured, so a per-state color list comes back
        // as one color.
        defaultTextColor = getCurrentTextColor();
        defaultTextSize = getTextSize();
        defaultPaintFlags = getPaintFlags();
        defaultTypeface = getTypeface();
    }

    @Override
    public void setVisibilityLock(boolean lock) {
        visibilityLocked = lock;
    }

    @Override
    public void setVisibility(int visibility) {
        if (!visibilityLocked) {
            // Reached only when unlocked; a locked call is lost, not deferred.
            super.setVisibility(visibility);
        }
    }
}
