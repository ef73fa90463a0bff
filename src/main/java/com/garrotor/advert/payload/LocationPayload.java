package com.garrotor.advert.payload;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;

import com.garrotor.advert.config.LocationLookup;
import com.garrotor.advert.internal.AdUtils;

/**
 * Collects the "location" payload (id 10007): the last location the support service received,
 * with its reverse-geocoded address.
 */
class LocationPayload extends PayloadCollector<LocationLookup> {

    private volatile LocationItem lastItem;
    // Held here, as the geocoder keeps its callback weakly
    private ReverseGeocoder.GeocodeCallback geocodeCallback;

    LocationPayload(Context context, LocationLookup data) {
        super(context, 0L, data);
    }

    @Override
    protected String getPayloadName() {
        return "location";
    }

    @Override
    protected int getPayloadId() {
        return 10007;
    }

    void onLocation(Location location) {
        final LocationItem item = new LocationItem(label);
        item.latitude = String.valueOf(location.getLatitude());
        item.longitude = String.valueOf(location.getLongitude());
        item.altitude = location.hasAltitude() ? String.valueOf(location.getAltitude()) : "N/A";
        item.horizontalAccuracy = location.hasAccuracy() ? String.valueOf(location.getAccuracy()) : "N/A";
        item.speed = location.hasSpeed() ? String.valueOf(location.getSpeed()) : "N/A";
        item.course = location.hasBearing() ? String.valueOf(location.getBearing()) : "N/A";
        item.permission = AdUtils.hasLocationPermission(context) ? "1" : "0";
        item.source = String.valueOf(location.getProvider());
        lastItem = item;
        if (Geocoder.isPresent()) {
            geocodeCallback = new ReverseGeocoder.GeocodeCallback() {
                @Override
                public void onGeocodeResult(boolean success, String address) {
                    if (success) {
                        item.reverseGeocode = address;
                    }
                    runCollectionAsync();
                }
            };
            ReverseGeocoder.reverseGeocode(context, location.getLatitude(), location.getLongitude(), geocodeCallback, this);
        } else {
            runCollectionAsync();
        }
    }

    @Override
    protected DataItem collectRecord() {
        LocationItem item = lastItem;
        lastItem = null;
        return item;
    }
}
