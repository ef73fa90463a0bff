// Stand-in for Google Play services maps GroundOverlayOptions (b(float) = zIndex).
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {

    BitmapDescriptor image;
    LatLngBounds bounds;
    float anchorU;
    float anchorV;
    float zIndex;
    float transparency;

    public GroundOverlayOptions image(BitmapDescriptor descriptor) {
        image = descriptor;
        return this;
    }

    public GroundOverlayOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds latLngBounds) {
        bounds = latLngBounds;
        return this;
    }

    public GroundOverlayOptions transparency(float value) {
        transparency = value;
        return this;
    }

    public GroundOverlayOptions b(float z) {
        zIndex = z;
        return this;
    }
}
