/*
 * Cancels any video timer captured by the VideoPlayerPatcher singleton before handling the new
 * custom view, then defers to the API 11 behaviour.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.view.View;
import android.webkit.WebChromeClient;

public class Api16To18VideoHandler extends Api11VideoHandler {

    public Api16To18VideoHandler(FullscreenChromeClient client) {
        super(client);
    }

    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        VideoPlayerPatcher player = VideoPlayerPatcher.getInstance();
        player.cancelTimer();
        super.showCustomView(view, callback);
    }

}
