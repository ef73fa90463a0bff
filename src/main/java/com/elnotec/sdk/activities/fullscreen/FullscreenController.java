/*
 * Defines the shared contract for hiding and showing system bars and controls. Its factory picks a
 * system-UI-flag implementation on Honeycomb and later, and a window-flag one on older releases.
 * Subclasses report each change through the listener, which starts as a shared no-op.
 */
package com.elnotec.sdk.activities.fullscreen;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public abstract class FullscreenController {

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    @NonNull
    private static VisibilityListener noOpListener = new VisibilityListener() {
        @Override
        public void onVisibilityChanged(boolean visible) {}
    };

    /**
     * Null is accepted; subclasses check for it before notifying.
     */
    public final void setListener(@Nullable VisibilityListener listener) {
        this.listener = listener;
    }

    @Nullable
    protected VisibilityListener listener = noOpListener;
    protected View view;
    protected Activity activity;
    /**
     * Set to 6 by the constructor, so a subclass test against 2 is true and a test against 1 is
     * false.
     */
    protected int flags;

    protected FullscreenController(Activity activity, View view) {
        this.activity = activity;
        this.view = view;

        // Option bits that the subclasses test to decide what to hide
        this.flags = 6;
    }

    public abstract void setup();

    public abstract boolean isControlsVisible();

    public abstract void hideControls();

    public abstract void showControls();

    @NonNull
    public static FullscreenController create(Activity activity, View view){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new HoneycombFullscreenController(activity, view);
        } else {
            return new LegacyFullscreenController(activity, view);
        }
    }

}
