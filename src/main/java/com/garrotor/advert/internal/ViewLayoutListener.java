/*
 * Forwards each global layout pass of an ad view to a GeofenceDiagnostics notifier through
 * trigger; the notifier's onTrigger reads the AdView through a weak reference and, if it still
 * exists and has an MRAID bridge, reports its current visibility to that bridge.
 */
package com.garrotor.advert.internal;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

public class ViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final GeofenceDiagnostics notifier;
    public ViewLayoutListener(AdView owner) {
        final WeakReference<AdView> viewRef = new WeakReference<AdView>(owner);
        notifier = new GeofenceDiagnostics(owner) {
            @Override
            protected void onTrigger() {
                AdView owner = viewRef.get();
                if (owner != null) {
                    MraidController mraid = owner.getMraidBridge();
                    if (mraid != null) {
                        mraid.onVisibilityChanged(owner.getVisibility());
                    }
                }
            }
        };
    }

    @Override
    public void onGlobalLayout() {
        notifier.trigger();
    }
}
