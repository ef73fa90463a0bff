package si.garratia.inuit.android.ui.webvideo;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Moves a page's custom video view into FullscreenVideoActivity and controls it there. Each
 * implementation keeps at most one custom view at a time.
 */
public interface VideoChromeStrategy {
    public void showCustomView(View view, WebChromeClient.CustomViewCallback customViewListener);

    public void hideCustomView();

    /**
     * Adds previously created VideoView to the fullscreen activity view.
     * 
     * @param fullscreenVideoActivity
     *            fullscreen activity
     * @return true if video view was added to the activity, false otherwise
     */
    public boolean addFullscreenVideoView(FullscreenVideoActivity fullscreenVideoActivity);

    /**
     * Removing VideoView from fullscreen activity. Needs to be done if fullscreen activity is
     * forcefully closed.
     */
    public void removeFullscreenVideoView();

    /**
     * Pause fullscreen video.
     */
    public void pauseFullscreenVideoView();

    /**
     * Show fullscreen controls.
     */
    public void showFullscreenMediaControls();
}
