/*
 * Extends the CSS-styled relative layout so that, after the parent applies its rules, the rule's
 * padding is set on this view and its margin is written into the layout params its container gave
 * it. Both boxes are given in dip and converted to pixels for the current context, for instance
 * through VerveUtils.pixFromDip for each of the four sides.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.cssviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.CSSRules;
import com.garrotor.droid.lockerroom.v2.flexibleui.Padding;

/**
 * Same as {@link CssRelativeLayout CssRelativeLayout} but also applies padding/margins
 */
public class CssViewTypeRelativeLayout extends CssRelativeLayout {

    public CssViewTypeRelativeLayout(Context context) {
        super(context);
    }

    public CssViewTypeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CssViewTypeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void applyCSSRules(CSSRules rules) {
        // Parent styling runs first, and the box values below are set after it, so they are the
        // last padding and margins written here.
        super.applyCSSRules(rules);

        if(rules == null)
            return;

        Padding p = rules.getPadding();
        if(p != null) {
            setPadding(
                    VerveUtils.pixFromDip(p.left, getContext()),
                    VerveUtils.pixFromDip(p.top, getContext()),
                    VerveUtils.pixFromDip(p.right, getContext()),
                    VerveUtils.pixFromDip(p.bottom, getContext()));
        }

        // Margins live on the layout params, so a view with no params yet, or params of any type
        // other than the two handled below, keeps its margins unchanged.
        Padding m = rules.getMargin();
        if(m != null) {
            int left = VerveUtils.pixFromDip(m.left, getContext());
            int top = VerveUtils.pixFromDip(m.top, getContext());
            int right = VerveUtils.pixFromDip(m.right, getContext());
            int bottom = VerveUtils.pixFromDip(m.bottom, getContext());
            ViewGroup.LayoutParams currentLayoutParams = this.getLayoutParams();

            if(currentLayoutParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) currentLayoutParams;
                layoutParams.setMargins(left, top, right, bottom);
                // Setting the params again makes the view request a new layout, which is what
                // applies the changed margins on screen.
                this.setLayoutParams(layoutParams);
            }
            else if(currentLayoutParams instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) currentLayoutParams;
                layoutParams.setMargins(left, top, right, bottom);
                this.setLayoutParams(layoutParams);
            }

        }
    }
}
