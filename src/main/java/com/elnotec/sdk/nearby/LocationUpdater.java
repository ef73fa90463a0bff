package com.elnotec.sdk.nearby;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.system.logging.Logger2;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the device location to the ELNOTEC API when the server or the engine asks for it.
 */
public final class LocationUpdater {
    @Nullable public static LocationUpdater instance = null;

    public enum UpdateReason {
        REMOTEREQUEST
    }

    public final void postLocation(@NonNull RoxLocation location, @NonNull UpdateReason reason, int retries) {
        try {
            JSONObject body = new JSONObject();
            body.put("location", location.toJson());
            body.put("reason", reason.name().toLowerCase());
            ApiClient.create().postLocation(body, retries, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Logger2.debug("Location posted");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Logger2.warn("Location post failed: " + statusCode);
                }
            });
        } catch (JSONException e) {
            Logger2.error("Couldn't build location post, json exception", e);
        } catch (UnsupportedEncodingException e) {
            Logger2.error("Couldn't encode location post", e);
        }
    }
}
