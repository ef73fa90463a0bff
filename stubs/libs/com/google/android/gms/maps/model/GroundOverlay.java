// Stand-in for Google Play services maps GroundOverlay (a() = remove, a(boolean) = setVisible, d(float) = setTransparency).
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {

    private final List<GroundOverlay> owner;
    private BitmapDescriptor image;
    private LatLngBounds bounds;
    private final float zIndex;
    private float transparency;
    private boolean visible = true;

    public GroundOverlay(List<GroundOverlay> owner, GroundOverlayOptions options) {
        this.owner = owner;
        image = options.image;
        bounds = options.bounds;
        zIndex = options.zIndex;
        transparency = options.transparency;
    }

    public void a() {
        owner.remove(this);
    }

    public void remove() {
        a();
    }

    public void a(boolean isVisible) {
        visible = isVisible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void d(float value) {
        transparency = value;
    }

    public void setTransparency(float value) {
        transparency = value;
    }

    public float getTransparency() {
        return transparency;
    }

    public void setImage(BitmapDescriptor descriptor) {
        image = descriptor;
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public void setPositionFromBounds(LatLngBounds latLngBounds) {
        bounds = latLngBounds;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public float getZIndex() {
        return zIndex;
    }
}
