// Stand-in for Google Play services maps TileOverlayOptions (a(float) = zIndex).
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    TileProvider tileProvider;
    float zIndex;
    float transparency;

    public TileOverlayOptions tileProvider(TileProvider provider) {
        tileProvider = provider;
        return this;
    }

    public TileOverlayOptions a(float z) {
        zIndex = z;
        return this;
    }

    public TileOverlayOptions transparency(float value) {
        transparency = value;
        return this;
    }
}
