/*
 * Puts the base ad view into splash mode, starts it hidden, and tracks whether a page has loaded.
 * It reports the outcome to one SplashAdListener: a loaded page sets adReady and calls onAdReady,
 * while an error or an empty response clears it and calls onAdFailed.
 */
package com.garrotor.advert;

import android.content.Context;
import android.util.AttributeSet;

public class SplashAdView extends AdView {

    private SplashAdListener splashAdListener;
    private boolean adReady = false;

    public SplashAdView(Context context) {
        super(context);
        splashMode = true;
    }

    public SplashAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        splashMode = true;
    }

    public SplashAdView(Context context, VerveAdApi plugin) {
        super(context, plugin);
        splashMode = true;
    }

    /**
     * Starts hidden; SplashAdActivity adds it to its container only after it reports ready.
     */
    @Override boolean getDefaultVisibility() {
        return false;
    }

    public boolean isAdReady() {
        return adReady;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        splashAdListener = listener;
    }

    public FullscreenAdSize getSplashAdSize() {
        return fullscreenSize;
    }

    public void setSplashAdSize(FullscreenAdSize adSize) {
        fullscreenSize = adSize;
    }

    @Override
    protected void onAdFailed(AdError error) {
        // Cleared before calling super so isAdReady is already false during the base handling and
        // the listener call.
        adReady = false;
        super.onAdFailed(error);

        if (splashAdListener != null) {
            splashAdListener.onAdFailed();
        }
    }

    @Override
    protected void onNoAdLoaded(AdResponse response) {
        adReady = false;
        super.onNoAdLoaded(response);

        if (splashAdListener != null) {
            splashAdListener.onAdFailed();
        }
    }

    @Override
    protected void onPageLoaded() {
        // Set before the listener runs because SplashAdActivity.showSplashAd checks isAdReady
        // inside onAdReady.
        adReady = true;
        super.onPageLoaded();

        if (splashAdListener != null) {
            splashAdListener.onAdReady();
        }
    }

}
