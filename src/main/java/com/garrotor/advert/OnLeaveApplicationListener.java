package com.garrotor.advert;

/**
 * Told when a click on an ad takes the user out of the application.
 */
public interface OnLeaveApplicationListener {

    void onLeaveApplication();
}
