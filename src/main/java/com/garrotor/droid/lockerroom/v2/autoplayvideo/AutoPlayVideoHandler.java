/*
 * Decides when to show the autoplay-video dialog and whether videos may autoplay. It keeps a
 * static flag that is true while a dialog shown through showAutoPlayVideoDialog is open. The flag
 * is set before the fragment is shown and cleared by the wrapped listener when the dialog reports
 * its close. shouldShowAutoPlayVideoDialog refuses while the flag is set, which keeps a second
 * dialog from being requested on top of the first.
 */
package com.garrotor.droid.lockerroom.v2.autoplayvideo;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

public class AutoPlayVideoHandler {

    private static final String fragmentTag = "AutoVideoPlay";

    /**
     * Static, so it is shared by every caller in the process.
     */
    private static boolean dialogShowing = false;

    public static void showAutoPlayVideoDialog(FragmentActivity activity, AutoPlayVideoDialogListener listener) {

        // For a finishing activity nothing is shown, the flag stays as it was and the listener is
        // never called.
        if (!activity.isFinishing()) {
            AutoPlayDialogFragment fragment = new AutoPlayDialogFragment();

            fragment.setAutoPlayVideoDialogListener(new AutoPlayVideoDialogListener() {
                @Override
                public void onClose(boolean canAutoPlay) {

                    dialogShowing = false;

                    if (listener != null) {
                        listener.onClose(canAutoPlay);
                    }
                }
            });

            dialogShowing = true;
            fragment.show(activity.getSupportFragmentManager(), fragmentTag);

            // remember that the dialog has been shown
            SettingsManager.getInstance().setAutoPlayDialogShown(true);
        }

    }

    /**
     * The first clause reduces to forced or user-enabled. With forcing off and the setting on, the
     * result then depends on the stored shown flag, the Wi-Fi check and no dialog being open.
     */
    public static boolean shouldShowAutoPlayVideoDialog(Context ctx) {
        SettingsManager settingsManager = SettingsManager.getInstance();

        return (VerveUtils.isForcedAutoPlayVideosEnabled() || (!VerveUtils.isForcedAutoPlayVideosEnabled() && SettingsManager.getInstance().isAutoPlayVideos()))
                && !settingsManager.wasAutoPlayVideosShown()
                && VerveUtils.isWifiForAutoPlayVideo(ctx)
                && !dialogShowing;
    }

    public static boolean isAutoPlayVideoDialogShowing() {
        return dialogShowing;
    }

    // autoplay is allowed -> on a suitable network and the user has enabled it
    public static boolean shouldAutoPlayVideo(Context context) {
        return VerveUtils.isWifiForAutoPlayVideo(context) && SettingsManager.getInstance().isAutoPlayVideos();
    }

    /**
     * When forcing is on and the shown flag is unset, the stored setting is switched on, so it
     * reads as enabled before the dialog has been shown.
     */
    public static void handleSettingsView() {
        if (!SettingsManager.getInstance().wasAutoPlayVideosShown() &&
                VerveUtils.isForcedAutoPlayVideosEnabled()) {
            SettingsManager.getInstance().setAutoPlayVideos(true);
        }
    }

    public static void handleSettingsChange() {
        if (!SettingsManager.getInstance().wasAutoPlayVideosShown() &&
                VerveUtils.isForcedAutoPlayVideosEnabled()) {
            SettingsManager.getInstance().setAutoPlayDialogShown(true);
        }
    }


    public interface AutoPlayVideoDialogListener {
        void onClose(boolean canAutoPlay);
    }

}
