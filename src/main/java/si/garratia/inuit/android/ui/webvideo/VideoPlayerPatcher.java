package si.garratia.inuit.android.ui.webvideo;

import android.media.MediaPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Timer;

/**
 * Hooks into the internal HTML5VideoView class through reflection.
 * <p>
 * It's used as a singleton that binds to the MediaPlayer object of the current video
 * and keeps track of the static {@code HTML5VideoView.mTimer} object so it can be cancelled.
 * <p>
 * Call {@link VideoPlayerPatcher#getInstance} to get the singleton instance and
 * {@link VideoPlayerPatcher#hookPlayer()} to bind to the MediaPlayer object.
 */
public class VideoPlayerPatcher implements MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Created lazily by getInstance and never cleared.
     */
    private static VideoPlayerPatcher instance;

    /**
     * Internal, private constructor.
     * To get an instance, use {@link #getInstance()}
     */
    private VideoPlayerPatcher() {
        // If the class or field lookup fails, viewClass or timerField stay null. Later calls then
        // fail inside their own catch blocks.
        loadReflection();
    }

    /** weak reference to the HTML5VideoView */
    private WeakReference<Object> viewRef = new WeakReference<Object>(null);

    /** the captured video timer */
    private WeakReference<Timer> timerRef = new WeakReference<Timer>(null);

    /**
     * Read with a null receiver, as a static field of HTML5VideoView.
     */
    private Field timerField;

    private Class<?> viewClass;

    private void loadReflection() {
        try {
            viewClass = Class.forName("android.webkit.HTML5VideoView");
            timerField = viewClass.getDeclaredField("mTimer");
            timerField.setAccessible(true);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Gets a video player patcher instance.
     */
    public static VideoPlayerPatcher getInstance() {
        if (instance == null) {
            instance = new VideoPlayerPatcher();
        }
        return instance;
    }

    /**
     * Hook to the MediaPlayer of the current video view.
     */
    public void hookPlayer() {
        try {
            // Binds only when the VideoPlayer currently holds a video view; otherwise there is
            // nothing to hook.
            if (findVideoView()) {
                MediaPlayer player = findMediaPlayer();
                if (player != null) {
                    // Replaces the player's own listeners. onPrepared forwards to the view so its
                    // preparation still runs.
                    player.setOnPreparedListener(this);
                    player.setOnSeekCompleteListener(this);
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Object view = viewRef.get();
        if (view != null) {
            try {
                // Calls the view's own onPrepared by reflection, since this patcher took its place
                // as listener. Failures are dropped.
                viewClass.getDeclaredMethod("onPrepared", MediaPlayer.class).invoke(view, mp);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Cancels the captured video timer, if any.
     */
    public void cancelTimer() {
        // Weak references mean the patcher never keeps the view or the timer alive.
        Timer timer = timerRef.get();
        if (timer != null) {
            timer.cancel();
            timer.purge();
            // Cleared after cancelling so a second call does nothing.
            timerRef = new WeakReference<Timer>(null);
        }
    }

    private void captureTimer() {
        try {
            // Recaptured after every completed seek, so cancelTimer acts on the most recent timer.
            Timer timer = (Timer) timerField.get(null);
            if (timer != null) {
                timerRef = new WeakReference<Timer>(timer);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    private boolean findVideoView() throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
        // get the reference of a playing video view inside the VideoPlayer
        Field viewField = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer").getDeclaredField("mHTML5VideoView");
        viewField.setAccessible(true);
        Object view = viewField.get(null);
        if (view != null) {
            viewRef = new WeakReference<Object>(view);
            return true;
        }
        return false;
    }

    private MediaPlayer findMediaPlayer() throws ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        Field playerField = viewClass.getDeclaredField("mPlayer");
        playerField.setAccessible(true);
        // A null receiver reads a static field. Any value that is not a MediaPlayer yields null.
        Object maybePlayer = playerField.get(null);
        return (maybePlayer != null && maybePlayer instanceof MediaPlayer) ? (MediaPlayer) maybePlayer : null;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        captureTimer();
    }
}
