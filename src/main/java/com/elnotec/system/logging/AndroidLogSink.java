/*
 * Forwards each log level to the Android system log under the single tag given at construction; it
 * does no filtering of its own, so level gating is left to callers such as Logger2.
 */
package com.elnotec.system.logging;

import android.util.Log;

/**
 * Log sink that writes to the Android system log
 */
public final class AndroidLogSink implements LogSink {
    final private String tag;

    public AndroidLogSink(String tag) {
        this.tag = tag;
    }

    @Override
    public final void verbose(String message) {
        Log.v(tag, message);
    }

    @Override
    public final void debug(String message) {
        Log.d(tag, message);
    }

    @Override
    public final void info(String message) {
        Log.i(tag, message);
    }

    @Override
    public final void warn(String message) {
        Log.w(tag, message);
    }

    @Override
    public final void error(String message, Exception exception) {
        // Logger2.error(String) reaches this with a null exception.
        Log.e(tag, message, exception);
    }
}
