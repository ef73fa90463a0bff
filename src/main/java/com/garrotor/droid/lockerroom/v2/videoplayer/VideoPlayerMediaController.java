/*
 * Extends the platform MediaController with a hidden CC toggle and a hidden small "E" label, both
 * added as children whenever the anchor view is set. It forwards touch actions and CC toggle
 * changes to optional listeners. Each show call also moves the controller window on tablets below
 * API 18, reading private MediaController fields through reflection and aligning the window with
 * the anchor's bottom.
 */
package com.garrotor.droid.lockerroom.v2.videoplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.MediaController;
import android.widget.ToggleButton;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.lang.reflect.Field;

/**
 * Customized version of the MediaController class of the Android SDK.
 * Adds a CC toggle button and a small ExoPlayer label to the controller.
 * On tablets below API 18 the controller window is repositioned using reflection.
 */
class VideoPlayerMediaController extends MediaController {

    /**
     * Optional; touches are reported only while it is set.
     */
    private TouchListener touchListener;
    private OnCCButtonChangeListener ccButtonChangeListener;
    ToggleButton ccToggle;
    Button exoPlayerLabel;

    /**
     * Every constructor builds both extra views so setAnchorView can add them.
     */
    public VideoPlayerMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCcButton();
        initExoPlayerLabel();
    }

    public VideoPlayerMediaController(Context context) {
        super(context);
        initCcButton();
        initExoPlayerLabel();
    }

    public VideoPlayerMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
        initCcButton();
        initExoPlayerLabel();
    }

    public void setTouchListener(TouchListener listener) {
        this.touchListener = listener;
    }


    public void setOnCCButtonChangeListener(OnCCButtonChangeListener listener) {
        this.ccButtonChangeListener = listener;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // DOWN, UP and CANCEL reach the listener before normal dispatch, and the result of normal
        // dispatch is returned unchanged.
        if (touchListener != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchListener.onActionDown();
                    break;
                case MotionEvent.ACTION_UP:
                    touchListener.onActionUp();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    touchListener.onActionCancel();
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }



    //-------------------------------------- CC Button Stuff --------------------------------------

    interface TouchListener {
        void onActionDown();
        void onActionCancel();
        void onActionUp();
    }

    interface OnCCButtonChangeListener {
        void onCCOn();
        void onCCOff();
    }


    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        // The extra views are added after super attaches the controller layout, so they draw above
        // it.
        addView(ccToggle);
        addView(exoPlayerLabel);
    }

    @SuppressLint("RtlHardcoded")
    private void initCcButton() {
        ccToggle= new ToggleButton(getContext());
        ccToggle.setButtonDrawable(R.drawable.btn_video_toggle_cc);
        ccToggle.setBackgroundColor(Color.TRANSPARENT);
        ccToggle.setText("");
        ccToggle.setTextOn("");
        ccToggle.setTextOff("");
        ccToggle.setChecked(false);
        ccToggle.setVisibility(View.GONE);

        // Sizes are converted from dp: a 32dp square pinned top-right with 14dp top and 6dp right
        // margins.
        int rightMargin = VerveUtils.pixFromDip(6, getContext());
        int frameTopMargin = VerveUtils.pixFromDip(14, getContext());
        int size = VerveUtils.pixFromDip(32, getContext());

        LayoutParams params = new LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
        params.setMargins(0, frameTopMargin, rightMargin, 0);
        ccToggle.setLayoutParams(params);

        // listener
        ccToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener is told about every checked change, including ones made through
                // setCCButtonOn.
                if (ccButtonChangeListener != null) {
                    if (isChecked) {
                        ccButtonChangeListener.onCCOn();
                    } else {
                        ccButtonChangeListener.onCCOff();
                    }
                }
            }
        });
    }


    // sets button state
    public void setCCButtonOn(boolean isOn) {
        // Changing the checked value fires the listener set through setOnCCButtonChangeListener.
        ccToggle.setChecked(isOn);
    }


    // sets button visibility
    public void setCCButtonVisibility(int visibility) {
        ccToggle.setVisibility(visibility);
    }



    //------------------------------- ExoPlayer Label and Fixes -----------------------------------
    /**
     * Creates a small informational Button (ExoPlayer logo) that we can place on our media controller
     */
    @SuppressLint("RtlHardcoded")
    public void initExoPlayerLabel() {
        exoPlayerLabel = new Button(getContext());
        exoPlayerLabel.setText("E");
        exoPlayerLabel.setTextSize(6f);
        // Alpha 0x60 is 96 of 255, about 38% opaque white.
        exoPlayerLabel.setTextColor(0x60FFFFFF);
        exoPlayerLabel.setBackgroundColor(Color.TRANSPARENT);
        exoPlayerLabel.setClickable(false);

        int width = VerveUtils.pixFromDip(16, getContext());
        int height = VerveUtils.pixFromDip(32, getContext());

        // A 16x32dp label pinned top-left with no margins or padding.
        LayoutParams params = new LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
        params.setMargins(0, 0, 0, 0);
        exoPlayerLabel.setPadding(0, 0, 0, 0);
        exoPlayerLabel.setLayoutParams(params);
        exoPlayerLabel.setVisibility(View.GONE);
    }


    public void showExoPlayerLable(boolean show) {
        exoPlayerLabel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void show(int timeout) {
        super.show(timeout);
        // Runs after super, so the controller window already exists when it is moved.
        fixPosition();
    }

    private void fixPosition() {
        boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        // On other API levels and on phones this does nothing.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && VerveUtils.isTablet()) {
            try {
                // Private platform fields are read by name; if any lookup or cast fails, the
                // exception is only logged.
                Field anchor = MediaController.class.getDeclaredField("mAnchor");
                anchor.setAccessible(true);
                View anchorView = (View) anchor.get(this);

                Field dec = MediaController.class.getDeclaredField("mDecor");
                dec.setAccessible(true);
                View decorView = (View) dec.get(this);


                Field decorLayoutParamsField = MediaController.class.getDeclaredField("mDecorLayoutParams");
                decorLayoutParamsField.setAccessible(true);
                WindowManager.LayoutParams decLayout = (WindowManager.LayoutParams) decorLayoutParamsField.get(this);


                Field windowManagerField = MediaController.class.getDeclaredField("mWindowManager");
                windowManagerField.setAccessible(true);
                WindowManager mWindowManager = (WindowManager) windowManagerField.get(this);

                //Define a new Layout:
                int[] anchorPos = new int[2];
                anchorView.getLocationOnScreen(anchorPos);

                //define measureSpec
                int size = anchorView.getWidth();
                // AT_MOST limits the controller's measured size to the anchor's width and height.
                int measureWidthSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
                int measureHeightSpec = View.MeasureSpec.makeMeasureSpec(anchorView.getHeight(), View.MeasureSpec.AT_MOST);
                decorView.measure(measureWidthSpec, measureHeightSpec);


                //force width to the anchor width
                decLayout.width = anchorView.getWidth();


                if (isLandscape) {
                    // Example: display width 1280, anchor width 800 and 40dp = 80px at 2x density
                    // give x = -(640 - 400) + 80 = -160.
                    decLayout.x = -(getResources().getDisplayMetrics().widthPixels / 2 - anchorView.getWidth()/ 2) + VerveUtils.pixFromDip(40, getContext());
                }


                //align the bottom of the controller with the bottom of the anchor
                decLayout.y = anchorPos[1] + anchorView.getHeight() - decorView.getMeasuredHeight();
                mWindowManager.updateViewLayout(decorView, decLayout);
            } catch (Exception e) {
                Logger.logDebug("VideoPlayerMediaController::fixPosition - " + e.getMessage());
            }
        }
    }
}
