package si.garratia.inuit.android.ui.webvideo;

/**
 * A simple web view controller that dispatches the
 * resume(), pause() and release() calls to web view consumers.
 *
 * @see VideoWebView
 */
public class CallbackVideoController implements VideoController {

    /** Web view instance */
    protected VideoWebView webView;

    public CallbackVideoController(VideoWebView webView) {
        this.webView = webView;
    }

    @Override
    public void resume() {
        dispatch(new WebViewResumer());
    }

    @Override
    public void pause(boolean hidden, boolean finishing, int config) {
        dispatch(new WebViewPauser());
    }

    @Override
    public void release() {
        // Pauses before destroying so the web view is not destroyed while running. The pause is
        // skipped if the view is already paused.
        if (!webView.isPaused()) {
            webView.pause();
        }
        dispatch(new WebViewDestroyer());
    }

    /**
     * Single dispatch point so every consumer, including those from subclasses, acts on the same
     * web view.
     */
    protected void dispatch(WebViewConsumer action) {
        action.accept(webView);
    }
}
