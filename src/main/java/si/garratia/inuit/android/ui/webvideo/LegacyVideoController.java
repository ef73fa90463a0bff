package si.garratia.inuit.android.ui.webvideo;

import android.content.Context;

/**
 * A DirectVideoController that on release also removes the fullscreen
 * HTML5 video audio focus listeners from the AudioManager of the
 * related contexts.
 */
public class LegacyVideoController extends DirectVideoController {

    private Context appContext;
    private FullscreenChromeClient videoClient;

    public LegacyVideoController(Context context, FullscreenChromeClient client) {
        super(client);
        this.appContext = context;
        this.videoClient = client;
    }

    @Override
    public void release() {
        super.release();
        // Listeners are removed from three contexts: the activity, the web view's context and the
        // application context. Each may have its own AudioManager map.
        WebVideoUtils.enableFullscreenVideo(appContext);
        VideoWebView webView = videoClient.getWebView();
        // The web view is null once the chrome client was destroyed.
        if (webView != null) {
            WebVideoUtils.enableFullscreenVideo(webView.getContext());
        }
        WebVideoUtils.enableFullscreenVideo(appContext.getApplicationContext());
    }
}
