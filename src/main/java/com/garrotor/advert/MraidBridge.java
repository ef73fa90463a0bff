/*
 * Declares the MRAID calls an ad's script can make into native code. Every method is annotated
 * @JavascriptInterface, so all of them are exposed to the web view. The get methods return
 * strings, and the set methods take one string each.
 */
package com.garrotor.advert;

import android.webkit.JavascriptInterface;

/**
 * MRAID methods for use from JS
 */
public interface MraidBridge {
    @JavascriptInterface
    String getVersion();

    @JavascriptInterface
    boolean supports(String feature);

    @JavascriptInterface
    void createCalendarEvent(String eventJson);

    @JavascriptInterface
    void expand();

    /**
     * This overload of expand takes one string, and script picks between the two overloads by the
     * number of arguments it passes.
     */
    @JavascriptInterface
    void expand(String param);

    @JavascriptInterface
    String getCurrentPosition();

    @JavascriptInterface
    String getDefaultPosition();

    @JavascriptInterface
    String getExpandProperties();

    @JavascriptInterface
    String getMaxSize();

    @JavascriptInterface
    String getOrientationProperties();

    @JavascriptInterface
    String getPlacementType();

    @JavascriptInterface
    String getResizeProperties();

    @JavascriptInterface
    String getScreenSize();

    @JavascriptInterface
    String getState();

    @JavascriptInterface
    boolean isViewable();

    @JavascriptInterface
    void onAddEventListener();

    @JavascriptInterface
    void onRemoveEventListener();

    @JavascriptInterface
    void open(String url);

    @JavascriptInterface
    void playVideo(String url);

    @JavascriptInterface
    void resize();

    @JavascriptInterface
    void setExpandProperties(String properties);

    @JavascriptInterface
    void setOrientationProperties(String properties);

    @JavascriptInterface
    void setResizeProperties(String properties);

    @JavascriptInterface
    void storePicture(String url);

    /**
     * Takes a boolean directly, unlike the string-typed setters.
     */
    @JavascriptInterface
    void useCustomClose(boolean useCustomClose);

    @JavascriptInterface
    void close();

}
