/*
 * Drives a fullscreen video through its chrome client. resume resumes the web view only if the
 * client still holds one, and pause forwards to the client's fullscreen handler. release removes
 * the fullscreen view and then clears the completion listener.
 */
package si.garratia.inuit.android.ui.webvideo;

public class DirectVideoController implements VideoController {

    private FullscreenChromeClient chromeClient;

    public DirectVideoController(FullscreenChromeClient client) {
        this.chromeClient = client;
    }

    @Override
    public void resume() {
        VideoWebView webView = chromeClient.getWebView();
        if (webView != null) {
            new WebViewResumer().accept(webView);
        }
    }

    @Override
    public void pause(boolean hidden, boolean finishing, int config) {
        chromeClient.pauseFullscreenVideoView();
    }

    @Override
    public void release() {
        chromeClient.removeFullscreenVideoView();
        chromeClient.setOnCompletionListener(null);
    }
}
