package com.garrotor.advert;

import com.garrotor.advert.vrvtypes.ResizeBounds;

/**
 * Asked by an ad creative for new bounds. The app answers through the completion handler.
 */
public interface AdRequestNewBoundsCallback {

    void onAdRequestNewBounds(ResizeBounds bounds, boolean defaultAvailable, CompletionHandler handler);
}
