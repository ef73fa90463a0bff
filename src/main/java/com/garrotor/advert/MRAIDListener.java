package com.garrotor.advert;

/**
 * Told of the MRAID state changes of an ad.
 */
public interface MRAIDListener {

    void onStateChange(MRAIDState state);

    void onClose(MRAIDState state);
}
