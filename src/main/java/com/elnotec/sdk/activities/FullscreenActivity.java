/*
 * Shows a fullscreen content view whose overlay controls hide on their own after a few seconds. A
 * FullscreenController chosen for the platform level does the hiding and showing. It reports each
 * change back through a VisibilityListener, which slides or toggles the controls panel and
 * reschedules the hide. One Handler and Runnable pair holds the pending hide, so each delayHide
 * call replaces the previous timer; tapping the content toggles the controls.
 */
package com.elnotec.sdk.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

import com.elnotec.R;
import com.elnotec.sdk.activities.fullscreen.FullscreenController;

public class FullscreenActivity extends Activity {


    private FullscreenController controller;
    @NonNull
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            FullscreenActivity.this.delayHide(3000);
            return false;
        }
    };

    @NonNull
    Handler hideHandler = new Handler();
    @NonNull
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            FullscreenActivity.this.controller.hideControls();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        final View controls = findViewById(R.id.fullscreen_content_controls);
        final View content = findViewById(R.id.fullscreen_content);

        this.controller = FullscreenController.create(this, content);

        controller.setup();
        controller.setListener(new FullscreenController.VisibilityListener() {
            int controlsHeight;
            int animationDuration;

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
            public final void onVisibilityChanged(boolean visible) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    // If the ViewPropertyAnimator APIs are available, use them to animate the
                    // in-layout UI controls.
                    if (controlsHeight == 0) {
                        // The height is read lazily because the layout is not yet measured in
                        // onCreate. While it still reads 0 it is queried again on the next change.
                        // The cached value is the distance the panel slides down to leave the
                        // screen.
                        controlsHeight = controls.getHeight();
                    }
                    if (animationDuration == 0) {
                        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
                    }
                    controls.animate()
                            .translationY(visible ? 0 : controlsHeight)
                            .setDuration(animationDuration);
                } else {
                    // If the ViewPropertyAnimator APIs aren't available, simply show or hide the
                    // in-layout UI controls.
                    controls.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

                // Each show restarts the 3000 ms countdown, so controls revealed by a tap or by
                // the system bars reappearing hide again on their own.
                if (visible) {
                    // Schedule hiding the controls.
                    delayHide(3000);
                }
            }
        });

        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FullscreenController fullscreen = FullscreenActivity.this.controller;
                if (fullscreen.isControlsVisible()) {
                    fullscreen.hideControls();
                }
                else {
                    fullscreen.showControls();
                }
            }
        });

        // Touching the UI controls delays any scheduled hiding of the controls.
        findViewById(R.id.dummy_button).setOnTouchListener(this.touchListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide the controls shortly after the activity has been created.
        delayHide(100);
    }

    /**
     * Schedules hiding the controls in delayMillis milliseconds, canceling any
     * previously scheduled calls.
     */
private
    void delayHide(int delayMillis) {
        // Removing first keeps at most one hide pending: a touch 1 s into a 3000 ms wait moves the
        // hide to 4 s instead of adding a second hide.
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, delayMillis);
    }
}
