/*
 * Builds the POST request that uploads geofence events as a JSON body, with the same identifying
 * query parameters as the region fetch. setBody decorates the request and stores the body, and
 * openConnection then sends that body and hands back the open connection so the caller can read
 * the response. The body travels with the base fields when the request is parcelled.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.internal.AdRequestDecorator;
import com.garrotor.advert.internal.BaseRequest;
import com.garrotor.advert.internal.ConnectionHelper;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

class GeofencePostEventsRequest extends BaseRequest {

    public static final Parcelable.Creator<GeofencePostEventsRequest> CREATOR = new Parcelable.Creator<GeofencePostEventsRequest>() {
        @Override
        public GeofencePostEventsRequest createFromParcel(Parcel source) {
            return new GeofencePostEventsRequest(source);
        }

        @Override
        public GeofencePostEventsRequest[] newArray(int size) {
            return new GeofencePostEventsRequest[size];
        }
    };

    /**
     * JSON payload written as the request body; it stays null until setBody or the parcel
     * constructor sets it.
     */
    private String body;

    GeofencePostEventsRequest() {
        super();
    }

    private GeofencePostEventsRequest(Parcel in) {
        super(in);
        // Read after the base fields because writeToParcel writes it after them; the two orders
        // must match.
        body = in.readString();
    }

    public void setBody(Context context, String body) {
        AdRequestDecorator decorator = new AdRequestDecorator();
        decorator.decorate(this, context);
        this.body = body;
    }

    HttpURLConnection openConnection(String endpoint, ConnectionHelper.ConnectionParams connectionParams, Context context) throws Throwable {
        Uri.Builder registerUriBuilder = Uri.parse(endpoint).buildUpon();
        registerUriBuilder.appendQueryParameter("ui", getPublisherId());
        registerUriBuilder.appendQueryParameter("uis", getSessionId());
        registerUriBuilder.appendQueryParameter("appid", context.getPackageName());
        registerUriBuilder.appendQueryParameter("appver", getAppVersion(context));
        registerUriBuilder.appendQueryParameter("hwmdl", getDeviceName(context));

        HttpURLConnection urlConnection = ConnectionHelper.openPostConnection(registerUriBuilder.toString(), connectionParams);
        urlConnection.addRequestProperty("Accept", "application/json");
        urlConnection.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setRequestMethod("POST");

        // Send post request
        OutputStream os = null;
        // The body is fully written and flushed before the connection is returned, so the caller
        // only reads the response. Closing the writer also closes the underlying stream.
        try {
            os = urlConnection.getOutputStream();
            OutputStreamWriter wr = new OutputStreamWriter(os, "UTF-8");
            wr.write(body);
            wr.flush();
            wr.close();
        } catch (Throwable t) {
            // On any failure, including a null body, the stream is closed quietly, the connection
            // dropped and the original error rethrown, so callers never receive a half-written
            // connection.
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }
            urlConnection.disconnect();
            throw t;
        }

        return urlConnection;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(body);
    }

}
