/*
 * Declares the calls an ad's web page script can make into native code. Most methods take a
 * callback string instead of returning a value, while isVisible and getDefaultVisibility return
 * booleans straight to the script.
 */
package com.garrotor.advert;

import android.webkit.JavascriptInterface;

public interface AdViewJsBridge {

    @JavascriptInterface
    void getStyling(String callback);

    @JavascriptInterface
    void requestNewBounds(String data, String mime, String callback);

    @JavascriptInterface
    void userLocation(String callback);

    @JavascriptInterface
    void share(String messages, String subject, String to, String mime, String callback);

    @JavascriptInterface
    void setTouchIgnoreZones(String zones, String callback);

    @JavascriptInterface
    void subscribeScrollDataListener(String callback);

    @JavascriptInterface
    void unsubscribeScrollDataListener(String callback);

    @JavascriptInterface
    void sendScrollDataEvent(String callback);

    void onScrollDataEvent(String callback);

    @JavascriptInterface
    void canOpen(String intentUri, String callback);

    @JavascriptInterface
    void setWindowTransparent(String transparent);

    @JavascriptInterface
    void getDeviceAttributes(String callback);

    @JavascriptInterface
    void subscribeDeviceAttributesListener(String callback);

    @JavascriptInterface
    void unsubscribeDeviceAttributesListener(String callback);

    @JavascriptInterface
    boolean isVisible();

    @JavascriptInterface
    boolean getDefaultVisibility();

    @JavascriptInterface
    void subscribeVisibilityChangeListener(String callback);

    @JavascriptInterface
    void unsubscribeVisibilityChangeListener(String callback);

    @JavascriptInterface
    void scheduleLocalNotification(String title, String text, String url);

    @JavascriptInterface
    void getMediaPlaybackRequiresUserAction(String callback);

    /**
     * Like runShareIntent below, this method is not annotated and so is hidden from script. It
     * takes the download metadata as strings.
     */
    void handleDownload(String url, String mime, String contentLength, String contentDisposition, String callback);

    void runShareIntent(String subject, String message, String to, String mime, String callback);
}
