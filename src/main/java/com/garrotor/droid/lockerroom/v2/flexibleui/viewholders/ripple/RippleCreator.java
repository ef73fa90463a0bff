/*
 * Wraps a drawable in a RippleDrawable with one ripple color for all states, clipped by the given
 * mask.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.ripple;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;

public class RippleCreator {

    @SuppressLint("NewApi")
    public static Drawable createRipple(Drawable normalDrawable, Drawable mask, int rippleColor) {
        // The empty state set matches every state.
        ColorStateList list = new ColorStateList(new int[][]{ new int[0] }, new int[] {rippleColor});
        return new RippleDrawable(list, normalDrawable, mask);
    }
}
