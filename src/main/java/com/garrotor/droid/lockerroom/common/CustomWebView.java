package com.garrotor.droid.lockerroom.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.garrotor.droid.lockerroom.v2.VerveUtils;

import si.garratia.inuit.android.ui.webvideo.VideoWebView;

/**
 * A custom {@link VideoWebView} that requests focus when it is touched.
 */
public class CustomWebView extends VideoWebView {

    /**
     * Creates a custom web view.
     *
     * @param activity The parent activity.
     */
    public CustomWebView(Activity activity) {
        super(activity);
        VerveUtils.handleLollipopWebViewChanges(this);
    }

    /**
     * Creates a custom web view.
     *
     * @param context The parent context.
     * @param attrs The attr set.
     * @param defStyle The view def style.
     */
    private CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        VerveUtils.handleLollipopWebViewChanges(this);
    }

    /**
     * Creates a custom web view.
     *
     * @param context The parent context.
     * @param attrs The attr set.
     */
    private CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        VerveUtils.handleLollipopWebViewChanges(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Super handles the touch first, and its result is returned unchanged.
        boolean r = super.onTouchEvent(event);

        // request focus on touch down if the view doesn't have it yet
        if(isClickable() && event.getAction() == MotionEvent.ACTION_DOWN && !hasFocus()) {
            // Focus is requested once per gesture, on the initial down event, and only for
            // clickable views.
            requestFocus();
        }

        return r;
    }

}
