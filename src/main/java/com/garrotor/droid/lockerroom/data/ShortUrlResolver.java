/*
 * Resolves a shortened URL to the address it redirects to, on a background thread pool, and hands
 * the result to a listener. unshort checks an in-memory cache first. On a miss it starts an
 * UnshortTask, whose doInBackground makes one HTTP request without following redirects. Its
 * onPostExecute then runs on the main thread, caches a successful result and calls the listener. A
 * URL that does not answer with a 301 or 302 resolves to itself.
 */
package com.garrotor.droid.lockerroom.data;

import android.os.AsyncTask;

import com.garrotor.droid.lockerroom.common.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShortUrlResolver {

    private static ShortUrlResolver instance;

    public static ShortUrlResolver getInstance() {
        if(instance == null)
            instance = new ShortUrlResolver();

        return instance;
    }

    /**
     * Maps each short URL to its resolved address. Only successful resolutions are stored, so a
     * failed URL is requested again on the next call.
     */
    private LruCache<String, String> urlCache = new LruCache<String, String>(20L);

    /**
     * A cache hit calls onResolved synchronously, before unshort returns; a miss calls the
     * listener later. With a null listener the URL is still resolved and cached.
     */
    public void unshort(String short_url, ShortUrlListener listener) {
        String inCache = getCached(short_url);
        if(inCache != null) {
            Logger.logDebug("short url [" + short_url + "] resolved from cache: " + inCache);
            if(listener != null) {
                listener.onResolved(inCache);
            }
            return;
        }

        UnshortTask unshort = new UnshortTask(short_url, listener);
        // THREAD_POOL_EXECUTOR lets several lookups run in parallel instead of queuing behind
        // other AsyncTasks on the default serial executor.
        unshort.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String getCached(String shortUrl) {
        return urlCache.get(shortUrl);
    }

    private class UnshortTask extends AsyncTask<Void, Void, String> {

        private String shortUrl;
        private ShortUrlListener listener;
        /**
         * Set on the background thread and read in onPostExecute; AsyncTask runs those two steps
         * in that order.
         */
        private Exception exception;

        public UnshortTask(String short_url, ShortUrlListener listener) {
            this.shortUrl = short_url;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                return resolveLocation(this.shortUrl);
            } catch(IOException e) {
                exception = e;
            }

            return null;
        }

        private String resolveLocation(String url) throws IOException {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Redirects are not followed, so the first hop's Location can be read; a chain of
                // short links is resolved only one step.
                con.setInstanceFollowRedirects(false);
                con.connect();
                // For status 400 and above, HttpURLConnection throws here, and that IOException
                // becomes a failure reported through onFailed.
                con.getInputStream().close();

                if (con.getResponseCode() == 301 || con.getResponseCode() == 302) {
                    // Null when the header is absent, which onPostExecute reports as
                    // onFailed(null).
                    return con.getHeaderField("Location");
                } else {
                    return url;
                }
            } finally {
                con.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(exception != null) {
                Logger.logWarning("unable to resolve short url [" + shortUrl + "]", exception);
                if(listener != null) {
                    listener.onFailed(exception);
                }
            } else if(result == null || result.length() == 0) {
                Logger.logWarning("unable to resolve short url [" + shortUrl + "]");
                if(listener != null) {
                    listener.onFailed(null);
                }
            } else {
                urlCache.put(shortUrl, result);
                Logger.logDebug("short url [" + shortUrl + "] resolved: " + result);
                if(listener != null) {
                    listener.onResolved(result);
                }
            }
        }
    }
}
