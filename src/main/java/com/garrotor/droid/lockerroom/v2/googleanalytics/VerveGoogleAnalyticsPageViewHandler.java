/*
 * Sets up a Google Analytics tracker from the tracking id string resource and, unless debug
 * logging is on, installs an exception reporter as the default uncaught-exception handler.
 * ensureConfiguration runs configure only while no valid id is stored, and configure adds the
 * tracker to the inherited mGaTrackers map under that id. reset clears the id, so the next
 * ensureConfiguration configures again. configureExceptionReporting keeps the earlier wrapped
 * handler, so configuring again does not stack reporters on each other.
 */
package com.garrotor.droid.lockerroom.v2.googleanalytics;

import android.support.annotation.Keep;

import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Page view handler that tracks through Google Analytics (GA) using the tracking id from the app resources.
 */
@Keep
public class VerveGoogleAnalyticsPageViewHandler extends GoogleAnalyticsPageViewHandler {

    /**
     * Reports the full printed stack trace as the exception description sent to Google Analytics;
     * a null throwable gives an empty description.
     */
    private class StackTraceExceptionParser implements ExceptionParser {

        @Override
        public String getDescription(String threadName, Throwable throwable) {
            return formatStackTrace(throwable);
        }

        private String formatStackTrace(Throwable throwable) {
            String stackTrace;
            if (throwable == null) {
                stackTrace = "";
            }
            else {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                stackTrace = sw.toString();
            }
            return stackTrace;
        }
    }

    private String trackingId;

    private ExceptionReporter installedReporter;

    /**
     * This is the default handler that was in place before this class installed its first
     * reporter. It is reused on later configuration so that the new reporter wraps it, not the
     * previous reporter.
     */
    private Thread.UncaughtExceptionHandler wrappedHandler;

    @Override
    protected boolean ensureConfiguration() {
        boolean retVal = true;
        // Configures only when no valid id is stored yet, so calls after a successful configure
        // return true without touching Google Analytics.
        if (!isValid(trackingId)) {
            retVal = configure();
        }
        return retVal;
    }

    @Override
    protected boolean configure() {
        boolean retVal = false;

        trackingId = app.getString(R.string.vga_id);
        if (!isValid(trackingId)) {
            eventLogger.logErrorConfig("VerveGoogleAnalyticsPageViewHandler-configure", "trackingId is empty");
        }
        else {
            mGaInstance = GoogleAnalytics.getInstance(app.getApplicationContext());
            if (Logger.isDebugEnabled()) {
                mGaInstance.getLogger().setLogLevel(com.google.android.gms.analytics.Logger.LogLevel.VERBOSE);
            }

            Tracker tracker = mGaInstance.newTracker(trackingId);
            // The SDK's own exception reporting is turned off here; crashes are reported instead
            // through the reporter built in configureExceptionReporting.
            tracker.enableExceptionReporting(false);

            try {
                // Keeps the second and third dot-separated parts of the app version, so "4.12.3"
                // becomes "12.3". A version with fewer than three parts throws, and the exception
                // is caught, so the tracker's app version is not set.
                String[] versionSplit = api.getApiInfo().getApplicationVersion().split("\\.");
                tracker.setAppVersion(String.format("%s.%s", versionSplit[1], versionSplit[2]));
            } catch (Exception e) {}

            tracker.setSampleRate(1.0);
            if (!Logger.isDebugEnabled()) {
                configureExceptionReporting(tracker);
            }

            mGaTrackers.put(trackingId, tracker);
            // Queued hits are sent every 30 seconds.
            mGaInstance.setLocalDispatchPeriod(30);

            retVal = true;
        }
        return retVal;
    }

    private void configureExceptionReporting(Tracker tracker) {
        // The reporter is built around the current default handler (or, if that is the reporter
        // installed here earlier, the handler it wrapped) and then replaces it, so crashes still
        // reach the previous handler after being reported.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (installedReporter == null || current != installedReporter) {
            wrappedHandler = current;
        }
        ExceptionReporter reporter = new ExceptionReporter(tracker, wrappedHandler, app.getApplicationContext());
        reporter.setExceptionParser(new StackTraceExceptionParser());
        Thread.setDefaultUncaughtExceptionHandler(reporter);
        installedReporter = reporter;
    }

    @Override
    public void reset() {
        super.reset();
        trackingId = null;
    }

}
