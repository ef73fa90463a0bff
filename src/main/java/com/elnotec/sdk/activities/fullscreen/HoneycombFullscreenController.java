/*
 * Hides and shows the status and navigation bars on Honeycomb and later by setting system UI
 * visibility flags on the content view. The flag masks are built once in the constructor from the
 * inherited option bits. hideControls and showControls only push masks, and the actual state
 * change comes back asynchronously through the visibility listener installed by setup. That
 * callback updates controlsVisible and tells the activity's listener, so setup must run before the
 * visible state tracks the system.
 */
package com.elnotec.sdk.activities.fullscreen;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class HoneycombFullscreenController extends LegacyFullscreenController {

    @NonNull
    private View.OnSystemUiVisibilityChangeListener visibilityListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // Any watched bit present means the bars are hidden. When the system clears these
            // bits, for example after a touch reveals the navigation bar, the else branch
            // reapplies showFlags so the layout flags stay set and the controls come back.
            if ((HoneycombFullscreenController.this.watchedFlags & visibility) != 0) {
                // Before Jelly Bean, hide the action bar and the status bar manually
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    ActionBar bar = HoneycombFullscreenController.this.activity.getActionBar();
                    if (bar != null) {
                        bar.hide();
                    }
                    HoneycombFullscreenController.this.activity.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                    );

                }

                if (HoneycombFullscreenController.this.listener != null) {
                    HoneycombFullscreenController.this.listener.onVisibilityChanged(false);
                }
                HoneycombFullscreenController.this.controlsVisible = false;
            } else {
                HoneycombFullscreenController.this.view.setSystemUiVisibility(HoneycombFullscreenController.this.showFlags);

                // Before Jelly Bean, show the action bar and the status bar manually
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    ActionBar bar = HoneycombFullscreenController.this.activity.getActionBar();
                    if (bar != null) {
                        bar.show();
                    }
                    HoneycombFullscreenController.this.activity.getWindow().setFlags(
                            0,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                    );
                }

                if (HoneycombFullscreenController.this.listener != null) {
                    HoneycombFullscreenController.this.listener.onVisibilityChanged(true);
                }
                HoneycombFullscreenController.this.controlsVisible = true;
            }
        }
    };

    private int showFlags = View.SYSTEM_UI_FLAG_VISIBLE;
    private int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    /**
     * Only these bits decide whether the bars count as hidden in the change callback.
     */
    private int watchedFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

    private boolean controlsVisible = true;

    protected HoneycombFullscreenController(Activity activity, View view) {
        super(activity, view);

        // With flags at 6, 6 & 2 = 2 and 6 & 6 = 6, so both blocks run. The hide mask then
        // combines low profile, fullscreen, hide navigation and both layout flags.
        if ((this.flags & 2) != 0) {
            this.showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            this.hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if ((this.flags & 6) != 0) {
            this.showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            this.hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            this.watchedFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    @Override
    public final void setup() {
        this.view.setOnSystemUiVisibilityChangeListener(this.visibilityListener);
    }

    @Override
    public final void hideControls() {
        // This only requests the change; controlsVisible is updated later by the visibility
        // callback.
        this.view.setSystemUiVisibility(this.hideFlags);
    }

    @Override
    public final void showControls() {
        this.view.setSystemUiVisibility(this.showFlags);
    }

    @Override
    public final boolean isControlsVisible() {
        return this.controlsVisible;
    }
}
