package si.garratia.inuit.android.ui.webvideo;

/**
 * Controls the events that take part in video web view / player lifecycle.
 */
public interface VideoController {

    /**
     * Called when the web view or fullscreen video should be resumed.
     */
    void resume();

    /**
     * Called when the web view or fullscreen video should pause.
     */
    void pause(final boolean hidden, final boolean finishing, final int configChanges);

    /**
     * Called when the web view / fullscreen video has been destroyed or is finishing.
     */
    void release();
}
