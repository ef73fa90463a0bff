/*
 * Static logging front end over two Android log sinks: "ELNOTEC" for ordinary messages and
 * "LONGLOGS" for longLog. verbose, debug and longLog emit only when debugEnabled is true and
 * disabled is false; info, warn and error are dropped only when disabled is true. Both flags are
 * public static fields read on every call, so changing them takes effect immediately.
 */
package com.elnotec.system.logging;

/**
 * Logs ELNOTEC messages to the system log
 */

final public class Logger2 {

    // Sinks for regular and long log output
    final private static LogSink logger = new AndroidLogSink("ELNOTEC");
    final private static LogSink longLogger = new AndroidLogSink("LONGLOGS");

    /**
     * Off by default, so verbose and debug output, such as the scan messages from IBeacon, is
     * silent until this is set.
     */
    public static boolean debugEnabled = false;
    public static boolean disabled = false;


    public static void verbose(String message) {
        if (!debugEnabled) return;
        if (disabled) return;
        logger.verbose(message);
    }

    public static void debug(String message) {
        if (!debugEnabled) return;
        if (disabled) return;
        logger.debug(message);
    }

    public static void info(String message) {
        if (disabled) return;
        logger.info(message);
    }

    public static void warn(String message) {
        if (disabled) return;
        logger.warn(message);
    }

    public static void error(String message) {
        error(message, null);
    }

    public static void error(String message, Exception exception) {
        if (disabled) return;
        logger.error(message, exception);
    }

    public static void longLog(String message) {
        if (!debugEnabled) return;
        if (disabled) return;
        // Long output goes out at info level, but under its own tag.
        longLogger.info(message);
    }

}
