/*
 * Exposes four methods to a WebView's JavaScript and forwards each call unchanged to a listener;
 * when the listener is null, every call is ignored. The WebView invokes these methods on its own
 * background thread, so listener code runs there rather than on the main thread.
 */
package com.garrotor.advert.internal;

import android.webkit.JavascriptInterface;

public class MraidJsBridge {

    public interface BridgeListener {
        void onImageSizeKnown(String imgRectInJson);
        void onAnimationTick(int widthPx, int heightPx);
        void onResized();
        void onAnimationEnd();
    }

    private final BridgeListener listener;

    public MraidJsBridge(BridgeListener listener){
        this.listener = listener;
    }

    @JavascriptInterface
    public void onImageSizeKnown(String imgRectInJson){
        if (listener != null){
            listener.onImageSizeKnown(imgRectInJson);
        }
    }

    @JavascriptInterface
    public void onAnimationTick(int widthPx, int heightPx){
        if (listener != null){
            listener.onAnimationTick(widthPx, heightPx);
        }
    }

    @JavascriptInterface
    public void onResized(){
        if (listener != null){
            listener.onResized();
        }
    }

    @JavascriptInterface
    public void onAnimationEnd(){
        if (listener != null){
            listener.onAnimationEnd();
        }
    }
}
