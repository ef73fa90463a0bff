package com.garrotor.advert.internal;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Fetches the page of a url opened in an ad's web view, so the SDK scripts can be injected into it
 * before it is loaded.
 */
class PayMeterListener extends AsyncTask<Void, Void, String> {

    interface Callback {
        void onError(String destUrl);

        void onResult(String destUrl, String data);
    }

    private final Callback callback;
    private final String url;

    PayMeterListener(Callback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = ConnectionHelper.openGetConnection(url, new ConnectionHelper.ConnectionParams());
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String data) {
        if (data != null) {
            callback.onResult(url, data);
        } else {
            notifyFailure(url);
        }
    }

    void notifyFailure(String destUrl) {
        callback.onError(destUrl != null ? destUrl : url);
    }
}
