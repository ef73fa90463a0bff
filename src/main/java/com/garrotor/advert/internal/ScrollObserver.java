package com.garrotor.advert.internal;

import com.garrotor.advert.AdClickedListener;

/**
 * Told when the ad view's click listener changes.
 */
public interface ScrollObserver {

    void onAdClickedListenerChanged(AdClickedListener listener);
}
