/*
 * Defines the callback through which web view JavaScript reports an image rectangle as a JSON
 * string.
 */
package com.garrotor.droid.lockerroom.v2.detailshandling;

import android.webkit.JavascriptInterface;

interface JSWebInterface {
    @JavascriptInterface
    void onImageSizeKnown(String imgRectInJson);
}
