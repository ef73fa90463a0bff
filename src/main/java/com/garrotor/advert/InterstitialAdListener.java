package com.garrotor.advert;

/**
 * Receives the state of an {@link InterstitialAd}.
 */
public interface InterstitialAdListener {

    void onAdReady();

    void onAdFailed(AdError error);

    void onNoAdReturned();

    void onAdClosed();
}
