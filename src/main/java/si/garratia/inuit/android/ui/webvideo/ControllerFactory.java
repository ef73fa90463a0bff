package si.garratia.inuit.android.ui.webvideo;

import android.content.Context;
import android.os.Build;

/**
 * A factory looking to build controller objects based on platform needs.
 */
public class ControllerFactory {

    /**
     * Creates a controller for a video web view.
     */
    static VideoController createWebViewController(Context context, VideoWebView view) {
        // API 19 and up dispatch callbacks. API 11 to 18 finish the video on certain pauses. Older
        // platforms only destroy the web view on release.
        return (Build.VERSION.SDK_INT >= 19) ? new CallbackVideoController(view) :
               (Build.VERSION.SDK_INT >= 11) ? new CompletingVideoController(view) :
                   new BasicVideoController(view);
    }

    /**
     * Creates a controller for a fullscreen video activity.
     */
    static VideoController createFullscreenController(Context context, FullscreenChromeClient client) {
        // Below API 19, release also removes fullscreen audio focus listeners.
        return (Build.VERSION.SDK_INT < 19) ? new LegacyVideoController(context, client) :
                   new DirectVideoController(client);
    }

    /// WebChromeClient

    /**
     * Creates the fullscreen video handler of a chrome client.
     */
    static VideoChromeStrategy createChromeClientHandler(FullscreenChromeClient client) {
        // Tested top down, for example API 17 gives Api16To18VideoHandler, API 14 gives
        // Api11VideoHandler, and API 10 gives the legacy client.
        return (Build.VERSION.SDK_INT >= 19) ? new VideoChromeClientApi19(client) :
                   (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 18) ? new Api16To18VideoHandler(client) :
                       (Build.VERSION.SDK_INT >= 11) ? new Api11VideoHandler(client) :
                           new VideoChromeClientLegacy(client);
    }

    /// video application (Activity) related hooks

    /**
     * Creates a context that delegates most of the functions.
     */
    static ActivityContextWrapper createContextWrapper(Context base) {
        // From API 16 the wrapper also hooks the video player on WAKE_LOCK permission checks.
        return (Build.VERSION.SDK_INT < 16) ? new ActivityContextWrapper(base) : new WakeLockContextWrapper(base);
    }
}
