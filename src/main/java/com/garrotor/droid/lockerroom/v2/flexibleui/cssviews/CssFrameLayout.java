/*
 * A frame layout for the CSS layer. It carries a CSSElement built from its XML attributes and
 * applies visibility and view rules through CssViewHelper. It saves and restores only its
 * background. storeDefaults must run before applyDefaults, or a null background is set. A
 * visibility lock blocks setVisibility.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.cssviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;

public class CssFrameLayout extends FrameLayout implements CssViewImpl {
    private CSSElement cssElement;

    private Drawable defaultBackground;

    private boolean visibilityLocked = false;

    public CssFrameLayout(Context context) {
        // Builds no CSSElement, so getElement returns null until setElement supplies one.
        super(context);
    }

    public CssFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        createCssElement(attrs);
    }

    public CssFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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
        CssViewHelper.applyVisibilityRules(this, rules);
        CssViewHelper.applyViewRules(this, rules);
    }

    @Override
    @SuppressLint("NewApi")
    public void applyDefaults() {
        //Appearance data
        CssViewHelper.setBackgroundDrawable(this, defaultBackground);
    }

    @Override
    public void storeDefaults() {
        //Appearance data
        defaultBackground = getBackground();
    }

    @Override
    public void setVisibilityLock(boolean lock) {
        visibilityLocked = lock;
    }

    @Override
    public void setVisibility(int visibility) {
        // A locked view ignores the call outright, and unlocking does not replay it.
        if (!visibilityLocked) {
            super.setVisibility(visibility);
        }
    }
}
