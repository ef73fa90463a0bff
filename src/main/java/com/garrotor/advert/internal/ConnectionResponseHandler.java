/*
 * Reads the HTTP response code of a connection and reports the outcome to a listener: 204 and 205
 * go to onBadResponse, codes outside 200–299 go to onInvalidResponse, other codes go to onSuccess,
 * and any exception goes to onException. Afterwards the input stream is closed and the connection
 * disconnected, so a listener has to finish reading inside its callback.
 */
package com.garrotor.advert.internal;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class ConnectionResponseHandler {

    public interface ResponseListener {
        void onSuccess(URLConnection connection);
        void onInvalidResponse(URLConnection connection, Exception e);
        void onBadResponse(URLConnection connection, Exception e);
        void onException(Exception e);
    }

    private final ResponseListener listener;
    private final HttpURLConnection connection;

    public ConnectionResponseHandler(ResponseListener listener, HttpURLConnection connection) {
        this.listener = listener;
        this.connection = connection;
    }

    protected boolean isBodyAllowed(int responseCode){
        return responseCode != 204 && responseCode != 205;
    }

    public void handleResponse() throws IOException {
        try {
            int responseCode  = connection.getResponseCode();

            // This check runs before the 2xx range test because 204 and 205 fall inside that
            // range; without it a 204 would reach onSuccess.
            if (!isBodyAllowed(responseCode)){ // 204 and 205 carry no body
                listener.onBadResponse(connection, new Exception("bad response"));

                return;
            }

            if(responseCode < 200 || responseCode >= 300) {
                listener.onInvalidResponse(connection, new Exception("invalid request"));
                return;
            }

            listener.onSuccess(connection);
        } catch (final InterruptedIOException e) {
            listener.onException(e);
        } catch (final Exception e) {
            listener.onException(e);
        } finally {
            if(connection != null) {
                try {
                    // For error codes getInputStream itself throws an IOException, which the empty
                    // catch swallows; the inner finally still disconnects.
                    if(connection.getInputStream() != null) {
                        connection.getInputStream().close();
                    }
                } catch(final IOException ioe) {
                } finally {
                    connection.disconnect();
                }
            }
        }
    }
}
