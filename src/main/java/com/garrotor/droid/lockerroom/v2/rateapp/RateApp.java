/*
 * Decides when to prompt the user to rate the app and shows that prompt. Its counters, dates and
 * flags live in SettingsManager, plus one in-memory flag for a dialog that is on screen.
 * incrementSessionCounter runs once per session: it records the install date on the first run and
 * counts sessions. shouldShowRateDialog combines the stored state into one yes/no answer.
 * showRateDialogFragment puts up RateAppDialogFragment, whose buttons call back into
 * setRateAppShown, setLater and the listener. Once setRateAppShown(true) is stored, the session
 * count stops growing and shouldShowRateDialog returns false.
 */
package com.garrotor.droid.lockerroom.v2.rateapp;

import android.text.format.DateUtils;

import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.lang.ref.WeakReference;

public class RateApp {

    private static final String TAG = RateApp.class.getSimpleName();

    private static final long ONE_DAY_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * Process-wide and not persisted; it blocks shouldShowRateDialog while the dialog is up, until
     * the listener's onClose clears it.
     */
    private static boolean rateAppShowing = false;

    /**
     * Callbacks from RateAppDialogFragment: onNoClicked after the negative button, onClose after
     * any button or a cancel.
     */
    public interface RateAppListener {
        void onNoClicked();

        void onClose();
    }

    public static void incrementSessionCounter() {
        SettingsManager settingsManager = SettingsManager.getInstance();

        // An install date of 0 counts as first launch, so the date is stored once and later calls
        // leave it alone.
        if ( isFirstLaunch() ) {
            settingsManager.setRateAppInstallDate( System.currentTimeMillis() );
        }

        // Sessions are counted only until the prompt has been answered for good; the per-session
        // flag is cleared so the prompt may show again in this new session.
        if ( !settingsManager.wasRateAppShown() ) {
            settingsManager.incrementRateAppSessions();
            settingsManager.setRateAppShownThisSession( false );
        } else {
            VerveApplication.getInstance().getEventLogger().logDebugOther( "RateApp-incrementSessionCounter", "RateApp - Rate app was already shown - not incrementing session counter!" );
        }
    }

    public static boolean isRateAppShowing() {
        return rateAppShowing;
    }

    /**
     * Clears the per-session flag while a dialog is up; shouldShowRateDialog still returns false
     * as long as rateAppShowing stays true.
     */
    public static void onAppHierarchyUpdate() {
        if ( rateAppShowing ) {
            SettingsManager.getInstance().setRateAppShownThisSession( false );
        }
    }

    public static void setRateAppShown( boolean wasShown ) {
        SettingsManager.getInstance().setRateAppShown( wasShown );
    }

    public static void showRateDialogFragment( VerveFragmentActivity activity ) {
        // Weak so the listener, which can outlive the screen, does not keep the activity alive;
        // onNoClicked skips the email intent if the activity has been collected.
        final WeakReference<VerveFragmentActivity> activityRef = new WeakReference<>( activity );

        if ( activity != null && !activity.isFinishing() ) {
            RateAppDialogFragment dialog = new RateAppDialogFragment();
            dialog.setRateAppListener(new RateAppListener() {
                @Override
                public void onNoClicked() {
                    if ( activityRef.get() != null ) {
                        VerveUtils.supportEmailIntent( activityRef.get() );
                    }
                }

                @Override
                public void onClose() {
                    rateAppShowing = false;
                }
            });
            // This is set before show() and cleared only by onClose, which the fragment calls from
            // onClick and onCancel.
            rateAppShowing = true;
            dialog.show(activity.getSupportFragmentManager(), "RateApp");
            // Recorded after show(), so a later shouldShowRateDialog check in the same session
            // returns false even once the dialog is gone.
            SettingsManager.getInstance().setRateAppShownThisSession( true );
        }
    }

    /**
     * Handle user tapping "remind me later" button
     * Marks the dialog as shown this session and resets the session counter
     * Remind in specified amount of days
     */
    public static void setLater() {
        SettingsManager settingsManager = SettingsManager.getInstance();

        settingsManager.setRateAppShownThisSession( true );
        // Resetting the session count means isOverLaunchTimes must be met again from zero, on top
        // of the new remind date.
        settingsManager.resetRateAppShownSessions();
        // For example, with getRateAppDays() returning 3, the remind date becomes now plus 3 ×
        // 86,400,000 = 259,200,000 ms.
        settingsManager.setRateAppRemindLaterDate( System.currentTimeMillis() + VerveUtils.getRateAppDays() * ONE_DAY_MILLIS );
    }

    /**
     * All six checks must pass. For example, with 5 required sessions and 3 days, the dialog needs
     * at least 5 counted sessions, an install more than 3 days ago, a passed remind date, neither
     * shown flag set and no dialog on screen. The && chain stops at the first false, so the
     * logging checks after it don't run.
     */
    public static boolean shouldShowRateDialog() {

        return !SettingsManager.getInstance().wasRateAppShown()
                && !SettingsManager.getInstance().wasRateAppShownThisSession()
                && isOverLaunchTimes()
                && isOverInstallDate()
                && isOverRemindDate()
                && !rateAppShowing;
    }

    private static boolean isOverLaunchTimes() {
        boolean overLaunchTimes = SettingsManager.getInstance().getRateAppSessions() >= VerveUtils.getRateAppSessions();
        VerveApplication.getInstance().getEventLogger().logDebugOther( "RateApp-isOverLaunchTimes", "RateApp - Launch times condition met: " + overLaunchTimes );
        return overLaunchTimes;
    }

    private static boolean isOverInstallDate() {
        // Now must be strictly later than the install date plus getRateAppDays() days; the same
        // day count also sets the remind delay in setLater.
        boolean overDaysPassed = System.currentTimeMillis() > ( SettingsManager.getInstance().getRateAppInstallDate() + VerveUtils.getRateAppDays() * ONE_DAY_MILLIS );
        VerveApplication.getInstance().getEventLogger().logDebugOther( "RateApp-isOverInstallDate", "RateApp - Days passed condition met: " + overDaysPassed );
        return overDaysPassed;
    }

    private static boolean isOverRemindDate() {
        boolean overRemindDate = System.currentTimeMillis() > SettingsManager.getInstance().getRateAppRemindLaterDate();
        VerveApplication.getInstance().getEventLogger().logDebugOther( "RateApp-isOverRemindDate", "RateApp - Days passed condition met: " + overRemindDate );
        return overRemindDate;
    }

    private static boolean isFirstLaunch() {
        boolean isFirstLaunch = SettingsManager.getInstance().getRateAppInstallDate() == 0;
        VerveApplication.getInstance().getEventLogger().logDebugOther( "RateApp-isFirstLaunch", "Rate App - is first launch: " + isFirstLaunch );

        return isFirstLaunch;
    }
}
