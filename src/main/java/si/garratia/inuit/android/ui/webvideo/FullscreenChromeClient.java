/*
 * Extends WebChromeClient so that HTML5 video fullscreen requests are handed to a
 * platform-specific strategy chosen by ControllerFactory. It also tracks a fullscreen flag and
 * notifies registered FullscreenListeners on each change. onShowCustomView and onHideCustomView
 * call the strategy first and then set the flag, so listeners react after the strategy has acted.
 * The fullscreen activity calls back through the protected add, remove, pause and show methods,
 * which all delegate to that same strategy. JavaScript dialogs are cancelled instead of shown when
 * the web view's context is not an Activity.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import si.garratia.inuit.android.log.Logger2;

/**
 * Hooks into the WebChromeClient to provide a fullscreen video mode when
 * the HTML5 video requests a custom view.
 */
public class FullscreenChromeClient extends WebChromeClient {

    /**
     * Completion listener set by the fullscreen activity and cleared by release or destroy; this
     * class only stores it.
     */
    protected MediaPlayer.OnCompletionListener listener;
    /**
     * Latest progress view handed to WebView; destroyVideoLoadingProgressView expects it to be
     * non-null.
     */
    protected View progressView;
    private boolean fullscreen = false;
    /**
     * Kept in registration order; registerFullscreenListener refuses duplicates, so each listener
     * is called once per change.
     */
    private List<FullscreenListener> listeners = new ArrayList<FullscreenListener>();

    /** Used to return the parent video web view */
    private VideoWebView webView;
    private VideoChromeStrategy handler;

    public FullscreenChromeClient(VideoWebView webView) {
        this.webView = webView;
        // Chosen once from the platform level: 19 and up, 16 to 18, 11 to 15, or below 11 each get
        // their own strategy.
        this.handler = ControllerFactory.createChromeClientHandler(this);
    }

    /**
     * If the WebView context is not an Activity, the JsResult is cancelled
     * instead of showing a dialog.
     */
    private boolean rejectNonActivityDialog(Context context, JsResult result) {
        // Returns true after cancelling, which short-circuits the callers' ||, so the default
        // handler never runs and WebView treats the dialog as handled.
        boolean reject = !(context instanceof Activity);
        if (reject) {
            Logger2.warning("Cannot create a dialog, the WebView context is not an Activity");
            result.cancel();
        }
        return reject;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return rejectNonActivityDialog(view.getContext(), result) || super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return rejectNonActivityDialog(view.getContext(), result) || super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return rejectNonActivityDialog(view.getContext(), result) || super.onJsPrompt(view, url, message, defaultValue, result);
    }

    /**
     * Sets a new video completion listener.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.listener = listener;
    }

    public MediaPlayer.OnCompletionListener getOnCompletionListener() {
        return listener;
    }

    /// Base functions

    /**
     * Checks whether this chrome client is in fullscreen video mode.
     */
    public boolean isInFullscreenVideoMode() {
        return fullscreen;
    }

    protected VideoWebView getVideoWebView() {
        return webView;
    }

    /// video loading handling

    @Override
    public View getVideoLoadingProgressView() {
        // A new indeterminate spinner is built for every call; only the latest one is remembered
        // for removal.
        final ProgressBar view = new ProgressBar(webView.getContext());
        view.setIndeterminate(true);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.progressView = view;
        return view;
    }

    public void destroyVideoLoadingProgressView() {
        // Must follow getVideoLoadingProgressView; it hides and detaches the remembered spinner,
        // then forgets it, so a second call without a new spinner fails on the null field.
        progressView.setVisibility(View.GONE);
        ViewParent parent = progressView.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ViewGroup frame = (ViewGroup) parent;
            frame.removeView(progressView);
        }
        progressView = null;
    }

    /// video fullscreen handling -- use the handler to hook into the WebChromeClient

    /**
     * An override to the deprecated onShowCustomView method.
     */
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored, and the request is handled exactly like the
        // two-argument variant.
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        handler.showCustomView(view, callback);
        // Set after the strategy has acted, so listeners entering fullscreen see the handler's
        // state already updated.
        setFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        // The direct WebView callback, the strategy's removeFullscreenVideoView and the fullscreen
        // activity's release all end here.
        handler.hideCustomView();
        setFullscreen(false);
    }

    private void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        // Listeners are notified on every call, even if the flag did not change, so two hide calls
        // give each listener two onFullscreenExited calls.
        notifyListeners();
    }

    public void destroy() {
        // After this, getWebView returns null, which DirectVideoController and the fullscreen
        // activity check before using the web view.
        webView = null;
        listener = null;
    }

    public VideoWebView getWebView() {
        return webView;
    }

    /// fullscreen video activity handling

    public void registerFullscreenListener(FullscreenListener listener) {
        // contains uses equals, so an equal listener already in the list is not added again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            Logger2.debug("Video fullscreen listener registered");
        }
    }

    public void unregisterFullscreenListener(FullscreenListener listener) {
        if (listeners.remove(listener)) {
            Logger2.debug("Video fullscreen listener unregistered");
        }
    }

    private void notifyListeners() {
        Logger2.debug("Video fullscreen - notifying " + listeners.size() + " listeners.");
        if (listeners.size() != 0) {
            for (FullscreenListener listener : listeners) {
                if (fullscreen) {
                    listener.onFullscreenEntered();
                } else {
                    listener.onFullscreenExited();
                }
            }
        }
    }

    /// methods related to the video fullscreen activity, delegated to the handler

    protected boolean addFullscreenVideoView(FullscreenVideoActivity activity) {
        // Called from the fullscreen activity's onCreate; a false result makes the activity drop
        // the client and finish.
        return handler.addFullscreenVideoView(activity);
    }

    protected void removeFullscreenVideoView() {
        handler.removeFullscreenVideoView();
    }

    protected void pauseFullscreenVideoView() {
        handler.pauseFullscreenVideoView();
    }

    protected void showFullscreenMediaControls() {
        handler.showFullscreenMediaControls();
    }
}
