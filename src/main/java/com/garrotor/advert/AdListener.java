package com.garrotor.advert;

/**
 * Receives the result of an ad request made by an {@link AdView}.
 */
public interface AdListener {

    void onAdLoaded(AdResponse response);

    void onAdError(AdError error);

    void onNoAdReturned(AdResponse response);

    void onAdPageFinished();
}
