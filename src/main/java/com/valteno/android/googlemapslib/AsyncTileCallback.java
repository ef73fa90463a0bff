package com.valteno.android.googlemapslib;

import android.os.Handler;

import app.http.body.ad;
import app.http.body.e_2;
import app.http.body.f_2;

import java.io.IOException;

/**
 * Base callback for handling tile responses. Converts the response to a byte buffer and executes the
 * callback methods on the main thread if requested.
 */
abstract class AsyncTileCallback implements f_2 {
    /**
     * Null means callbacks run on the thread that delivered the response.
     */
    private Handler handler = null;
    
    public AsyncTileCallback(boolean executingOnMain) {
        // Only create handler when callbacks should run on the main thread
        handler = executingOnMain ? TileUtils.getMainHandler() : null;
    }
    
    @Override
    public void a(final e_2 call, final ad response) {
        if (response.d()) {
            try {
                // Body bytes are read on the calling thread, before any hop to the main thread.
                deliverBytes(call, response, response.h().e());
            } catch(IOException e) {
                deliverError(call, response, e);
            }
        } else {
            // When response.d() is false, onError gets an IOException that includes the response.
            deliverError(call, response, new IOException("Unexpected code " + response));
        }
    }
    
    @Override
    public void a(e_2 call, IOException error) {
        // No response exists here, so onError gets null, which closeResponse ignores.
        deliverError(call, null, error);
    }

    /**
     * The response is closed right after onSuccess or onError returns, so implementations must not
     * read it later.
     */
    private void deliverBytes(final e_2 call, final ad response, final byte[] bytes) {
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

    private void deliverError(final e_2 call, final ad response,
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

    public abstract void onSuccess(e_2 call, ad response, byte[] bytes);
    public abstract void onError(e_2 call, ad response, IOException error);
}
