/*
 * Builds the GET request that fetches geofence regions for a location, reusing the shared request
 * fields of BaseRequest and adding the location as a query parameter.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.internal.AdRequestDecorator;
import com.garrotor.advert.internal.BaseRequest;
import com.garrotor.advert.internal.ConnectionHelper;

import java.io.IOException;
import java.net.HttpURLConnection;

class GeofenceGetRegionsRequest extends BaseRequest {

    /**
     * Recreates the request from a parcel; only the base fields are parcelled, since this class
     * adds no state of its own.
     */
    public static final Parcelable.Creator<GeofenceGetRegionsRequest> CREATOR = new Parcelable.Creator<GeofenceGetRegionsRequest>() {
        @Override
        public GeofenceGetRegionsRequest createFromParcel(Parcel source) {
            return new GeofenceGetRegionsRequest(source);
        }

        @Override
        public GeofenceGetRegionsRequest[] newArray(int size) {
            return new GeofenceGetRegionsRequest[size];
        }
    };

    GeofenceGetRegionsRequest() {
        super();
    }

    private GeofenceGetRegionsRequest(Parcel in) {
        super(in);
    }

    /**
     * Decorates the request with context-derived values and then stores the location, which
     * openConnection later encodes into the ll parameter, so call this before openConnection.
     */
    public void requestRegions(Context context, Location location) {
        AdRequestDecorator decorator = new AdRequestDecorator();
        decorator.decorate(this, context);
        setLocation(location);
    }

    HttpURLConnection openConnection(String endpoint, Context context) throws IOException {
        // Appends publisher id, session id, package name, app version, device name and encoded
        // location as query parameters to the endpoint, then opens a GET connection with these
        // connection parameters.
        Uri.Builder registerUriBuilder = Uri.parse(endpoint).buildUpon();
        registerUriBuilder.appendQueryParameter("ui", getPublisherId());
        registerUriBuilder.appendQueryParameter("uis", getSessionId());
        registerUriBuilder.appendQueryParameter("appid", context.getPackageName());
        registerUriBuilder.appendQueryParameter("appver", getAppVersion(context));
        registerUriBuilder.appendQueryParameter("hwmdl", getDeviceName(context));
        registerUriBuilder.appendQueryParameter("ll", encodeLocation(location));
        ConnectionHelper.ConnectionParams params = new ConnectionHelper.ConnectionParams();
        params.proxyFlags = 8;
        return ConnectionHelper.openGetConnection(registerUriBuilder.toString(), params);
    }

}
