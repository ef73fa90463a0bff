package com.valteno.android.googlemapslib;

import android.os.Handler;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

/**
 * Base callback for handling tile responses. Converts the response to a byte buffer and executes the
 * callback methods on the main thread if requested.
 */
abstract class AsyncTileCallback implements Callback {
    /**
     * Null means callbacks run on the thread that delivered the response.
     */
    private Handler handler = null;
    
    public AsyncTileCallback(boolean executingOnMain) {
        // Only create handler when callbacks should run on the main thread
        handler = executingOnMain ? TileUtils.getMainHandler() : null;
    }
    
    @Override
    public void onResponse(final Call call, final Response response) {
        if (response.isSuccessful()) {
            try {
                // Body bytes are read on the calling thread, before any hop to the main thread.
                deliverBytes(call, response, response.body().bytes());
            } catch(IOException e) {
                deliverError(call, response, e);
            }
        } else {
            // When response.isSuccessful() is false, onError gets an IOException that includes the response.
            deliverError(call, response, new IOException("Unexpected code " + response));
        }
    }
    
    @Override
    public void onFailure(Call call, IOException error) {
        // No response exists here, so onError gets null, which closeResponse ignores.
        deliverError(call, null, error);
    }

    /**
     * The response is closed right after onSuccess or onError returns, so implementations must not
     * read it later.
     */
    private void deliverBytes(final Call call, final Response response, final byte[] bytes) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onSuccess(call, response, bytes);
                    TileUtils.closeResponse(response);
                }
            });
        } else {
            onSuccess(call, response, bytes);
            TileUtils.closeResponse(response);
        }
    }

    private void deliverError(final Call call, final Response response,
                              final IOException error) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onError(call, response, error);
                    TileUtils.closeResponse(response);
                }
            });
        } else {
            onError(call, response, error);
            TileUtils.closeResponse(response);
        }
    }

    public abstract void onSuccess(Call call, Response response, byte[] bytes);
    public abstract void onError(Call call, Response response, IOException error);
}
