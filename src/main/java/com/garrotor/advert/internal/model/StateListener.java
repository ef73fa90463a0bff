package com.garrotor.advert.internal.model;

/**
 * Told when an ad sets new orientation properties.
 */
public interface StateListener {

    void onOrientationChanged(OrientationState state);
}
