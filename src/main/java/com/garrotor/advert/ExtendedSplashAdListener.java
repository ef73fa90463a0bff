package com.garrotor.advert;

/**
 * Adds a ready callback to SplashAdListener that passes the ad as an AdTrackable.
 */
public interface ExtendedSplashAdListener extends SplashAdListener {

    /**
     * Method called when an Ad is ready
     *
     * @param ad {@link AdTrackable} object
     */
    void onSplashAdReady(AdTrackable ad);

    /**
     * Method called instead of onAdFailed when the request fails
     */
    void onAdError(AdError error);

    /**
     * Method called instead of onAdFailed when the server has no ad
     */
    void onNoAdReturned(AdResponse response);
}
