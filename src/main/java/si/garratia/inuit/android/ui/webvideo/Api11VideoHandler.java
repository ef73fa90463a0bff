/*
 * Handles fullscreen video on the older platform levels. It takes the FrameLayout custom view that
 * WebView offers, keeps it with its callback, and launches FullscreenVideoActivity, which later
 * pulls the view in through addFullscreenVideoView. The stored view and callback are the shared
 * state: showCustomView fills them, addFullscreenVideoView reads them, and hideCustomView detaches
 * the view and clears both so the same handler can serve the next video. Removal goes back through
 * the chrome client's onHideCustomView, which calls hideCustomView here and then clears the
 * fullscreen flag.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import si.garratia.inuit.android.log.Logger2;

/**
 * A procedure for displaying a video in fullscreen for Android API level 11-18.
 */
public class Api11VideoHandler implements VideoChromeStrategy {

    /**
     * Non-null while a fullscreen video is pending or shown; set by showCustomView and cleared by
     * hideCustomView.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FullscreenChromeClient chromeClient;

    public Api11VideoHandler(FullscreenChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        Logger2.debug("VideoWebChromeClient - API 11-18 - onShowCustomView");
        // Views other than FrameLayout are ignored, which keeps the FrameLayout casts in
        // hideCustomView and pauseFullscreenVideoView valid.
        if (view instanceof FrameLayout) {
            // A video wants to be shown
            if (customViewCallback != null) {
                // A second request while one callback is still held is refused at once by telling
                // its own callback the view is hidden; the first view stays in place.
                callback.onCustomViewHidden();
            } else {
                // Keep a reference to it's custom view callback
                customView = view;
                customViewCallback = callback;
                // Show this in fullscreen mode
                VideoWebView videoWebView = chromeClient.getVideoWebView();
                // createIntent also stores the chrome client in a static field, which is how the
                // new activity finds it in onCreate.
                Intent intent = FullscreenVideoActivity.createIntent(videoWebView.getContext(), chromeClient);
                videoWebView.getActivityContext().startActivity(intent);
            }
        }
    }

    @Override
    public void hideCustomView() {
        Logger2.debug("VideoWebChromeClient - API 11-18 - onHideCustomView");
        if (customView != null) {
            // detach the view and drop the listeners of its focused child
            View focusedChild = ((FrameLayout) customView).getFocusedChild();
            // removeAllViews clears every child of the parent, not only the custom view, so that
            // the view has no parent again.
            ViewParent parent = customView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeAllViews();
            }
            if (focusedChild != null) {
                // The focused child's listeners are replaced with an empty set only after the view
                // has been detached.
                WebVideoUtils.resetListenerInfo(focusedChild);
            }
        }

        // Notify the callback to hide custom views
        if (customViewCallback != null) {
            // Chromium callbacks are not notified
            if (!customViewCallback.getClass().getName().contains(".chromium.")) {
                customViewCallback.onCustomViewHidden();
            }
        }

        // Since custom views gets only hidden this instance keeps being used but *reset*
        customView = null;
        // Clearing both fields lets the next showCustomView accept a new video instead of refusing
        // it.
        customViewCallback = null;
    }

    @Override
    public boolean addFullscreenVideoView(FullscreenVideoActivity activity) {
        Logger2.debug("VideoWebChromeClient - API 11-18 - addFullscreenVideoView");
        boolean success = false;

        // Only an unattached view can be placed; when nothing was shown or the view still has a
        // parent, false is returned and the activity finishes itself.
        if (customView != null && customView.getParent() == null) {
            chromeClient.getVideoWebView().setFullscreenActivityContext(activity);
            activity.setVideoView(customView);
            success = true;
        }
        return success;
    }

    @Override
    public void removeFullscreenVideoView() {
        Logger2.debug("VideoWebChromeClient - API 11-18 - removeFullscreenVideoView");
        // Goes through the chrome client instead of calling hideCustomView directly, so the
        // fullscreen flag is also cleared and listeners are notified.
        chromeClient.onHideCustomView();
    }

    @Override
    public void pauseFullscreenVideoView() {
        Logger2.debug("VideoWebChromeClient - API 11-18 - pauseFullscreenVideoView");
        if (customView != null) {
            View focusedChild = ((FrameLayout) customView).getFocusedChild();

            try {
                // Reaches the object that encloses the focused surface view through its synthetic
                // this$0 field and calls pause() found on that object's superclass; any reflection
                // failure, including a null or foreign focused child, is only logged.
                Class<?> surfaceClass = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");
                Field outerField = surfaceClass.getDeclaredField("this$0");
                outerField.setAccessible(true);
                Method pause = outerField.getType().getSuperclass().getMethod("pause");
                pause.invoke(outerField.get(focusedChild));
            } catch (Exception ex) {
                Logger2.warning("Failed to pause fullscreen video. Not instance of HTML5VideoView!?", ex);
            }
        }
    }

    /**
     * Does nothing on these levels.
     */
    @Override
    public void showFullscreenMediaControls() {
    }
}
