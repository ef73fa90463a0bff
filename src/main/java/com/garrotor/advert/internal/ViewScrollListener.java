/*
 * Forwards each scroll change in the view tree to a GeofenceDiagnostics notifier through trigger;
 * its onTrigger reads the AdView through a weak reference and, when the view still exists and has
 * an MRAID bridge, passes the view's current visibility to that bridge.
 */
package com.garrotor.advert.internal;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

public class ViewScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    private final GeofenceDiagnostics notifier;
    public ViewScrollListener(AdView owner) {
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
    public void onScrollChanged() {
        notifier.trigger();
    }

}
