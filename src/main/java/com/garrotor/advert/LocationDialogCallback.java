package com.garrotor.advert;

/**
 * Receives the result of {@link VerveAdSDK#showLocationDialog}.
 */
public interface LocationDialogCallback {

    void locationDialogResult(LocationDialogHandler.LocationDialogResult result);
}
