/*
 * Fetches the valid frame times for one or more comma-separated layers and reports them to a
 * callback. run() checks the app credentials and enqueues an HTTP call. The response is parsed
 * into a LayerTimeMap with one time list per layer. deliverResult then calls onFrameListLoaded or
 * onFrameListFailed, depending on the succeeded flag. The stored call lets cancel() and
 * isCanceled() stop delivery.
 */
package com.valteno.android.googlemapslib;

import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to retrieve valid frame timestamps for a map layer.
 *
 */
class ValidFramesRequest implements Runnable {

    /**
     * Weak, so a pending request does not keep its callback alive; a callback that has been
     * collected receives nothing.
     */
    private WeakReference<FrameListCallback> callbackRef;
    private String requestUrl;
    private Call call;
    private boolean succeeded;
    private String[] layers;

    public ValidFramesRequest(FrameListCallback callback, String layers) {
        this.callbackRef = new WeakReference<FrameListCallback>(callback);
        // Split for parsing, while the URL keeps the original comma-separated list.
        this.layers = layers.split(",");
        this.requestUrl = String.format("%s/swarmweb/valid_frames?products=%s&format=json",
                WDTSwarmManager.getInstance().getBaseUrl(), layers);
    }

    @Override
    public void run() {
        // Reset so that a rerun reports failure unless this run parses successfully.
        succeeded = false;
        sendRequest();
    }

    private void sendRequest() {
        OkHttpClient client = WDTSwarmManager.getInstance().getHttpClient();
        Request.Builder requestBuilder = new Request.Builder().url(requestUrl);

        String appId = WDTSwarmManager.getInstance().getAppId();
        String appKey = WDTSwarmManager.getInstance().getAppKey();

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            // succeeded is false here, so this ends in onFrameListFailed with this message.
            deliverResult(null, "Application id and/or key not provided.");
        } else {
            requestBuilder.addHeader("app_id", appId);
            requestBuilder.addHeader("app_key", appKey);

            Request request = requestBuilder.build();

            AsyncTileCallback callback = new AsyncTileCallback(true) {
                @Override
                public void onSuccess(Call call, Response response, byte[] data) {
                    parseResponse(data);
                }

                @Override
                public void onError(Call call, Response response,
                        IOException exception) {
                    String message = exception.getLocalizedMessage();
                    deliverResult(null, (message != null) ? message : "Request failed.");
                }
            };

            // Kept so that cancel() can stop it and deliverResult can skip a canceled call.
            call = client.newCall(request);
            call.enqueue(callback);
        }
    }

    private void parseResponse(byte[] data) {
        LayerTimeMap results = null;
        String error = null;
        try {
            // Decodes with the platform default charset.
            String content = new String(data);
            JSONObject json = new JSONObject(content);
            results = new LayerTimeMap();
            for (int i = 0; i < layers.length; i++) {
                // Throws JSONException when any requested layer is missing, which fails the whole
                // result instead of returning partial times.
                JSONArray jsonTimes = json.getJSONArray(layers[i]);
                List<String> timestamps = new ArrayList<String>();
                for (int t = 0; t < jsonTimes.length(); t++) {
                    timestamps.add(jsonTimes.getString(t));
                }
                results.putTimes(layers[i],timestamps);
            }
            // Set only after every layer has parsed, so that deliverResult reports success.
            succeeded = true;
        } catch (JSONException e) {
            error = e.getLocalizedMessage();
            results = null;
        }
        deliverResult(results, error);
    }

    protected void deliverResult(LayerTimeMap result, String error) {
        // Nothing is delivered when there is neither a result nor an error message.
        boolean empty = (result == null || result.isEmpty()) && (error == null);
        if (!isCanceled() && !empty) {
            // Cleared so that a later cancel() does nothing and isCanceled() returns false.
            call = null;
            FrameListCallback callback = callbackRef.get();
            if (callback != null) {
                if (succeeded) {
                    callback.onFrameListLoaded(result);
                } else {
                    callback.onFrameListFailed(error);
                }
            }
        }
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    public boolean isCanceled() {
        // False when no call was made or after a result was delivered.
        return (call != null) ? call.isCanceled() : false;
    }

}
