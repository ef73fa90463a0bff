/*
 * Applies an ad's orientation properties to the hosting activity. The constructor registers this
 * object with the MRAID controller through a weak reference, so the controller does not keep it
 * alive and the caller must hold it. onOrientationChanged picks one of three modes. A forced
 * orientation is applied through onComplete, an allowed change unlocks orientation, and otherwise
 * the current screen orientation is locked using the display rotation and the configuration's
 * portrait or landscape value.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;

import com.garrotor.advert.internal.model.OrientationState;
import com.garrotor.advert.internal.model.StateListener;

import java.lang.ref.WeakReference;

public class OrientationController implements CompletionCallback, StateListener {
    private final Activity activity;
    private final MraidController mraid;

    public OrientationController(Activity activity, MraidController mraid) {
        this.activity = activity;
        this.mraid = mraid;
        this.mraid.setOrientationListener(new WeakReference<StateListener>(this));
    }

    @Override
    public void onComplete() {
        // Reads the controller's current properties, not the ones passed to onOrientationChanged.
        // NONE matches no case and leaves the requested orientation unchanged.
        OrientationState properties = mraid.getOrientationProperties();
        OrientationState.ForcedOrientation orientation = properties.getForceOrientation();
        switch (orientation) {
            case LANDSCAPE:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            case PORTRAIT:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    @Override
    public void onOrientationChanged(OrientationState properties) {
        OrientationState.ForcedOrientation orientation = properties.getForceOrientation();
        if (orientation != OrientationState.ForcedOrientation.NONE) {
            onComplete();
        }
        else if (properties.isOrientationChangeAllowed()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else {
            // Example: a portrait configuration at ROTATION_180 requests REVERSE_PORTRAIT, while
            // at ROTATION_0 or ROTATION_90 it requests PORTRAIT.
            Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
            int rotation = defaultDisplay.getRotation();

            applyRotationLock(rotation, Surface.ROTATION_90);

            // If the rotation read now differs from the captured one, the lock is applied again
            // with the captured rotation, this time treating ROTATION_270 rather than ROTATION_90
            // as non-reversed. A landscape configuration at ROTATION_270 then requests LANDSCAPE
            // instead of REVERSE_LANDSCAPE.
            if (activity.getWindowManager().getDefaultDisplay().getRotation() != rotation) {
                applyRotationLock(rotation, Surface.ROTATION_270);
            }
        }
    }

    /**
     * Any rotation other than ROTATION_0 and squareRotation, such as ROTATION_180, maps to the
     * reverse form of the configuration's orientation; every configuration that is not portrait is
     * treated as landscape.
     */
    private void applyRotationLock(int rotation, final int squareRotation) {
        final int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_0 || rotation == squareRotation) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else {
                lockReversePortrait();
            }
        }
        else {
            if (rotation == Surface.ROTATION_0 || rotation == squareRotation) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else {
                lockReverseLandscape();
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void lockReversePortrait() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    }

    @SuppressLint("InlinedApi")
    private void lockReverseLandscape() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }
}
