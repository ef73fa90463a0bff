package com.garrotor.advert;

import android.support.annotation.IntRange;
import android.util.Log;

/**
 * Verve internal logging wrapper
 */
public class VerveLog {

    private static final String LOG_TAG = "VerveAdSdk";

    /**
     * Only errors are logged until setLogLevel is called.
     */
    private static int currentLevel = Log.ERROR;

    /**
     * Always false, so setLogLevel never keeps DEBUG or VERBOSE.
     */
    public static boolean isDebugEnabled() {
        return false;
    }

    /**
     * Sets current logging level. Levels below Log.INFO are raised to Log.INFO
     * unless debugging is enabled.
     * See android.util.Log for complete list of logging levels
     *
     * @param level logging level as defined in android.util.Log
     */

    static void setLogLevel(@IntRange(from = Log.VERBOSE, to = Log.ERROR) final int level) {

        // For example, setLogLevel(Log.VERBOSE) stores Log.INFO, so logVerbose output is then
        // dropped.
        if (!isDebugEnabled() && level <= Log.DEBUG) {
            currentLevel = Log.INFO;
        } else {
            currentLevel = level;
        }
    }

    private static void logAtLevel(final int loglevel, final String msg) {

        final String logTag = LOG_TAG;

        if (isLevelEnabled(loglevel)) {
            switch (loglevel) {
                case Log.ERROR:
                    Log.e(logTag, msg);
                    break;
                case Log.WARN:
                    Log.w(logTag, msg);
                    break;
                case Log.DEBUG:
                    Log.d(logTag, msg);
                    break;
                case Log.VERBOSE:
                    Log.v(logTag, msg);
                    break;
                case Log.INFO:
                    Log.i(logTag, msg);
                    break;
                // A level without its own case is written as an error.
                default:
                    Log.e(logTag, msg);
            }
        }
    }

    private static boolean isLevelEnabled(final int level) {

        // Android levels rise from VERBOSE (2) to ERROR (6), so this passes the current level and
        // everything above it.
        return level >= currentLevel;
    }

    static void logVerbose(final String msg) {

        logAtLevel(Log.VERBOSE, msg);
    }

    /**
     * General informational message logging method
     *
     * @param msg message to log
     */
    public static void logInfo(final String msg) {

        logAtLevel(Log.INFO, msg);
    }

    /**
     * Logs messages to LogCat at warning level
     *
     * @param msg message to log
     */
    public static void logWarning(final String msg) {

        logAtLevel(Log.WARN, msg);
    }

    /**
     * Logs error messages to LogCat at error level
     *
     * @param msg message to log
     */
    public static void logError(final String msg) {

        logAtLevel(Log.ERROR, msg);
    }

    static int getLogLevel() {

        return currentLevel;
    }

}
