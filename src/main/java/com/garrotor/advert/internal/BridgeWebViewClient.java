/*
 * Web view client that, after a page finishes loading, pushes the subclass's view state to the
 * MraidController, calls notifyReady, then tells a weakly held PageLoadListener. Requests whose
 * URL ends in "mraid.js" get an empty HTML response instead of reaching the network. Each such
 * request, and each loaded resource with that suffix, posts bridge.requestClose to the main
 * thread. onPageStarted clears the loadCompleted flag, so the bridge setup runs once per page
 * load.
 */
package com.garrotor.advert.internal;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.garrotor.advert.internal.video.VideoWebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Used for monitoring page loading and attaching the bridge on page loads.
 */
public abstract class BridgeWebViewClient extends VideoWebViewClient {
    public interface PageLoadListener {
        void onPageLoaded(WebView view, String url);
    }

    /**
     * Reset by onPageStarted and set by finishPageSetup, so repeat onPageFinished calls for the
     * same load do nothing.
     */
    private boolean loadCompleted = false;
    /**
     * Held weakly so this client does not keep the listener alive; the caller must keep a strong
     * reference elsewhere or notifications stop.
     */
    private WeakReference<PageLoadListener> listener = new WeakReference<PageLoadListener>(null);
    protected final MraidController bridge;

    public BridgeWebViewClient(MraidController bridge) {
        super();
        this.bridge = bridge;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        loadCompleted = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Setup runs before the listener is told, so a listener sees a bridge that has already
        // received the state and notifyReady.
        finishPageSetup();
        notifyPageLoaded(view, url);
    }

    private void notifyPageLoaded(WebView view, String url) {
        PageLoadListener listener = this.listener.get();
        if (listener != null) {
            listener.onPageLoaded(view, url);
        }
    }

    /**
     * Passes the current state to the bridge and notifies it that it is ready,
     * once per page load, unless the web view is destroyed.
     */
    private void finishPageSetup() {
        if (!loadCompleted) {
            if (getState() != MraidController.ViewState.WEBVIEW_DESTROYED) {
                bridge.changeState(getState());
                bridge.notifyReady();
            }
            // The flag is set even for a destroyed view, so a later onPageFinished for this load
            // still does nothing.
            loadCompleted = true;
        }
    }

    public void setListener(WeakReference<PageLoadListener> verveWebView) {
        this.listener = verveWebView;
    }

    /**
     * Answers requests for the mraid script with an empty response.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (isMraidUrl(url)) {
            postBridgeReady();
            // An InputStream whose read returns -1 at once gives the page an empty body.
            return new WebResourceResponse("text/html", "utf-8", new InputStream() {
                @Override
                public int read() throws IOException {
                    return -1;
                }
            });
        } else {
            return super.shouldInterceptRequest(view, url);
        }
    }

    @Override
    @RequiresApi(api = 21)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The request or its URI can be null; that case gives a null url and falls through to the
        // default handling.
        String url = (request != null && request.getUrl() != null) ? request.getUrl().toString() : null;
        if (!TextUtils.isEmpty(url) && isMraidUrl(url)) {
            postBridgeReady();
            return new WebResourceResponse("text/html", "utf-8", new InputStream() {
                @Override
                public int read() throws IOException {
                    return -1;
                }
            });
        } else {
            return super.shouldInterceptRequest(view, request);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (isMraidUrl(url)) {
            postBridgeReady();
        }
        super.onLoadResource(view, url);
    }

    public boolean shouldBlockLoad(WebView view, String url) {
        return false;
    }

    private boolean isMraidUrl(String url) {
        // Suffix match only: a path ending in mraid.js matches, but one followed by a query string
        // such as mraid.js?v=2 does not. endsWith is called on the url directly, so callers pass a
        // non-null url; the API 21 overload checks for empty first.
        return url.endsWith("mraid.js");
    }

    /**
     * Notifies the bridge on the main thread that the mraid script was requested.
     */
    private void postBridgeReady() {
        // A handler on the main looper runs the bridge call on the UI thread, since
        // shouldInterceptRequest is called off the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                bridge.requestClose();
            }
        });
    }

    public abstract MraidController.ViewState getState();
}
