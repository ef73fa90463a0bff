// Stand-in for Google Play services maps MarkerOptions (a(String) = title, b(String) = snippet, a(float) = zIndex).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    String title;
    String snippet;
    float zIndex;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions a(String text) {
        title = text;
        return this;
    }

    public MarkerOptions b(String text) {
        snippet = text;
        return this;
    }

    public MarkerOptions a(float z) {
        zIndex = z;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
