/*
 * Chrome client for VideoWebView that turns HTML5 fullscreen requests into delegate calls plus a
 * fullscreen flag. It also forwards JavaScript console errors to a report URL, routes popup
 * windows back into the opener, and cancels JS dialogs when there is no Activity. Fullscreen enter
 * and exit go to the CustomViewDelegate built in the constructor, then to every registered
 * VisibilityListener. Report settings are read once from shared preferences at construction. After
 * release(), the web view and reporter are gone and console errors are no longer sent.
 */
package com.garrotor.advert.internal.video;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.BridgeWebViewClient;
import com.garrotor.advert.internal.PingTask;
import com.garrotor.advert.internal.VerveWebView;

import java.util.ArrayList;
import java.util.List;

public class VideoWebChromeClient extends WebChromeClient {
    /**
     * Holds the progress bar most recently built by getVideoLoadingProgressView.
     */
    protected View loadingView;
    protected MediaPlayer.OnCompletionListener completionListener;

    private final CustomViewDelegate customViewHandler;

    /** Reference to the {@link VideoWebView}; this can be cleared (set to null) if the client is
     * detached from the web view and is not meant to be reused in another web view. */
    private VideoWebView webView;
    private String reportUrl;
    private boolean jsExceptionEnabled;
    /**
     * True between onShowCustomView and onHideCustomView; VideoWebView reads it to decide on
     * pausing and on the window service.
     */
    private boolean fullscreen = false;

    /**
     * Kept in registration order with no duplicates.
     */
    private final List<VisibilityListener> listeners = new ArrayList<>();
    private ErrorReporter errorReporter;

    public VideoWebChromeClient(final VideoWebView webView) {
        this.webView = webView;
        // The delegate receives this client; CustomViewHandler, for one, calls back into
        // getWebView and onHideCustomView.
        customViewHandler = VideoHelper.createCustomViewDelegate(this);
        // Read only once, so later preference changes are not seen by this client.
        jsExceptionEnabled = readJsExceptionEnabled(webView);
        reportUrl = readReportUrl(webView);
    }

    /**
     * Each popup request gets a fresh WebView that never shows content itself, because its client
     * forwards the first URL to the opener; returning true after sending resultMsg tells WebView
     * that the window was created.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // we create a generic WebView on the application context
        // URL loading in it is handled by PopupWebViewClient
        final WebView popupWebView = new WebView(view.getContext().getApplicationContext());
        // The opener view, not the popup, is passed to PopupWebViewClient.
        popupWebView.setWebViewClient(new PopupWebViewClient(view));
        WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
        transport.setWebView(popupWebView);
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * Returns true for every message, so none reach the default console log. Only ERROR messages
     * are reported, and only when JSException was on at construction; messages containing "mraid
     * is not defined" in any letter case are skipped.
     */
    @Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
        if (jsExceptionEnabled) {
            if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                String errorMessage = cm.message();
                if(!errorMessage.toLowerCase().contains("mraid is not defined")) {
                    String report;
                    // Example: "Uncaught TypeError: x" matches. The regex keeps the word ending in
                    // Error or error, here e=TypeError; when there are several such words, the
                    // greedy leading .* keeps the last. o takes the text after the first character
                    // with code 58, or the whole message when there is none, since indexOf gives
                    // -1 and +1 makes 0.
                    if (cm.message().matches(".*[eE]rror.*")) {
                        report = "e=" + errorMessage.replaceAll(".*(\\b[a-zA-Z]*[eE]rror).*", "$1").trim()
                                + "&o=" + errorMessage.substring(errorMessage.indexOf(58)+1).trim();
                    } else {
                        report = "e=" + cm.message().trim() + "&o=";
                    }
                    report += " Line Number " + cm.lineNumber() + " of "+ cm.sourceId();
                    // Created on the first reported error and reused, so its throttle covers all
                    // later messages.
                    if (errorReporter == null) {
                        errorReporter = new ErrorReporter(reportUrl);
                    }

                    // Nothing is sent after release(), because webView is null then, or while no
                    // network is available.
                    if (webView != null && AdUtils.isNetworkAvailable(webView.getContext())) {
                        errorReporter.sendReport(report);
                    }
                }
            }
            String logMessage = cm.message() + "  --> level: "  + cm.messageLevel().name() +
					" -- From line " + cm.lineNumber() + " of " + cm.sourceId();
			switch(cm.messageLevel()) {
				case ERROR:
					break;
				case DEBUG:
					break;
				case LOG:
					break;
				case TIP:
					break;
				case WARNING:
					break;
			}
        }
		return true;
	}

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
    	super.onProgressChanged(view, newProgress);
    }

	/**
	 * JS dialogs need an Activity window. Without one, the dialog is cancelled and callers return
	 * true, so WebView treats it as handled.
	 */
	private boolean cancelIfNotActivity(final Context context, final JsResult result) {
		if(!(context instanceof Activity)) {
			result.cancel();
			return true;
		}
		return false;
	}

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    	if(cancelIfNotActivity(view.getContext(), result))
			return true;
    	return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		if(cancelIfNotActivity(view.getContext(), result))
			return true;
    	return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		if(cancelIfNotActivity(view.getContext(), result))
			return true;
    	return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    protected VideoWebView getWebView() {
        return webView;
    }
    
    /**
     * Builds a new indeterminate bar on each call, using the web view's context.
     */
    @Override
    public View getVideoLoadingProgressView() {
    	ProgressBar bar;
    	bar = new ProgressBar(webView.getContext());
        bar.setIndeterminate(true);
        bar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.loadingView = bar;
        return bar;
    }

    @Override
    public void onShowCustomView(final View view, final int requestedOrientation, final CustomViewCallback callback) {
        // we ignore requested orientation
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(final View view, final CustomViewCallback callback) {
        // The fullscreen flag is set even when the delegate refuses the view, for example when the
        // view is not a FrameLayout or a session is already open.
        super.onShowCustomView(view, callback);
        customViewHandler.showCustomView(view, callback);
        setFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        // CustomViewHandler.hideCustomView calls back here, so either path ends with the view
        // removed and the flag false.
        customViewHandler.removeCustomView();
        setFullscreen(false);
    }

    /**
     * Listeners are notified on every call, even when the value does not change.
     */
    private void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        notifyListeners();
    }

    /**
     * Called from VideoWebView.destroy(); afterwards getWebView and getVideoWebView return null
     * and the reporter's pending task is forgotten.
     */
    public void release() {
        this.webView = null;
        this.completionListener = null;
        if (errorReporter != null) {
            errorReporter.reset();
            errorReporter = null;
        }
    }

    public VideoWebView getVideoWebView() {
        return this.webView;
    }

    public void addListener(final VisibilityListener listener) {
        // Duplicates are detected with equals and ignored.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(final VisibilityListener listener) {
        if (listeners.remove(listener)) {
            // nothing to do when the listener was not registered
        }
    }

    private void notifyListeners() {
        if (listeners.size() == 0) {
            // no need to proceed further
            return;
        }

        for (VisibilityListener listener: listeners) {
            if (fullscreen) {
                // Each listener gets the callback that matches the current flag value.
                listener.onEnterFullscreen();
            } else {
                listener.onExitFullscreen();
            }
        }
    }

    /**
     * This and the next two methods pass straight to the delegate; CustomViewHandler's attach also
     * sets the web view's fullscreen activity context.
     */
    protected boolean attachCustomViewTo(ExternalActivity activity) {
        return customViewHandler.attachCustomViewTo(activity);
    }

    protected void hideCustomView() {
        customViewHandler.hideCustomView();
    }

    protected void pauseVideo() {
        customViewHandler.pauseVideo();
    }

    /**
     * Reads the Configuration.Report preferences; false when there is no view or no stored value.
     */
    private boolean readJsExceptionEnabled(View view){
        if (view != null) {
            Context context = view.getContext();
            SharedPreferences preferences = context.getSharedPreferences("Configuration.Report", 0);
            return preferences.getBoolean("JSException", false);
        }
        return false;
    }

    @Nullable
    private  String readReportUrl(View view){
        if (view != null) {
            Context context = view.getContext();
            SharedPreferences preferences = context.getSharedPreferences("Configuration.Report", 0);
            return preferences.getString("JSReportUrl", null);
        }
        return null;
    }

    /**
     * Despite its name, the field holds the opener web view, while the WebView this client is set
     * on is the popup. Both overloads take over every navigation and return true, so the popup
     * never loads anything itself.
     */
    private static class PopupWebViewClient extends WebViewClient {
        private WebView popupWebView;

        public PopupWebViewClient(final WebView popupWebView) {
            this.popupWebView = popupWebView;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            handleUrl(view, url);
            return true;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 21 and later, a null request or null URL yields a null url.
            final String url = request != null && request.getUrl() != null ? request.getUrl().toString() : null;
            handleUrl(view, url);
            return true;
        }

        /**
         * The opener's BridgeWebViewClient may claim the URL through shouldBlockLoad; otherwise
         * the opener loads it. Either way, the opener reference is dropped and the popup
         * destroyed, so each popup carries one navigation.
         */
        private void handleUrl(WebView view, String url) {
            boolean processed = false;
            if (popupWebView instanceof VerveWebView) {
                WebViewClient poupWebViewClient = ((VerveWebView) popupWebView).getVerveWebViewClient();
                if (poupWebViewClient instanceof BridgeWebViewClient) {
                    processed = ((BridgeWebViewClient) poupWebViewClient).shouldBlockLoad(popupWebView, url);
                }
            }

            if (!processed) {
                popupWebView.loadUrl(url);
            }
            popupWebView = null;
            view.destroy();
        }
    }

    /**
     * Keeps at most one report in flight and sends no more than one every 5 seconds; extra reports
     * are dropped, not queued.
     */
    private static class ErrorReporter{

        private String url;
        private PingTask task;
        private PingTask.PingListener callback;
        private long lastSendTime;

        ErrorReporter(final String url) {
            this.url = url;
            callback = new ReportCompletionListener();
        }

        private void sendReport(@NonNull final String message) {
            // lastSendTime starts at 0, so the first report passes. After a send at t=10000 ms, a
            // report at 14000 is dropped (4000 ≤ 5000), while one at 15001 passes if the earlier
            // task has finished.
            if (!canReport() || task != null) {
                return;
            }
            // Stamped before launch, so a failed launch still blocks reports for the next 5
            // seconds.
            lastSendTime = System.currentTimeMillis();
            task = new PingTask(url, message, callback);
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Throwable ignore){
                task = null;
            }

        }

        // We will send only one error report per 5 seconds
        private boolean canReport() {
            return (System.currentTimeMillis() - lastSendTime) > 5000;
        }

        private class ReportCompletionListener implements PingTask.PingListener {
            @Override
            public void onDone() {
                // Clears the in-flight marker so the next report may go out.
                task = null;
            }
        }

        /**
         * Forgets the running task so this reporter no longer waits on it.
         */
        void reset() {
            this.task = null;
            this.callback = null;
        }
    }
}
