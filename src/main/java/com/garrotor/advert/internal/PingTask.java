/*
 * Sends a GET request in the background to a base URL plus a query and reports completion to a
 * listener. The HTTP status, or -1 if anything throws, becomes the task result, but onDone
 * receives no result and is called whether or not the request succeeded.
 */
package com.garrotor.advert.internal;

import android.os.AsyncTask;

import java.net.HttpURLConnection;

public class PingTask extends AsyncTask<Void, Void, Integer> {

    public interface PingListener {
        void onDone();
    }

    private final String baseUrl;
    private final String query;

    private PingListener listener;

    public PingTask(String baseUrl, String query, PingListener listener) {
        this.baseUrl = baseUrl;
        // Every question mark is removed so that doInBackground adds exactly one separator.
        // Example: "?a=1 b" becomes "a=1 b", and with baseUrl b the URL becomes b?a=1%20b.
        this.query = query.replaceAll("\\?", "");
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int resultCode = -1;
        HttpURLConnection connection = null;
        try {
            final String urlString = String.format("%s?%s", baseUrl, query.replaceAll(" ", "%20"));

            ConnectionHelper.ConnectionParams connectionParams = new ConnectionHelper.ConnectionParams();
            connectionParams.proxyFlags = 16;
            connection = ConnectionHelper.openGetConnection(urlString, connectionParams);
            // Only the status is read; the response body is never consumed before disconnect.
            resultCode = connection.getResponseCode();
        } catch (Exception e) {
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
        }
        return resultCode;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        notifyDone(integer);
    }

    protected void notifyDone(Integer integer) {
        super.onPostExecute(integer);

        if (listener != null) {
            listener.onDone();
        }
    }
}
