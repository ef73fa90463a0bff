// Stand-in for Google Play services maps TileOverlay (a() = remove, b(float) = setTransparency).
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

    private final List<TileOverlay> owner;
    private final TileProvider tileProvider;
    private final float zIndex;
    private float transparency;
    private boolean visible = true;

    public TileOverlay(List<TileOverlay> owner, TileOverlayOptions options) {
        this.owner = owner;
        tileProvider = options.tileProvider;
        zIndex = options.zIndex;
        transparency = options.transparency;
    }

    public void a() {
        owner.remove(this);
    }

    public void remove() {
        a();
    }

    public void b(float value) {
        transparency = value;
    }

    public void setTransparency(float value) {
        transparency = value;
    }

    public float getTransparency() {
        return transparency;
    }

    public void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    public boolean isVisible() {
        return visible;
    }

    public float getZIndex() {
        return zIndex;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
