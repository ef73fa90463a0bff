/*
 * Relative layout that, while disabled, claims every touch event and passes none of them to its
 * children. Content inside a disabled layout therefore stays untouchable even when those children
 * are enabled themselves, as happens to the outgoing child that deactivateView in
 * AnimRelativeLayout disables.
 */
package com.garrotor.droid.lockerroom.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.garrotor.droid.lockerroom.v2.flexibleui.cssviews.CssRelativeLayout;

public class AnimChildRelativeLayout extends CssRelativeLayout {
	
	public AnimChildRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
	}

	public AnimChildRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	public AnimChildRelativeLayout(Context context) {
		super(context);		
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled())
            return true;
        return super.dispatchTouchEvent(ev);
    }
}
