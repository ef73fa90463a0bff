// Stand-in for Google Play services maps Marker (a() = remove, b(boolean) = setVisible, c() = getPosition,
// c(float) = setAlpha, d() = getZIndex, h()/i() = show/hideInfoWindow, o() = getTag, a(float, float) = setAnchor).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> owner;
    private LatLng position;
    private final String title;
    private final String snippet;
    private final float zIndex;
    private BitmapDescriptor icon;
    private Object tag;
    private boolean visible = true;
    private float alpha = 1f;
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private boolean infoWindowShown;

    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        zIndex = options.zIndex;
        icon = options.icon;
    }

    public void a() {
        owner.remove(this);
    }

    public void b(boolean isVisible) {
        visible = isVisible;
    }

    public boolean isVisible() {
        return visible;
    }

    public LatLng c() {
        return position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public void c(float value) {
        alpha = value;
    }

    public float getAlpha() {
        return alpha;
    }

    public float d() {
        return zIndex;
    }

    public void h() {
        infoWindowShown = true;
    }

    public void i() {
        infoWindowShown = false;
    }

    public Object o() {
        return tag;
    }

    public void setTag(Object value) {
        tag = value;
    }

    public void a(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public void setIcon(BitmapDescriptor descriptor) {
        icon = descriptor;
    }

    public String getTitle() {
        return title;
    }
}
