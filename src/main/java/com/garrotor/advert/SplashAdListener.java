package com.garrotor.advert;

/**
 * Receives the state of a splash ad.
 */
public interface SplashAdListener {

    void onAdReady();

    void onAdFailed();
}
