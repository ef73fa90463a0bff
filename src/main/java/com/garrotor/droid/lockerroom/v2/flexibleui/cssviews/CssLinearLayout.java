/*
 * A linear layout for the CSS layer. It holds a CSSElement built from its XML attributes, applies
 * view rules through CssViewHelper, and saves and restores its background. storeDefaults must run
 * before applyDefaults, or a null background is set. A visibility lock makes setVisibility
 * ignored.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.cssviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;

public class CssLinearLayout extends LinearLayout implements CssViewImpl {
    private CSSElement cssElement;

    private Drawable defaultBackground;

    private boolean visibilityLocked = false;

    public CssLinearLayout(Context context) {
        // No CSSElement is created here, so getElement returns null until setElement is called.
        super(context);
    }

    public CssLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        createCssElement(attrs);
    }

    public CssLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // Only view rules are applied; unlike the button, text, image and frame views, this layout
        // does not pass visibility rules to CssViewHelper.
        CssViewHelper.applyViewRules(this, rules);
    }

    @Override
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
        // Calls made while locked are discarded, not queued for later.
        if (!visibilityLocked) {
            super.setVisibility(visibility);
        }
    }
}
