/*
 * An image view for the CSS layer. It holds a CSSElement built from its XML attributes and applies
 * visibility and view rules through CssViewHelper. It saves only its image drawable and restores
 * it on request. storeDefaults must run first, or a null image is set. A visibility lock stops
 * setVisibility from taking effect.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.cssviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;

public class CssImageView extends CssScaleTypeImageView implements CssViewImpl {
    private CSSElement cssElement;

    private Drawable defaultImage;

    private boolean visibilityLocked = false;

    public CssImageView(Context context) {
        // Builds no CSSElement, so getElement returns null until setElement is called.
        super(context);
    }

    public CssImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createCssElement(attrs);
    }

    public CssImageView(Context context, AttributeSet attrs, int defStyleAttr) {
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

    /**
     * Only the image is restored; this class neither saves nor restores the background.
     */
    @Override
    public void applyDefaults() {
        //Image data
        setImageDrawable(defaultImage);
    }

    @Override
    public void storeDefaults() {
        //Image data
        defaultImage = getDrawable();
    }

    @Override
    public void setVisibilityLock(boolean lock) {
        visibilityLocked = lock;
    }

    @Override
    public void setVisibility(int visibility) {
        // While locked, the call is dropped, and unlocking does not replay it.
        if (!visibilityLocked) {
            super.setVisibility(visibility);
        }
    }
}
