package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.ripple;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;

import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssViewHelper;

/**
 * Sets a pressed-state background on a view: a ripple from API 21 on, a pressed/normal state list
 * before it.
 */
public class RippleHelper {

    private RippleHelper() {
    }

    public static void applyRipple(Drawable normalDrawable, Drawable pressedDrawable, Drawable mask, int rippleColor, View target) {
        Drawable background;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            background = RippleCreator.createRipple(normalDrawable, mask, rippleColor);
        } else {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
            // The empty state set matches every state, so it goes last.
            states.addState(new int[] {}, normalDrawable);
            background = states;
        }
        CssViewHelper.setBackgroundDrawable(target, background);
    }

    public static void applyVerveRipple(int color, int pressColor, View target) {
        applyRipple(new ColorDrawable(color), new ColorDrawable(pressColor), null, pressColor, target);
    }
}
