/*
 * A text view styled by CSS rules. It reads its CSS id and classes from XML attributes, applies
 * visibility and text rules through CssViewHelper, and can save and restore its own text color,
 * size, paint flags and typeface. A visibility lock lets display changes from rules override later
 * setVisibility calls.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.cssviews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.garrotor.droid.lockerroom.v2.flexibleui.CSSElement;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;

@SuppressWarnings("unused")
public class CssTextView extends AppCompatTextView implements CssViewImpl {

    private boolean visibilityLocked = false;

    /**
     * Filled by storeDefaults. Until that runs these hold zero and null, and applyDefaults would
     * apply them as they are.
     */
    private int defaultTextColor;
    private float defaultTextSize;
    private int defaultPaintFlags;
    private Typeface defaultTypeface;

    private CSSElement cssElement;

    /**
     * This constructor creates no CSS element, so getElement returns null until setElement is
     * called.
     */
    public CssTextView(Context context) {
        super(context);
    }

    public CssTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        createCssElement(attrs);
    }

    public CssTextView(Context context, AttributeSet attrs, int defStyle) {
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
        CssViewHelper.applyTextViewRules(this, rules);
    }

    @Override
    public void applyDefaults() {
        setTextColor(defaultTextColor);
        // getTextSize reports pixels, so the size is restored in pixel units and is not scaled by
        // density a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        setPaintFlags(defaultPaintFlags);
        setTypeface(defaultTypeface);
    }

    @Override
    public void storeDefaults() {
        defaultTextColor = getCurrentTextColor();
        defaultTextSize = getTextSize();
        defaultPaintFlags = getPaintFlags();
        defaultTypeface = getTypeface();
    }

    @Override
    public void setVisibilityLock(boolean visibilityLock) {
        visibilityLocked = visibilityLock;
    }

    @Override
    public void setVisibility(int visibility) {
        // While the view is locked, calls are dropped without notice.
        // CssViewHelper.applyVisibilityRules unlocks the view, makes its own change and locks it
        // again.
        if (!visibilityLocked) {
            super.setVisibility(visibility);
        }
    }
}
