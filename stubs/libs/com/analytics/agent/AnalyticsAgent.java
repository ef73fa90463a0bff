// Stand-in for Flurry's FlurryAgent (under the package name the app uses): a session keyed by API key; events go to the device log.
package com.analytics.agent;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class AnalyticsAgent {

    private static final String TAG = "FlurryAgent";

    private static String apiKey;
    private static boolean logEnabled;
    private static int logLevel = Log.WARN;
    private static boolean captureUncaughtExceptions;
    private static Thread.UncaughtExceptionHandler previousHandler;
    private static int pageViews;

    private AnalyticsAgent() {
    }

    public static class Builder {
        private boolean logEnabled;
        private int logLevel = Log.WARN;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public void build(Context context, String apiKey) {
            if (context == null || apiKey == null || apiKey.trim().length() == 0) {
                throw new IllegalArgumentException("API key not specified");
            }
            synchronized (AnalyticsAgent.class) {
                AnalyticsAgent.apiKey = apiKey.trim();
                AnalyticsAgent.logEnabled = logEnabled;
                AnalyticsAgent.logLevel = logLevel;
            }
        }
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /**
     * Installs (or removes) a handler that logs a crash as an event before handing it on.
     */
    public static synchronized void setCaptureUncaughtExceptions(boolean capture) {
        if (capture == captureUncaughtExceptions) {
            return;
        }
        captureUncaughtExceptions = capture;
        if (capture) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    log(Log.ERROR, "Uncaught exception: " + throwable);
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, throwable);
                    }
                }
            });
        } else {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
            previousHandler = null;
        }
    }

    /**
     * Events before build() are dropped, as there is no session to carry them.
     */
    public static synchronized void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        if (apiKey == null) {
            log(Log.WARN, "Event not logged, no session: " + eventId);
            return;
        }
        log(Log.INFO, "Event [" + apiKey + "] " + eventId + (timed ? " (timed) " : " ")
                + (parameters == null ? "{}" : new TreeMap<>(parameters)));
    }

    public static synchronized void onPageView() {
        pageViews++;
        log(Log.DEBUG, "Page views: " + pageViews);
    }

    private static void log(int priority, String message) {
        if (logEnabled && priority >= logLevel) {
            Log.println(priority, TAG, message);
        }
    }
}
