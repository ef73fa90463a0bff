/*
 * Runs on every global layout pass of the view tree and calls requestUpdate on a
 * GeofenceDiagnostics built for the ad view. Its onUpdate reaches the AdView only through a weak
 * reference and, if the view and its MRAID controller still exist, asks the controller to
 * recompute the default position.
 */
package com.garrotor.advert.internal;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final GeofenceDiagnostics viewGuard;

    public LayoutListener(final AdView view) {
        final WeakReference<AdView> viewRef = new WeakReference<>(view);

        viewGuard = new GeofenceDiagnostics(view) {
            @Override
            protected void onUpdate() {
                AdView adView = viewRef.get();
                if (adView != null) {
                    MraidController mraid = adView.getMraidBridge();
                    if (mraid != null) {
                        mraid.updateDefaultPosition();
                    }
                }
            }
        };
    }

    @Override
    public void onGlobalLayout() {
        viewGuard.requestUpdate();
    }
}
