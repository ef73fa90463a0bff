package si.garratia.inuit.android.ui.webvideo;

import android.content.Context;

/**
 * Makes sure that the MediaPlayer is hooked when the WAKE_LOCK permission is checked.
 *
 * @see Context#checkCallingOrSelfPermission(String)
 */
public class WakeLockContextWrapper extends ActivityContextWrapper {

    public WakeLockContextWrapper(Context base) {
        super(base);
    }

    @Override
    public int checkCallingOrSelfPermission(String permission) {
        // Each WAKE_LOCK check first binds the patcher to the current video player. The normal
        // check result is still returned.
        if (permission.equals("android.permission.WAKE_LOCK")) {
            VideoPlayerPatcher player = VideoPlayerPatcher.getInstance();
            player.hookPlayer();
        }
        return super.checkCallingOrSelfPermission(permission);
    }
}
