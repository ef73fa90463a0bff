/*
 * Writes application events as single text lines to a log file managed by LogManager. Each public
 * log method fixes a level and a category, then passes the sender and message to one of three
 * private helpers. Each helper builds the line through formatEntry, which adds a millisecond
 * timestamp. In QA builds the helper also echoes the line through Logger, and in every build it
 * appends the line via LogManager. The file, its lock and flushing belong to LogManager; this
 * class only forwards those calls.
 */
package com.garrotor.droid.lockerroom.common;

import android.content.Context;

import com.garrotor.droid.lockerroom.v2.VerveApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Logs application events into a log file.
 */
public class EventLogger {

    /**
     * The level becomes the second semicolon-separated field of each entry.
     */
    public final static String LEVEL_DEBUG     = "Debug";
    public final static String LEVEL_WARNING   = "Warning";
    public final static String LEVEL_ERROR     = "Error";

    /**
     * The category becomes the third field; each public log method is tied to exactly one of
     * these.
     */
    public final static String CAT_CONTENT           = "Content";
    public final static String CAT_PUSH              = "Push";
    public final static String CAT_WEATHER           = "Weather";
    public final static String CAT_PAYWALL           = "Paywall";
    public final static String CAT_CONFIGURATION     = "Configuration";
    public final static String CAT_ANALYTICS         = "Analytics";
    public final static String CAT_ADS               = "Ads";
    public final static String CAT_OTHER             = "Other";

	private final LogManager logManager;
    /**
     * This is evaluated once, when the class is loaded, so VerveApplication.getInstance() must
     * already return the application by then. Only packages starting with the QA prefix echo
     * entries to Logger.
     */
    private final static boolean isQaBuild = (VerveApplication.getInstance().
            getPackageName().startsWith("com.garrotor.droid.qa"));

    /**
     * All log calls share this one formatter, so timestamp() locks on it before use.
     */
    private SimpleDateFormat dateFormat;

    public EventLogger(Context context) {
        this.logManager = new LogManager(context);
        // Locale.US keeps digits and separators the same whatever the device locale is, so entries
        // stay in one fixed layout.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	}

    /**
     * The entry is always appended to the file; the Logger echo is extra and happens only in QA
     * builds.
     */
    private void debugLog(String category, String method, String msg) {
        String eventString = formatEntry(LEVEL_DEBUG, category, method, msg);
        if(isQaBuild) Logger.logDebug(eventString);
        logManager.appendLog(eventString);
    }

    /**
     * Every public method passes its sender as the method field of the entry; the level and
     * category come from which method is called.
     */
    public void logDebugContent(final String sender, final String msg) {
        debugLog(CAT_CONTENT, sender, msg);
    }

    public void logDebugPush(final String sender, final String msg) {
        debugLog(CAT_PUSH, sender, msg);
    }

    public void logDebugWeather(final String sender, final String msg) {
        debugLog(CAT_WEATHER, sender, msg);
    }

    public void logDebugPaywall(final String sender, final String msg) {
        debugLog(CAT_PAYWALL, sender, msg);
    }

    public void logDebugConfig(final String sender, final String msg) {
        debugLog(CAT_CONFIGURATION, sender, msg);
    }

    public void logDebugAnalytics(final String sender, final String msg) {
        debugLog(CAT_ANALYTICS, sender, msg);
    }

    public void logDebugAds(final String sender, final String msg) {
        debugLog(CAT_ADS, sender, msg);
    }

    public void logDebugOther(final String sender, final String msg) {
        debugLog(CAT_OTHER, sender, msg);
    }

    /**
     * Same path as debugLog, except that the level is Warning and the QA echo goes through
     * Logger.logWarning.
     */
    private void warningLog(String category, String method, String msg) {
        String eventString = formatEntry(LEVEL_WARNING, category, method, msg);
        if(isQaBuild) Logger.logWarning(eventString);
        logManager.appendLog(eventString);
    }

    public void logWarningContent(final String sender, final String msg) {
        warningLog(CAT_CONTENT, sender, msg);
    }

    public void logWarningPush(final String sender, final String msg) {
        warningLog(CAT_PUSH, sender, msg);
    }

    public void logWarningWeather(final String sender, final String msg) {
        warningLog(CAT_WEATHER, sender, msg);
    }

    public void logWarningPaywall(final String sender, final String msg) {
        warningLog(CAT_PAYWALL, sender, msg);
    }

    public void logWarningConfig(final String sender, final String msg) {
        warningLog(CAT_CONFIGURATION, sender, msg);
    }

    public void logWarningAnalytics(final String sender, final String msg) {
        warningLog(CAT_ANALYTICS, sender, msg);
    }

    public void logWarningAds(final String sender, final String msg) {
        warningLog(CAT_ADS, sender, msg);
    }

    public void logWarningOther(final String sender, final String msg) {
        warningLog(CAT_OTHER, sender, msg);
    }

    /**
     * Same path again, with the Error level and Logger.logError for the QA echo.
     */
    private void errorLog(String category, String method, String msg) {
        String eventString = formatEntry(LEVEL_ERROR, category, method, msg);
        if(isQaBuild) Logger.logError(eventString);
        logManager.appendLog(eventString);
    }

    public void logErrorContent(final String sender, final String msg) {
        errorLog(CAT_CONTENT, sender, msg);
    }

    public void logErrorPush(final String sender, final String msg) {
        errorLog(CAT_PUSH, sender, msg);
    }

    public void logErrorWeather(final String sender, final String msg) {
        errorLog(CAT_WEATHER, sender, msg);
    }

    public void logErrorPaywall(final String sender, final String msg) {
        errorLog(CAT_PAYWALL, sender, msg);
    }

    public void logErrorConfig(final String sender, final String msg) {
        errorLog(CAT_CONFIGURATION, sender, msg);
    }

    public void logErrorAnalytics(final String sender, final String msg) {
        errorLog(CAT_ANALYTICS, sender, msg);
    }

    public void logErrorAds(final String sender, final String msg) {
        errorLog(CAT_ADS, sender, msg);
    }

    public void logErrorOther(final String sender, final String msg) {
        errorLog(CAT_OTHER, sender, msg);
    }

    /**
     * Returns the current time in string format
     * @return
     *      the current time
     */
    private String timestamp() {
        // SimpleDateFormat keeps mutable state while formatting, so concurrent callers must not
        // use the shared instance at the same time.
        synchronized (dateFormat) {
            return dateFormat.format(new Date());
        }
    }

    /**
     * Formats a log entry.
     * @param level
     *      the level at which to log
     * @param category
     *      the log category
     * @param method
     *      sender method info
     * @param msg
     *      the message to log
     * @return
     *      a formatted string
     */
    private String formatEntry(String level, String category, String method, String msg) {
        // Fields are joined with semicolons in a fixed order; for example, logWarningAds("Loader",
        // "timeout") produces "<timestamp>;Warning;Ads;Loader;timeout".
        return String.format("%s;%s;%s;%s;%s", timestamp(),
                              level, category, method, msg);
    }

	/**
	 * This returns the lock owned by LogManager; no method in this class takes it itself.
	 */
	public ReadWriteLock getFileLock() {
		return logManager.getFileLock();
	}

	public File getLogFile() {
		return logManager.getLogFile();
	}

    /**
     * Delegates to LogManager.flush; the log methods above never call it.
     */
    public void forceWrite() {
        logManager.flush();
    }

}
