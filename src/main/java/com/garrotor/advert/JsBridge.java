package com.garrotor.advert;

import android.view.View;

import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.MraidJsBridge;
import com.garrotor.advert.vrvtypes.ResizeBounds;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Joins a story page with its inline ad: the page's script reports the place held for the ad
 * (element "vrv_inline_ad") and its size changes; the bridge moves the ad container there, opens
 * the place once the ad loaded and shows the ad when the opening ends.
 */
class JsBridge implements MraidJsBridge.BridgeListener, InlineAdWebView.SizeListener,
        VerveWebView.OnVerveWebViewScrollListener, AdRequestNewBoundsCallback {

    interface PositionListener {
        void onPositionChanged(int posX, int posY, boolean shouldAnimate);
    }

    interface AdRequestListener {
        void onAdRequested();
    }

    private InlineAdWebView webView;
    private final boolean centerAd;
    private final boolean visibleOnly;
    private PositionListener positionListener;
    private AdRequestListener adRequestListener;
    private boolean adLoaded;
    private boolean requestedOnVisible;
    // Place of the ad in the page, in pixels of the web view
    private int placeX;
    private int placeY;

    JsBridge(InlineAdWebView webView, boolean centerAd, boolean visibleOnly) {
        this.webView = webView;
        this.centerAd = centerAd;
        this.visibleOnly = visibleOnly;
    }

    void setPositionListener(PositionListener positionListener) {
        this.positionListener = positionListener;
    }

    void setAdRequestListener(AdRequestListener adRequestListener) {
        this.adRequestListener = adRequestListener;
    }

    /**
     * Opens the place held for the ad to the ad's size, in CSS pixels.
     */
    void notifyInlineAdLoaded() {
        adLoaded = true;
        runScript(String.format(Locale.US, "inlineAdLoaded(%d,%d);",
                AdSize.MEDIUM_RECTANGLE.getWidth(), AdSize.MEDIUM_RECTANGLE.getHeight()));
    }

    void release() {
        positionListener = null;
        adRequestListener = null;
        webView = null;
    }

    private void runScript(final String script) {
        final InlineAdWebView view = webView;
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl("javascript:" + script);
                }
            });
        }
    }

    private int cssToPx(double css) {
        InlineAdWebView view = webView;
        return view != null ? AdUtils.dpToPx(view.getContext(), (float) css) : 0;
    }

    private void movePlace(boolean animate) {
        InlineAdWebView view = webView;
        PositionListener listener = positionListener;
        if (view == null || listener == null) {
            return;
        }
        int x = placeX;
        if (centerAd) {
            int adWidth = AdUtils.dpToPx(view.getContext(), AdSize.MEDIUM_RECTANGLE.getWidth());
            x = Math.max(0, (view.getWidth() - adWidth) / 2);
        }
        listener.onPositionChanged(x, placeY, animate);
    }

    @Override
    public void onImageSizeKnown(String imgRectInJson) {
        try {
            JSONObject rect = new JSONObject(imgRectInJson);
            placeX = cssToPx(rect.getDouble("x"));
            placeY = cssToPx(rect.getDouble("y"));
            movePlace(false);
        } catch (Exception e) {
            VerveLog.logWarning("Inline ad place unreadable: " + imgRectInJson);
        }
    }

    @Override
    public void onAnimationTick(int widthPx, int heightPx) {
        movePlace(false);
    }

    @Override
    public void onResized() {
        runScript("reportAdPosition();");
    }

    @Override
    public void onAnimationEnd() {
        final InlineAdWebView view = webView;
        if (view != null && view.getInlineAdView() != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    InlineAdView adView = view.getInlineAdView();
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        runScript("reportAdPosition();");
    }

    @Override
    public void onVerveWebViewSizeChanged(VerveWebView vWv, int w, int h, int oldw, int oldh) {
        onScrollChanged(vWv, vWv.getScrollX(), vWv.getScrollY(), 0, 0);
    }

    /**
     * With visibleOnly, an ad that has not loaded yet is asked for again once its place scrolls
     * into view.
     */
    @Override
    public void onScrollChanged(VerveWebView vWv, int l, int t, int oldl, int oldt) {
        if (visibleOnly && !adLoaded && !requestedOnVisible && adRequestListener != null
                && placeY >= t && placeY <= t + vWv.getHeight()) {
            requestedOnVisible = true;
            adRequestListener.onAdRequested();
        }
    }

    /**
     * The ad may take the bounds it asks for: its place in the page is resized to them.
     */
    @Override
    public void onAdRequestNewBounds(ResizeBounds bounds, boolean defaultAvailable, CompletionHandler handler) {
        if (bounds != null) {
            runScript(String.format(Locale.US, "inlineAdLoaded(%d,%d);", bounds.getWidth(), bounds.getHeight()));
        }
        handler.complete(bounds != null, bounds);
    }
}
