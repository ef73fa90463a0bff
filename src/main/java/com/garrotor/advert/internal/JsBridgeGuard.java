/*
 * Sits between the WebView's JavaScript and a delegate MraidBridge. Methods that trigger actions
 * or set properties first pass isUnderLimit, which keeps one counter for all of them, and drop the
 * call silently when it is over the limit. Getters, supports and the event-listener hooks are
 * never limited. Every call except close runs notifyReadyOnce before reaching the delegate, and
 * the first such call posts onReady to the main thread. The event-listener hooks only notify and
 * are not forwarded.
 */
package com.garrotor.advert.internal;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.MraidBridge;

/**
 * Rate-limits incoming JavaScript bridge calls and reports the first call to a listener.
 */
class JsBridgeGuard implements MraidBridge {

    /**
     * Listener notified when the JS bridge first becomes ready (receives its first call).
     */
    interface ReadyListener {
        void onReady();
    }

    /**
     * All limited methods share this budget. For example, 20 expand calls and 10 open calls in the
     * same second exceed it together, and the last 5 are dropped.
     */
    private static final int MAX_CALLS_PER_SECOND = 25;

    private final MraidBridge delegate;
    /**
     * Read only when the first call arrives; a listener set after that is never notified because
     * readyPending is already false.
     */
    private ReadyListener listener;

    /**
     * Counts the calls in the current window and is reset to 0 by the first call that comes 1000
     * ms or more after windowStart.
     */
    private int callCount = 0;
    /**
     * Start of the current window in epoch milliseconds; starting at 0 makes the very first call
     * open a new window.
     */
    private long windowStart = 0L;
    /**
     * Cleared by the first call that reaches notifyReadyOnce, whether or not a listener is set.
     */
    private boolean readyPending = true;

    JsBridgeGuard(MraidBridge delegate) {
        this.delegate = delegate;
    }

    void setReadyListener(ReadyListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true if the call is within the rate limit (25 calls/second).
     * When the one-second window expires, the counter resets automatically.
     */
    private boolean isUnderLimit() {
        long now = System.currentTimeMillis();
        if (now - windowStart >= 1000) {
            windowStart = now;
            callCount = 0;
        }
        // Incremented before the compare, so calls 1 to 25 in a window pass and later ones are
        // dropped until 1000 ms after windowStart. Example: 30 calls within 200 ms means 25 are
        // forwarded and 5 are ignored.
        return ++callCount <= MAX_CALLS_PER_SECOND;
    }

    /**
     * Fires the ready listener on the main thread exactly once.
     */
    private void notifyReadyOnce() {
        if (readyPending) {
            readyPending = false;
            if (listener != null) {
                // Captures the listener set at this moment, so a later setReadyListener does not
                // change who receives onReady.
                final ReadyListener ready = listener;
                // The WebView calls bridge methods on a background thread, so onReady is posted to
                // the main looper instead of being run inline.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ready.onReady();
                    }
                });
            }
        }
    }

    @Override
    @JavascriptInterface
    public String getState() {
        // Getters are not rate-limited, so scripts can poll state at any rate, but a getter still
        // counts as the first call for the ready notification.
        notifyReadyOnce();
        return delegate.getState();
    }

    @Override
    @JavascriptInterface
    public String getVersion() {
        notifyReadyOnce();
        return delegate.getVersion();
    }

    @Override
    @JavascriptInterface
    public String getPlacementType() {
        notifyReadyOnce();
        return delegate.getPlacementType();
    }

    @Override
    @JavascriptInterface
    public void useCustomClose(boolean customClose) {
        // Readiness is signalled only after the limit check passes, so a call dropped here cannot
        // mark the bridge ready.
        if (isUnderLimit()) {
            notifyReadyOnce();
            delegate.useCustomClose(customClose);
        }
    }

    @Override
    @JavascriptInterface
    public void expand() {
        if (isUnderLimit()) {
            notifyReadyOnce();
            delegate.expand();
        }
    }

    @Override
    @JavascriptInterface
    public void expand(String url) {
        if (isUnderLimit()) {
            notifyReadyOnce();
            delegate.expand(url);
        }
    }

    @Override
    @JavascriptInterface
    public void resize() {
        if (isUnderLimit()) {
            notifyReadyOnce();
            delegate.resize();
        }
    }

    @Override
    @JavascriptInterface
    public void setResizeProperties(String jsonObject) {
        if (isUnderLimit()) {
            notifyReadyOnce();
            delegate.setResizeProperties(jsonObject);
        }
    }

    @Override
    @JavascriptInterface
    public String getResizeProperties() {
        notifyReadyOnce();
        return delegate.getResizeProperties();
    }

    @Override
    @JavascriptInterface
    public void close() {
        // Not rate-limited and does not fire the ready notification.
        delegate.close();
    }

    @Override
    @JavascriptInterface
    public boolean isViewable() {
        notifyReadyOnce();
        return delegate.isViewable();
    }

    @Override
    @JavascriptInterface
    public void open(String url) {
        if (isUnderLimit()) {
            notifyReadyOnce();
            delegate.open(url);
        }
    }

    @Override
    @JavascriptInterface
    public void setExpandProperties(String jsonObject) {
        if (isUnderLimit()) {
            notifyReadyOnce();
            delegate.setExpandProperties(jsonObject);
        }
    }

    @Override
    @JavascriptInterface
    public String getExpandProperties() {
        notifyReadyOnce();
        return delegate.getExpandProperties();
    }

    @Override
    @JavascriptInterface
    public void setOrientationProperties(String jsonObject) {
        if (isUnderLimit()) {
            notifyReadyOnce();
            delegate.setOrientationProperties(jsonObject);
        }
    }

    @Override
    @JavascriptInterface
    public String getOrientationProperties() {
        notifyReadyOnce();
        return delegate.getOrientationProperties();
    }

    @Override
    @JavascriptInterface
    public String getMaxSize() {
        notifyReadyOnce();
        return delegate.getMaxSize();
    }

    @Override
    @JavascriptInterface
    public String getScreenSize() {
        notifyReadyOnce();
        return delegate.getScreenSize();
    }

    @Override
    @JavascriptInterface
    public String getCurrentPosition() {
        notifyReadyOnce();
        return delegate.getCurrentPosition();
    }

    @Override
    @JavascriptInterface
    public String getDefaultPosition() {
        notifyReadyOnce();
        return delegate.getDefaultPosition();
    }

    @Override
    @JavascriptInterface
    public boolean supports(String feature) {
        notifyReadyOnce();
        return delegate.supports(feature);
    }

    @Override
    @JavascriptInterface
    public void storePicture(String uri) {
        if (isUnderLimit()) {
            notifyReadyOnce();
            delegate.storePicture(uri);
        }
    }

    @Override
    @JavascriptInterface
    public void createCalendarEvent(String event) {
        if (isUnderLimit()) {
            notifyReadyOnce();
            delegate.createCalendarEvent(event);
        }
    }

    @Override
    @JavascriptInterface
    public void playVideo(String uri) {
        if (isUnderLimit()) {
            notifyReadyOnce();
            delegate.playVideo(uri);
        }
    }

    @Override
    @JavascriptInterface
    public void onAddEventListener() {
        // Only signals readiness; nothing is passed to the delegate.
        notifyReadyOnce();
    }

    @Override
    @JavascriptInterface
    public void onRemoveEventListener() {
        notifyReadyOnce();
    }
}
