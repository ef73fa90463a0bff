package si.garratia.inuit.android.ui.webvideo;

/**
 * A web view controller that pauses the web view as usual, but finishes
 * the video instead when the controller is finishing or paused due to
 * configuration changes while not hidden.
 */
public class CompletingVideoController extends CallbackVideoController {

    /**
     * Makes finishVideo run at most once across pause and release.
     */
    private boolean released = false;

    public CompletingVideoController(VideoWebView webView) {
        super(webView);
    }

    @Override
    public void pause(boolean hidden, boolean finishing, int config) {
        // Finishes instead of pausing when finishing, or when visible with config > 0. For
        // example, a rotation while shown finishes the video.
        if (!finishing && (hidden || config <= 0)) {
            super.pause(hidden, finishing, config);
        } else {
            finishVideo();
            released = true;
        }
    }

    private void finishVideo() {
        dispatch(new WebViewDestroyer());

        new Html5VideoStopper().accept(webView);

        // Cleans the application context's AudioManager.
        WebVideoUtils.enableInlineVideo(webView.getContext().getApplicationContext());
    }

    @Override
    public void release() {
        if (!released) {
            finishVideo();
            released = true;
        }
    }
}
