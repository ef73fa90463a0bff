package si.garratia.inuit.android.ui.webvideo;

/**
 * A basic WebView controller that ignores resume and pause
 * and destroys the web view on release.
 */
public class BasicVideoController implements VideoController {

    private VideoWebView webView;

    public BasicVideoController(VideoWebView webView) {
        this.webView = webView;
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause(boolean hidden, boolean finishing, int config) {
    }

    @Override
    public void release() {
        // Destroys first, then the memory cleaner runs on the destroyed view.
        new WebViewDestroyer().accept(webView);
        new MemoryCleaner().accept(webView);
    }
}
