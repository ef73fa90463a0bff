package si.garratia.inuit.android.ui.webvideo;

/**
 * Video fullscreen listener.
 * <p>
 * Executed when entering or exiting a video fullscreen context
 */
public interface FullscreenListener {

    /**
     * Called on every fullscreen flag change, even when the value repeats.
     */
    void onFullscreenEntered();
    void onFullscreenExited();
}
