package com.garrotor.advert;

import android.support.annotation.Nullable;

import com.garrotor.advert.vrvtypes.ResizeBounds;

import java.lang.ref.WeakReference;

/**
 * Object that will be passed to a client for reporting resize results.
 *
 * @hide
 */
public class CompletionHandler {
    private final String callbackId;
    /**
     * Held weakly so that a pending resize does not keep the AdView alive.
     */
    private final WeakReference<AdView> adView;
    private final ResizeBounds resizeBounds;
    private final boolean animate;

    /**
     * Constructor
     * @param callbackId   The resize callback ID we are currently handling
     * @param adView       AdView that the result is reported to
     * @param resizeBounds The requested resize bounds
     * @param animate      Whether to animate this resize or not
     */
    CompletionHandler(final String callbackId, final AdView adView, final ResizeBounds resizeBounds, final boolean animate) {
        this.callbackId = callbackId;
        this.adView = new WeakReference<AdView>(adView);
        this.resizeBounds = resizeBounds;
        this.animate = animate;
    }

    /**
     * Complete the custom resize request, if the AdView is still available.
     * @param success   Whether the custom resize operation succeeded or not
     * @param data      The available bounds to pass on
     */
    public void complete(final boolean success, @Nullable final ResizeBounds data) {
        // If the AdView has already been collected, the result is dropped and nothing is reported.
        if (adView != null && adView.get() != null) {
            adView.get().applyResize(callbackId, success, data, resizeBounds, animate);
        }
    }
}
