/*
 * Fetches a stylesheet as text from a URL on a background thread, either once or repeatedly, and
 * reports each outcome to a callback. A one-shot refresh first stops any polling. Polling posts a
 * runnable to a handler, and the runnable starts a fetch task. When that task finishes it posts
 * the same runnable again after the interval, so the interval counts from the end of one fetch.
 * The task, runnable, handler and flags are shared fields, and cancelAutoRefresh tears them down
 * together.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.diagnostics;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.garrotor.droid.lockerroom.common.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CSSAutoRefreshHandler {

    private AutoRefreshTask refreshTask;
    private Handler handler;

    private long refreshIntervalMs;
    private String url;
    private CssStreamCallback callback;
    private RepeatRunnable repeatRunnable;
    private boolean autoRefreshEnabled;

    public void refresh(String url, CssStreamCallback callback) {
        this.url = url;
        this.callback = callback;
        launchRefreshTask();
    }

    /**
     * Ignored while polling is already on; the interval is given in seconds, so 30 becomes 30000
     * ms, with the multiplication done in int before widening to long.
     */
    public void startAutoRefresh(String url, int refreshIntervalSec, CssStreamCallback callback) {

        if(autoRefreshEnabled)
            return;

        this.url = url;
        this.refreshIntervalMs = refreshIntervalSec * 1000;
        this.callback = callback;

        startRepeatingRefresh();
    }

    private void launchRefreshTask() {
        cancelAutoRefresh();
        refreshTask = new AutoRefreshTask();
        refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private void startRepeatingRefresh() {
        cancelAutoRefresh();
        autoRefreshEnabled = true;
        repeatRunnable = new RepeatRunnable();
        // The handler binds to the looper of the calling thread, so polling must be started from a
        // thread that has one.
        handler = new Handler();
        handler.post(repeatRunnable);
    }

    public void cancelAutoRefresh() {

        // The runnable is switched off as well as removed from the queue, so it starts no fetch if
        // it ever runs again.
        if(repeatRunnable != null) {
            repeatRunnable.cancel();
        }

        if(handler != null && repeatRunnable != null)
            handler.removeCallbacks(repeatRunnable);

        handler = null;
        repeatRunnable = null;

        // Only a running task is cancelled, with interruption of its thread; a finished task stays
        // referenced but reports not running.
        if(refreshTask != null && refreshTask.isRunning()) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        autoRefreshEnabled = false;
    }

    private class RepeatRunnable implements Runnable {

        private boolean active = true;

        @Override
        public void run() {

            if(active) {

                // A tick is skipped while an earlier fetch is still running, so two fetches never
                // run at once.
                if(refreshTask == null || !refreshTask.isRunning()) {
                    refreshTask = new AutoRefreshTask();
                    refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                }
            }
        }

        public void cancel() {
            this.active = false;
        }
    }

    /**
     * This task is used for both onetime and repeated refresh. Each instance is single-use
     */
    private class AutoRefreshTask extends AsyncTask<String, Void, String> {

        private boolean running = true;

        public AutoRefreshTask() {
        }

        @Override
        protected String doInBackground(String... params) {

            String url = params[0];
            if(TextUtils.isEmpty(url)) {
                Logger.logWarning("CSSAutoRefreshHandler - url is empty");
                return null;
            }

            if(!URLUtil.isValidUrl(url)) {
                Logger.logWarning("CSSAutoRefreshHandler - url not valid: " + url);
                return null;
            }

            StringBuilder response = new StringBuilder();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                // Lines are appended without separators, so the returned text has its line breaks
                // removed; cancellation is checked between lines and yields null.
                while ((line = reader.readLine()) != null) {

                    if(isCancelled())
                        return null;

                    response.append(line);
                }
            }
            catch(Exception e) {
                Logger.logWarning("CSSAutoRefreshHandler: " + e.getMessage());
                return null;
            }
            finally {
                if(connection != null )
                    connection.disconnect();
            }

            return response.toString();
        }

        @Override
        protected void onPostExecute(String css) {
            super.onPostExecute(css);

            if(callback != null) {

                boolean success = true;
                // An empty or null result is reported as an error unless the task was cancelled,
                // and an error still lets the next poll be scheduled.
                if(TextUtils.isEmpty(css)) {

                    if(isCancelled()) {
                        callback.onCancel();
                        success = false; // a cancelled refresh is not rescheduled
                    }
                    else {
                        callback.onError();
                    }
                }
                else {
                    callback.onSuccess(css);
                }

                // Rescheduling sits inside the callback check, so polling with a null callback
                // fetches only once.
                if (success && autoRefreshEnabled && handler != null) {
                    handler.postDelayed(repeatRunnable, refreshIntervalMs);
                }
            }

            running = false;
        }

        @Override
        protected void onCancelled(String css) {
            if(callback != null)
                callback.onCancel();
            running = false;
        }

        public boolean isRunning() {
            return running;
        }
    }

    public boolean isRefreshInProgress() {
        return refreshTask != null && refreshTask.isRunning();
    }

    public boolean isAutoRefreshInProgress() {
        return autoRefreshEnabled;
    }

    public interface CssStreamCallback {
        void onSuccess(String css);
        void onError();
        void onCancel();
    }
}
