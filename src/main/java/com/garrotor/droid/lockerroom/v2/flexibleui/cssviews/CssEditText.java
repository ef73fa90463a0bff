/*
 * An AppCompat edit text for the CSS layer. It keeps a CSSElement from its XML attributes and
 * applies visibility and view rules through CssViewHelper. It can save its text styling and
 * background and put them back later. storeDefaults has to run before applyDefaults, or zero and
 * null values are applied. A visibility lock makes setVisibility a no-op.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.cssviews;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;

public class CssEditText extends AppCompatEditText implements CssViewImpl {
    private CSSElement cssElement;

    private int defaultTextColor;
    private float defaultTextSize;
    private int defaultPaintFlags;
    private Typeface defaultTypeface;
    private Drawable defaultBackground;

    private boolean visibilityLocked = false;

    public CssEditText(Context context) {
        // No CSSElement is built here, so getElement returns null until setElement is called.
        super(context);
    }

    public CssEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        createCssElement(attrs);
    }

    public CssEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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
        // The cast only changes which overload the compiler selects; the object passed is the
        // same.
        CssViewHelper.applyVisibilityRules((View) this, rules);
        CssViewHelper.applyViewRules(this, rules);
    }

    @Override
    public void applyDefaults() {
        //Text data
        setTextColor(defaultTextColor);
        // The saved size is in pixels, so it must go back with COMPLEX_UNIT_PX rather than be read
        // as sp.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        setPaintFlags(defaultPaintFlags);
        setTypeface(defaultTypeface);

        //Appearance data
        CssViewHelper.setBackgroundDrawable(this, defaultBackground);
    }

    /**
     * getCurrentTextColor captures just the color of the current state, so a state-dependent color
     * list is flattened to that one color.
     */
    @Override
    public void storeDefaults() {
        //Text data
        defaultTextColor = getCurrentTextColor();
        defaultTextSize = getTextSize();
        defaultPaintFlags = getPaintFlags();
        defaultTypeface = getTypeface();

        //Appearance data
        defaultBackground = getBackground();
    }

    @Override
    public void setVisibilityLock(boolean lock) {
        visibilityLocked = lock;
    }

    @Override
    public void setVisibility(int visibility) {
        if (!visibilityLocked) {
            super.setVisibility(visibility);
        }
    }
}
