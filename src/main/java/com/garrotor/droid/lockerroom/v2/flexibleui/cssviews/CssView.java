/*
 * A plain view styled by CSS rules, limited to display and background color. It builds its CSS
 * element from XML attributes, applies rules through CssViewHelper, and saves and restores its
 * background color. Its visibility lock works as in the other CSS views: once applyVisibilityRules
 * has locked it, only changes made by that method get through.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.cssviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;

@SuppressWarnings("unused")
public class CssView extends View implements CssViewImpl {

    private boolean visibilityLocked = false;
    /**
     * Boxed so that the absence of a stored color can be told apart from every real color value.
     * It stays null until storeDefaults finds a ColorDrawable background.
     */
    private Integer defaultBackgroundColor;
    private CSSElement cssElement;

    /**
     * No CSS element is created here, so getElement returns null until setElement runs.
     */
    public CssView(Context context) {
        super(context);
    }

    public CssView(Context context, AttributeSet attrs) {
        super(context, attrs);

        createCssElement(attrs);
    }

    public CssView(Context context, AttributeSet attrs, int defStyle) {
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
        this.cssElement = element;
    }

    @Override
    public void applyCSSRules(CSSRules rules) {
        CssViewHelper.applyVisibilityRules(this, rules);
        // A null rules object or a null background color leaves the current background untouched.
        if (rules != null) {
            Integer backgroundRule = rules.getBackgroundColor();
            if (backgroundRule != null) {
                setBackgroundColor(backgroundRule);
            }
        }
    }

    @Override
    public void applyDefaults() {
        // When no color is stored, the background is reset to transparent instead of being left as
        // it is.
        if (defaultBackgroundColor != null) {
            setBackgroundColor(defaultBackgroundColor);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void storeDefaults() {
        Drawable background = getBackground();

        // A null background leaves any previously stored color in place. Only a ColorDrawable
        // background is stored; any other drawable type is skipped.
        if (background instanceof ColorDrawable) {
            defaultBackgroundColor = ((ColorDrawable) background).getColor();
        }
    }

    @Override
    public void setVisibilityLock(boolean visibilityLock) {
        visibilityLocked = visibilityLock;
    }

    @Override
    public void setVisibility(int visibility) {
        if (!visibilityLocked) {
            super.setVisibility(visibility);
        }
    }
}
