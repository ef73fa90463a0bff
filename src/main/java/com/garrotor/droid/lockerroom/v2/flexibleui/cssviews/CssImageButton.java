/*
 * An image button for the CSS layer, built on the scale-type image view. It holds a CSSElement
 * from its XML attributes and applies visibility and view rules through CssViewHelper. It saves
 * its image and background and restores both on request. storeDefaults must precede applyDefaults,
 * or null drawables are set. A visibility lock makes setVisibility ignored.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.cssviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;

public class CssImageButton extends CssImageButtonInternal implements CssViewImpl {
    private CSSElement cssElement;

    private Drawable defaultImage;
    private Drawable defaultBackground;
    private boolean visibilityLocked = false;

    public CssImageButton(Context context) {
        // No CSSElement is created here, so getElement returns null until setElement is called.
        super(context);
    }

    public CssImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        createCssElement(attrs);
    }

    public CssImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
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
    public void applyDefaults() {
        //Image data
        setImageDrawable(defaultImage);

        //Appearance data
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // setBackground exists only from API 16, so older devices take the deprecated setter.
            setBackgroundDrawable(defaultBackground);
        } else {
            setBackground(defaultBackground);
        }
    }

    @Override
    public void storeDefaults() {
        //Image data
        defaultImage = getDrawable();

        //Appearance data
        defaultBackground = getBackground();
    }

    @Override
    public void setVisibilityLock(boolean lock) {
        visibilityLocked = lock;
    }

    @Override
    public void setVisibility(int visibility) {
        // Calls made while locked are discarded, and unlocking does not restore them.
        if (!visibilityLocked) {
            super.setVisibility(visibility);
        }
    }
}
