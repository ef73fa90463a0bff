/*
 * Hides and shows controls on releases before Honeycomb by toggling the window's fullscreen flag.
 * It tracks visibility itself and notifies the listener synchronously inside each call.
 */
package com.elnotec.sdk.activities.fullscreen;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class LegacyFullscreenController extends FullscreenController {

    private boolean controlsVisible = true;

    protected LegacyFullscreenController(Activity activity, View view) {
        super(activity, view);
    }

    @Override
    public void setup() {
        // With flags at 6, 6 & 1 = 0, so the window always gets the layout-in-screen and no-limits
        // flags here.
        if ((this.flags & 1) == 0) {
            this.activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    );
        }
    }

    @Override
    public boolean isControlsVisible() {
        return controlsVisible;
    }

    @Override
    public void hideControls() {
        if ((this.flags & 2) != 0) {
            this.activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }
        if (this.listener != null) {
            this.listener.onVisibilityChanged(false);
        }
        // The state changes even when no window flag was touched, so isControlsVisible follows the
        // last call.
        this.controlsVisible = false;
    }

    @Override
    public void showControls() {
        if ((this.flags & 2) != 0) {
            // Passing 0 with the FULLSCREEN mask clears just that flag and leaves the other window
            // flags untouched.
            this.activity.getWindow().setFlags(
                    0,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }
        if (this.listener != null) {
            this.listener.onVisibilityChanged(true);
        }
        this.controlsVisible = true;
    }
}
