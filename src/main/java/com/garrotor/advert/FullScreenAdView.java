package com.garrotor.advert;

import android.content.Context;

/**
 * AdView of an interstitial: full-screen templates and placement, ready once its page loaded.
 */
public class FullScreenAdView extends AdView {

    private boolean adReady = false;

    public FullScreenAdView(Context context) {
        super(context);
        interstitialMode = true;
    }

    public FullScreenAdView(Context context, VerveAdApi api) {
        super(context, api);
        interstitialMode = true;
    }

    @Override
    boolean isAdReady() {
        return adReady;
    }

    @Override
    protected void onAdFailed(AdError error) {
        adReady = false;
        super.onAdFailed(error);
    }

    @Override
    protected void onNoAdLoaded(AdResponse response) {
        adReady = false;
        super.onNoAdLoaded(response);
    }

    @Override
    protected void onPageLoaded() {
        adReady = true;
        super.onPageLoaded();
    }
}
