package com.garrotor.advert.internal;

import com.garrotor.advert.AdClickedListener;

/**
 * Keeps the ad view's current click listener for a page opened in an expanded ad.
 */
public class UrlOpenListener implements ScrollObserver {

    private volatile AdClickedListener listener;

    public UrlOpenListener(AdClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAdClickedListenerChanged(AdClickedListener listener) {
        this.listener = listener;
    }

    public AdClickedListener getListener() {
        return listener;
    }
}
