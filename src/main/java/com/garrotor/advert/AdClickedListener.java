package com.garrotor.advert;

import android.net.Uri;

/**
 * Told of a click on an ad before the SDK opens it.
 */
public interface AdClickedListener {

    /**
     * @return true when the listener handled the click and the SDK must not open the uri
     */
    boolean onAdClicked(Ad ad, Uri uri);
}
