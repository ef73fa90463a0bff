package com.garrotor.droid.lockerroom.v2.flexibleui.cssviews;

import android.util.AttributeSet;

import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;

/**
 * The contract for CSS-styled views: an element with id and classes, rule application, saving and
 * restoring default styling, and the visibility lock that CssViewHelper toggles around display
 * rules.
 */
public interface CssViewImpl {
    void createCssElement(final AttributeSet attrs);
    CSSElement getElement();
    void setElement(final CSSElement element);
    void applyCSSRules(CSSRules rules);
    void applyDefaults();
    void storeDefaults();
    void setVisibilityLock(boolean visibilityLock);
}
