package com.elnotec.sdk.nearby;

import android.support.annotation.NonNull;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.engine.EngineSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.json.JSONObject;

/**
 * HTTP client of the ELNOTEC API: log uploads, nearby lookups and location posts, all JSON posts
 * identified by application and device id. Also posts action webhooks to their own urls.
 */
public final class ApiClient {
    static final String BASE_URL = "https://elnotec.sdk-vendor.example/api/v2/";
    private static final int TIMEOUT = 20000;

    @NonNull private final AsyncHttpClient client;

    private ApiClient() {
        client = new AsyncHttpClient();
        client.setTimeout(TIMEOUT);
        client.addHeader("Accept", "application/json");
        if (EngineSettings.applicationId != null) {
            client.addHeader("X-Elnotec-Application-Id", EngineSettings.applicationId);
        }
        if (EngineSettings.deviceId != null) {
            client.addHeader("X-Elnotec-Device-Id", EngineSettings.deviceId);
        }
    }

    @NonNull
    public static ApiClient create() {
        return new ApiClient();
    }

    /**
     * Not retried here: a failed batch stays queued for the next upload.
     */
    public final void postLogs(@NonNull JSONObject logs, JsonHttpResponseHandler handler) throws UnsupportedEncodingException {
        post(BASE_URL + "logs", logs, 0, handler);
    }

    public final void postNearby(@NonNull JSONObject request, int retries, JsonHttpResponseHandler handler) throws UnsupportedEncodingException {
        post(BASE_URL + "nearby", request, retries, handler);
    }

    public final void postLocation(@NonNull JSONObject location, int retries, JsonHttpResponseHandler handler) throws UnsupportedEncodingException {
        post(BASE_URL + "location", location, retries, handler);
    }

    /**
     * Posts to an action's own url.
     */
    public final void postWebhook(@NonNull URL url, @NonNull JSONObject body, int retries, JsonHttpResponseHandler handler) throws UnsupportedEncodingException {
        post(url.toString(), body, retries, handler);
    }

    /**
     * A request whose connection fails is tried again up to retries times.
     */
    private void post(String url, @NonNull JSONObject body, int retries, JsonHttpResponseHandler handler) throws UnsupportedEncodingException {
        client.setMaxRetriesAndTimeout(retries, TIMEOUT);
        StringEntity entity = new StringEntity(body.toString(), "UTF-8");
        client.post(ELNOTECService.context, url, entity, "application/json", handler);
    }
}
