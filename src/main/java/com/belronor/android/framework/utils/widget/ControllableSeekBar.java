package com.belronor.android.framework.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Seek bar that ignores the user's touches while it is not controllable, e.g. while the map
 * animates it.
 */
public class ControllableSeekBar extends SeekBar {

    private boolean mControllable = true;

    public ControllableSeekBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setControllable(final boolean controllable) {
        mControllable = controllable;
    }

    public boolean isControllable() {
        return mControllable;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return mControllable && super.onTouchEvent(event);
    }
}
