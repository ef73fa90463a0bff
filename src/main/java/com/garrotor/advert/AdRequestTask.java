/*
 * Runs one ad request off the main thread and reports the outcome to an AdListener. runRequest
 * decorates the request and opens a connection through it. It then hands the connection to
 * ConnectionResponseHandler, whose ResponseCallback stores the parsed response or an error on this
 * task. Failures become an AdError carrying tracking ids read from the response headers. On the
 * main thread, deliverResponse calls the listener unless the task was cancelled. The open
 * connection is shared with the cancel paths and is only read or written while holding this task's
 * monitor.
 */
package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.internal.AdRequestDecorator;
import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.ConnectionResponseHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * AsyncTask responsible for executing HTTP requests for ads.
 */
class AdRequestTask extends AsyncTask<AdRequest, Void, AdResponse> {

    private final String requestUrl;
    private final String userAgent;
    private final AdListener listener;
    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Written by ResponseCallback and by runRequest's catch clauses during the background run,
     * then read by deliverResponse; deliverResponse uses this response field, not the value passed
     * to onPostExecute.
     */
    private AdError error;
    private AdResponse response;

    /**
     * Once set, deliverResponse calls no listener method.
     */
    private volatile boolean cancelled = false;

    /**
     * Set in fetchResponse, disconnected by cancelRequest and cleared by onCancelled, always under
     * this task's monitor.
     */
    private HttpURLConnection connection = null;

    private ConnectionHelper.ConnectionParams connectionParams;

    AdRequestTask(String requestUrl, String userAgent, AdListener listener, Context context, SharedPreferences preferences) {
        this.requestUrl = requestUrl;
        this.userAgent = userAgent;
        this.listener = listener;
        this.context = context;
        this.preferences = preferences;

        connectionParams = new ConnectionHelper.ConnectionParams();
        // Forced to 4 here and again in setConnectionParams, so a replacement params object always
        // carries 4.
        connectionParams.proxyFlags = 4;
    }

    synchronized void setConnectionParams(ConnectionHelper.ConnectionParams connectionParams) {
        this.connectionParams = connectionParams;
        // This changes the caller's own params object, not a copy.
        this.connectionParams.proxyFlags = 4;
    }

    @Override
    protected void onCancelled() {

        // The input stream is closed first, and the disconnect sits in finally so it runs even if
        // closing throws; each failure is only logged.
        synchronized (this) {
            cancelled = true;
            if (connection != null) {
                try {
                    try {
                        if (connection.getInputStream() != null)
                            connection.getInputStream().close();
                    } catch (Exception e) {
                        VerveLog.logVerbose("GetAdsTask-onCancelled: " + e.getMessage());
                    }
                } finally {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        VerveLog.logVerbose("GetAdsTask-onCancelled, disconnect: " + e.getMessage());
                    }
                }
                // Clearing it makes a later addTrackParams call in runRequest find no connection
                // and attach nothing.
                connection = null;
            }
        }
        super.onCancelled();
    }

    /**
     * Executes HTTP requests in a background thread.
     *
     * @param requests array containing one AdRequest object.
     * @return result of ad request processing.
     */
    @Override
    protected AdResponse doInBackground(AdRequest... requests) {
        return runRequest(requests);
    }

    @Override
    protected void onPostExecute(AdResponse result) {
        deliverResponse(result);
    }

    protected AdResponse runRequest(AdRequest... requests) {
        // Only the first request is used; an empty array throws here, outside the try.
        AdRequest request = requests[0];
        // Runs before fetchResponse, so request.openConnection works on the decorated request.
        new AdRequestDecorator().decorate(request, context, preferences);
        AdResponse result = null;

        // IOException maps to NETWORK_ERROR and every other exception to BAD_RESPONSE, replacing
        // any AdError the callback stored.
        try {
            result = fetchResponse(request);
        } catch (IOException e) {
            error = new AdError(AdError.Error.NETWORK_ERROR, e);
        } catch (XmlPullParserException e) {
            error = new AdError(AdError.Error.BAD_RESPONSE, e);                
        } catch (Exception e) {
            error = new AdError(AdError.Error.BAD_RESPONSE, e);
        }

        // Tracking ids come from the headers of the connection that failed.
        if (error != null) {
            synchronized (this) {
                addTrackParams(connection, error);
            }
        }

        return result;
    }

    /**
     * Disconnecting here can end a read in progress; onCancelled only runs after doInBackground
     * returns.
     */
    public void cancelRequest(boolean mayInterruptIfRunning) {
        cancel(mayInterruptIfRunning);
        synchronized (this) {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private AdResponse fetchResponse(AdRequest request) throws Exception {
        HttpURLConnection urlConnection;
        synchronized (this) {
            // Published under the lock so cancelRequest and onCancelled can reach the connection
            // while it is in use.
            urlConnection = connection = request.openConnection(requestUrl, userAgent, connectionParams, context);
        }
        ResponseCallback responseCallback = new ResponseCallback();
        ConnectionResponseHandler connectionHandler = new ConnectionResponseHandler(responseCallback, urlConnection);
        connectionHandler.handleResponse();

        // Rethrowing sends callback failures through runRequest's mapping to an AdError.
        Exception aException = responseCallback.getError();
        if (aException != null) {
            throw aException;
        }

        // Stays null unless onSuccess ran.
        return response;
    }

    /**
     * Triggered when the background HTTP request completes. Sends the AdResponse object to the app's ad callback.
     *
     * @param aResponse instance of AdResponse containing server's response.
     */
    protected void deliverResponse(AdResponse aResponse) {

        super.onPostExecute(aResponse);

        if (!cancelled) {
            if (error != null) {
                // ad request failed, let the app know
                listener.onAdError(error);
            } else {
                if (response.isEmpty()) {
                    listener.onNoAdReturned(response);
                } else {
                    listener.onAdLoaded(response);
                }
            }
        }
    }

    /**
     * Each header is read in its own try, so a failure on one still lets the other be read. Only
     * non-empty values are kept: a request id of "abc" with no network id yields {r=abc}, and when
     * both are empty nothing is set.
     */
    private void addTrackParams(URLConnection urlConnection, AdTrackable trackable) {
        if (urlConnection != null && trackable != null) {
            String requestId = null;
            String adNetworkId = null;
            try {
                requestId = ConnectionHelper.getHeaderValue(urlConnection, "x-vrv-request-id");
            } catch (Exception ignored) {
            }
            try {
                adNetworkId = ConnectionHelper.getHeaderValue(urlConnection, "x-vrv-network-id");
            } catch (Exception ignored) {
            }

            final Map<String, String> params = new HashMap<String, String>();
            if (!TextUtils.isEmpty(requestId)) {
                params.put("r", requestId);
            }
            if (!TextUtils.isEmpty(adNetworkId)) {
                params.put("adnet", adNetworkId);
            }
            if (!params.isEmpty()) {
                trackable.setAdTrackParams(params);
            }
        }
    }

    /**
     * Holds the exception that fetchResponse rethrows, and also writes an AdError straight onto
     * the task.
     */
    private class ResponseCallback implements ConnectionResponseHandler.ResponseListener {

        private Exception error;

        @Override
        public void onException(Exception e) {
            error = e;
            AdRequestTask.this.error =  new AdError(AdError.Error.CANCELED, error);
        }

        @Override
        public void onInvalidResponse(URLConnection urlConnection, Exception e) {
            error = e;
            // If the exception is null, fetchResponse throws nothing, so this INVALID_REQUEST
            // error is the one delivered.
            AdRequestTask.this.error = new AdError(AdError.Error.INVALID_REQUEST, null);
        }

        @Override
        public void onBadResponse(URLConnection urlConnection, Exception e) {
            error = e;
            AdRequestTask.this.error = new AdError(AdError.Error.BAD_RESPONSE, null);
            synchronized (this) {
                addTrackParams(connection, AdRequestTask.this.error);
            }
        }

        @Override
        public void onSuccess(URLConnection urlConnection) {
            // Created before the content-type check, so a text/plain reply still leaves a
            // non-null, unparsed response.
            AdRequestTask.this.response = new AdResponse();
            final String contentType = urlConnection.getContentType();
            // The match is exact: "text/plain; charset=utf-8" does not match and is parsed.
            if (contentType != null && "text/plain".equals(contentType)) {
                return;
            }
            try {
                AdRequestTask.this.response.parseResponse(urlConnection);
                // A length of -1 (unknown) does not count as empty, so tracking ids are attached
                // only when the length is exactly 0.
                if (urlConnection.getContentLength() == 0) {
                    synchronized (this) {
                        addTrackParams(connection, AdRequestTask.this.response);
                    }
                }
            } catch (Exception e) {
                // Only the local error is set; runRequest later turns it into BAD_RESPONSE, or
                // NETWORK_ERROR if it is an IOException.
                error = e;
            }
        }

        public Exception getError() {
            return error;
        }
    }
}
