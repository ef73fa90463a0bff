package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.garrotor.advert.AdClickedListener;

/**
 * Shows an expanded MRAID ad in {@link com.garrotor.advert.AdActivity}: the ad's own web view, moved
 * here from the ad view, or, for an expand with a url, a new web view loading that page. Closing
 * the ad, the close button or back finishes it, and the ad's web view goes back to the ad view.
 */
public class AdReceiver extends ActivityDelegate {

    /**
     * What to expand: the controller and bridges of the ad, and either a url or the ad's web view.
     */
    public static class ExpandRequest {
        final MraidController mraid;
        final AdViewJsBridge bridge;
        final String url;
        final VerveWebView webView;
        final UrlOpenListener urlOpenListener;

        public ExpandRequest(MraidController mraid, AdViewJsBridge bridge, String url, VerveWebView webView,
                             UrlOpenListener urlOpenListener) {
            this.mraid = mraid;
            this.bridge = bridge;
            this.url = url;
            this.webView = webView;
            this.urlOpenListener = urlOpenListener;
        }
    }

    private ExpandRequest request;
    private VerveWebView shownWebView;
    private VerveWebView adWebView;
    private ViewGroup originalParent;
    private int originalIndex;
    private ViewGroup.LayoutParams originalParams;
    private View closeButton;
    private OrientationController orientationController;
    // The controller keeps its view callback weakly
    private MraidController.ViewCallback viewCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        request = (ExpandRequest) getIntentData();
        if (request == null || request.mraid == null) {
            activity.finish();
            return;
        }
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        adWebView = request.mraid.getWebView();

        if (request.webView != null) {
            shownWebView = request.webView;
            if (shownWebView.getParent() instanceof ViewGroup) {
                originalParent = (ViewGroup) shownWebView.getParent();
                originalIndex = originalParent.indexOfChild(shownWebView);
                originalParams = shownWebView.getLayoutParams();
                originalParent.removeView(shownWebView);
            }
        } else {
            shownWebView = new VerveWebView(activity);
            shownWebView.getSettings().setJavaScriptEnabled(true);
            request.mraid.injectBridge(shownWebView);
            if (request.bridge != null) {
                request.bridge.registerJsInterface(shownWebView);
            }
            shownWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    AdClickedListener listener = request.urlOpenListener != null ? request.urlOpenListener.getListener() : null;
                    return listener != null && listener.onAdClicked(null, Uri.parse(url));
                }
            });
            request.mraid.setWebView(shownWebView);
            shownWebView.loadPage(request.url);
        }
        root.addView(shownWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button close = new Button(activity);
        close.setText("\u2715");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });
        int size = AdUtils.dpToPx(activity, 50);
        root.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
        closeButton = close;
        closeButton.setVisibility(request.mraid.isCustomClose() ? View.INVISIBLE : View.VISIBLE);
        activity.setContentView(root);

        viewCallback = new MraidController.ViewCallback() {
            @Override
            public void onClose() {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }

            @Override
            public void onCustomCloseChanged(boolean customClose) {
                closeButton.setVisibility(customClose ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public Context getViewContext() {
                return getActivity();
            }
        };
        request.mraid.setViewCallback(viewCallback);
        orientationController = new OrientationController(activity, request.mraid);
        orientationController.onComplete();
    }

    private void closeAd() {
        request.mraid.closeAd();
    }

    @Override
    public CompletionCallback getOrientationHandler() {
        return orientationController != null ? orientationController : super.getOrientationHandler();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && request != null) {
            closeAd();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        if (request != null && shownWebView != null) {
            if (request.mraid.getState() == MraidController.ViewState.EXPANDED) {
                request.mraid.closeAd();
            }
            request.mraid.setViewCallback(null);
            if (shownWebView.getParent() instanceof ViewGroup) {
                ((ViewGroup) shownWebView.getParent()).removeView(shownWebView);
            }
            if (request.webView == null) {
                request.mraid.setWebView(adWebView);
                shownWebView.destroy();
            } else if (originalParent != null) {
                originalParent.addView(shownWebView, Math.min(originalIndex, originalParent.getChildCount()), originalParams);
            }
            shownWebView = null;
        }
        super.onDestroy();
    }
}
