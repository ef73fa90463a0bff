/*
 * Wraps another AdViewJsBridge and forwards each call to it, dropping calls once the per-second
 * quota in allowCall is used up. The throttled methods share one counter, so heavy use of one
 * method also blocks the others in the same window. sendScrollDataEvent, onScrollDataEvent,
 * isVisible and getDefaultVisibility skip the counter and always forward; the last two return
 * their result directly. A dropped call simply returns, so any js_callback it carried is never
 * invoked.
 */
package com.garrotor.advert.internal;

import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdViewJsBridge;

/**
 * Bridge wrapper which delegates calls to another bridge, throttling most of them to fewer than 25 per second.
 */
class ThrottledBridge implements AdViewJsBridge {
    private final AdViewJsBridge delegate;

    /**
     * Calls counted in the current window, including refused ones, since allowCall increments
     * before comparing.
     */
    private int callCount = 0;
    /**
     * Start of the current fixed one-second window; the initial 0 makes the first call open a
     * fresh window.
     */
    private long windowStartMillis = 0;

    ThrottledBridge(AdViewJsBridge delegate) {
        this.delegate = delegate;
    }

    @Override
    @JavascriptInterface
    public void canOpen(String intent, String callbackId) {
        if (!allowCall()) return;
        delegate.canOpen(intent, callbackId);
    }

    @Override
    @JavascriptInterface
    public void share(String service_json, String optional_text_json, String optional_url_json, String optional_image_url_json, String js_callback) {
        if (!allowCall()) return;
        delegate.share(service_json, optional_text_json, optional_url_json, optional_image_url_json, js_callback);
    }

    @Override
    @JavascriptInterface
    public void scheduleLocalNotification(String notification_json, String local_notification_callback, String js_callback) {
        if (!allowCall()) return;
        delegate.scheduleLocalNotification(notification_json, local_notification_callback, js_callback);
    }

    @Override
    @JavascriptInterface
    public void setWindowTransparent(String js_callback) {
        if (!allowCall()) return;
        delegate.setWindowTransparent(js_callback);
    }

    @Override
    @JavascriptInterface
    public void subscribeScrollDataListener(String scrollDataListenerName) {
        if (!allowCall()) return;
        delegate.subscribeScrollDataListener(scrollDataListenerName);
    }

    @Override
    @JavascriptInterface
    public void unsubscribeScrollDataListener(String scrollDataListenerName) {
        if (!allowCall()) return;
        delegate.unsubscribeScrollDataListener(scrollDataListenerName);
    }

    @Override
    @JavascriptInterface
    public void sendScrollDataEvent(String event) {
        // Not throttled, so scroll events are forwarded at any rate.
        delegate.sendScrollDataEvent(event);
    }

    @Override
    @JavascriptInterface
    public void subscribeVisibilityChangeListener(String visibilityChangeListenerName) {
        if (!allowCall()) return;
        delegate.subscribeVisibilityChangeListener(visibilityChangeListenerName);
    }

    @Override
    @JavascriptInterface
    public void unsubscribeVisibilityChangeListener(String visibilityChangeListenerName) {
        if (!allowCall()) return;
        delegate.unsubscribeVisibilityChangeListener(visibilityChangeListenerName);
    }

    @Override
    @JavascriptInterface
    public void getStyling(String js_callback) {
        if (!allowCall()) return;
        delegate.getStyling(js_callback);
    }

    @Override
    @JavascriptInterface
    public void requestNewBounds(String position, String size, String visible) {
        if (!allowCall()) return;
        delegate.requestNewBounds(position, size, visible);
    }

    @Override
    @JavascriptInterface
    public boolean isVisible() {
        // Forwarded without counting, so a value is returned even when the quota is spent.
        return delegate.isVisible();
    }

    @Override
    @JavascriptInterface
    public boolean getDefaultVisibility() {
        return delegate.getDefaultVisibility();
    }

    @Override
    @JavascriptInterface
    public void getMediaPlaybackRequiresUserAction(String js_callback) {
        if (!allowCall()) return;
        delegate.getMediaPlaybackRequiresUserAction(js_callback);
    }

    @Override
    @JavascriptInterface
    public void setTouchIgnoreZones(String collection_of_zones_json, String js_callback) {
        if (!allowCall()) return;
        delegate.setTouchIgnoreZones(collection_of_zones_json, js_callback);
    }

    @Override
    @JavascriptInterface
    public void getDeviceAttributes(String getDeviceAttributes) {
        if (!allowCall()) return;
        delegate.getDeviceAttributes(getDeviceAttributes);
    }

    @Override
    @JavascriptInterface
    public void subscribeDeviceAttributesListener(String deviceAttributesListenerName) {
        if (!allowCall()) return;
        delegate.subscribeDeviceAttributesListener(deviceAttributesListenerName);
    }

    @Override
    @JavascriptInterface
    public void unsubscribeDeviceAttributesListener(String deviceAttributesListenerName) {
        if (!allowCall()) return;
        delegate.unsubscribeDeviceAttributesListener(deviceAttributesListenerName);
    }

    @Override
    @JavascriptInterface
    public void userLocation(String userLocation) {
        if (!allowCall()) return;
        delegate.userLocation(userLocation);
    }

    @Override
    public void handleDownload(String service_json, String optional_text_json, String
            optional_url_json, String optional_image_url_json, String js_callback) {
        // Also throttled, even though this method has no JavaScript interface annotation here.
        if (!allowCall()) return;
        delegate.handleDownload(service_json, optional_text_json, optional_url_json, optional_image_url_json, js_callback);
    }

    @Override
    public void runShareIntent(String service_json, String optional_text_json, String
            optional_url_json, String optional_image_sd_abs_fullpath, String js_callback) {
        if (!allowCall()) return;
        delegate.runShareIntent(service_json, optional_text_json, optional_url_json, optional_image_sd_abs_fullpath, js_callback);
    }

    @Override
    public void onScrollDataEvent(String scrollData) {
        // Not throttled, like sendScrollDataEvent.
        delegate.onScrollDataEvent(scrollData);
    }

    // Returns true if next call is allowed.
    private boolean allowCall() {
        long nowMillis = System.currentTimeMillis();
        if (nowMillis - windowStartMillis >= 1000) {
            windowStartMillis = nowMillis;
            callCount = 0;
        }
        return ++callCount < 25;
    }
}
