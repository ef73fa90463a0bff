/*
 * Runs a single ad request off the main thread. The first AdRequest is decorated with context and
 * preference data, opened against the ad server URL and placement, and its response is passed to
 * ConnectionResponseHandler. Failures go into the error field, set either by the catch blocks or
 * by the inner listener, and handleResult reads that field on the main thread.
 */
package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.garrotor.advert.internal.AdRequestDecorator;
import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.ConnectionResponseHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

class AdRequestTask2 extends AsyncTask<AdRequest, Void, Void> {

    private final String adServerUrl;
    private final String placementId;
    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Null unless a failure was recorded. It is written on the background thread and read after
     * AsyncTask delivers onPostExecute on the main thread.
     */
    private AdError error;
    private ConnectionHelper.ConnectionParams connectionParams;

    AdRequestTask2(String adServerUrl,
                   String placementId,
                   Context context,
                   SharedPreferences preferences) {
        this.adServerUrl = adServerUrl;
        this.placementId = placementId;
        this.context = context;
        this.preferences = preferences;
        this.connectionParams = new ConnectionHelper.ConnectionParams();
        // setConnectionParams writes the same value into any replacement, so proxyFlags ends as
        // 512 either way. A replacement must be set before execute, because executeRequest reads
        // the field.
        connectionParams.proxyFlags = 512;
    }

    void setConnectionParams(ConnectionHelper.ConnectionParams connectionParams) {
        this.connectionParams = connectionParams;
        this.connectionParams.proxyFlags = 512;
    }

    @Override
    protected Void doInBackground(AdRequest... params) {
        return executeRequest(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        handleResult(aVoid);
    }

    protected Void executeRequest(AdRequest... params) {

        // Only the first request is used, and any further ones are ignored.
        AdRequest request = params[0];
        AdRequestDecorator adRequestHeaderDecorator = new AdRequestDecorator();
        // This runs before the try, so an exception while decorating escapes instead of becoming
        // an AdError.
        adRequestHeaderDecorator.decorate(request, context, preferences);

        try {

            // An IOException here or inside handleResponse becomes NETWORK_ERROR, and any other
            // exception becomes INVALID_REQUEST.
            HttpURLConnection connection = request.openConnection(adServerUrl, placementId, connectionParams, context);

            RequestListener listener = new RequestListener();
            ConnectionResponseHandler responseHandler = new ConnectionResponseHandler(listener, connection);
            responseHandler.handleResponse();

        } catch (IOException e) {
            error = new AdError(AdError.Error.NETWORK_ERROR, e);
        } catch (Exception e1) {
            error = new AdError(AdError.Error.INVALID_REQUEST, e1);
        }

        return null;
    }

    protected void handleResult(Void aVoid) {
        super.onPostExecute(aVoid);

        if (isCancelled()) {
        } else if (error == null) {
        } else {
        }
    }

    /**
     * Each failure callback stores its own AdError kind in the enclosing task's error field, and
     * onSuccess leaves that field unchanged.
     */
    private class RequestListener implements ConnectionResponseHandler.ResponseListener {

        @Override
        public void onInvalidResponse(URLConnection connection, Exception e) {
            error = new AdError(AdError.Error.INVALID_REQUEST, null);
        }

        @Override
        public void onException(Exception e) {
            error = new AdError(AdError.Error.CANCELED, e);
        }

        @Override
        public void onBadResponse(URLConnection connection, Exception e) {
            error = new AdError(AdError.Error.BAD_RESPONSE, null);
        }

        @Override
        public void onSuccess(URLConnection connection) {
        }

    }
}
