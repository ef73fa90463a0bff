package com.garrotor.advert;

/**
 * Told when a full-screen ad is closed.
 */
public interface AdClosedListener {

    void onAdClosed();
}
