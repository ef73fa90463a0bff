package com.garrotor.advert;

/**
 * MRAID states of an ad container.
 */
public enum MRAIDState {
    LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN
}
