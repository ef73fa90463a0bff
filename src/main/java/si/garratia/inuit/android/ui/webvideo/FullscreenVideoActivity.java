/*
 * Shows a fullscreen HTML5 video in its own activity. The chrome client is handed over through a
 * static field set by createIntent rather than through the Intent. onCreate asks that client to
 * place the video view here, builds a platform controller and registers for completion and
 * fullscreen changes. Lifecycle callbacks are forwarded to the controller, and release drops the
 * controller and the client links. That happens when the activity finishes, or when its container
 * is hidden after a pause; completion and the client leaving fullscreen both lead there by
 * finishing the activity.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Fullscreen video activity shown when the user selects the video fullscreen
 * button within the {@link VideoWebView}.
 */
public class FullscreenVideoActivity extends Activity implements MediaPlayer.OnCompletionListener, FullscreenListener {

    /**
     * Static and therefore shared by every instance; release and a failed setup clear it, so an
     * activity started without createIntent finishes at once.
     */
    private static FullscreenChromeClient videoClient;
    private VideoController videoController;

    /** Used to check if the user navigated away from the activity */
    private boolean paused = false;

    public static Intent createIntent(Context context, FullscreenChromeClient client) {
        videoClient = client;
        return new Intent(context, FullscreenVideoActivity.class);
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 11) {
            // Requested only from API level 11, where this window flag exists.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (videoClient == null) {
            finish();
        } else if (!videoClient.addFullscreenVideoView(this)) {
            // The client is dropped when it cannot supply a view, so a later activity does not
            // reuse it.
            videoClient = null;
            finish();
        } else {
            videoController = ControllerFactory.createFullscreenController(this, videoClient);

            videoClient.setOnCompletionListener(this);
            videoClient.registerFullscreenListener(this);
        }
        // These window flags are applied even when the activity has already called finish above.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public Object getSystemService(String name) {
        // The window service comes from this activity itself; any other service is taken from the
        // web view's original context while the client and its web view still exist.
        if (name.equals(Context.WINDOW_SERVICE)) {
            return super.getSystemService(name);
        } else {
            if (videoClient != null) {
                VideoWebView webView = videoClient.getWebView();
                if (webView != null) {
                    return webView.getOriginalContext().getSystemService(name);
                }
            }
            return super.getSystemService(name);
        }
    }

    @Override
    protected void onResume() {
        // Cleared first, so that visibility changes while resuming do not trigger the container's
        // release.
        paused = false;
        super.onResume();
        if (videoController != null) {
            videoController.resume();
        }
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
        if (videoController != null) {
            // hidden is always false here; DirectVideoController ignores all three arguments and
            // pauses through the chrome client.
            videoController.pause(false, isFinishing(), getChangingConfigurations());
        }
        // Teardown happens here rather than in onDestroy whenever the activity is finishing.
        if (isFinishing()) {
            release();
        }
    }

    /**
     * Both fields are nulled after use, so a second call does nothing.
     */
    private void release() {
        if (videoController != null) {
            videoController.release();
            videoController = null;
        }

        if (videoClient != null) {

            // Leaves fullscreen only if the client is still in it; that call notifies this
            // activity too, because it is unregistered only afterwards.
            if (videoClient.isInFullscreenVideoMode()) {
                videoClient.onHideCustomView();
            }

            videoClient.unregisterFullscreenListener(this);
            videoClient = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Finishing leads to onPause, which then releases because isFinishing is true.
        finish();
    }

    /**
     * Sets the video view for display.
     */
    public void setVideoView(View fullscreenVideoView) {
        // Places the video in a black container filling the screen, whose visibility changes drive
        // release after a pause.
        FullscreenContainer container = new FullscreenContainer(this);
        container.setBackgroundResource(android.R.color.black);
        container.addView(fullscreenVideoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(container);
    }

    @Override
    public void onFullscreenEntered() {
    }

    @Override
    public void onFullscreenExited() {
        // The check avoids calling finish again when the exit comes from this activity's own
        // release.
        if (!isFinishing()) {
            finish();
        }
    }

    private class FullscreenContainer extends FrameLayout {

        public FullscreenContainer(Context context) {
            super(context);
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // Hiding while the activity is still resumed is ignored; only after onPause does it
            // release and finish.
            if (visibility != View.VISIBLE && paused) {
                release();
                if (!isFinishing()) {
                    finish();
                }
            }
        }
    }
}
