// Stand-in for Google Play services maps UiSettings (a = setZoomControlsEnabled, c = setCompassEnabled, h = setMapToolbarEnabled).
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled = true;
    private boolean compassEnabled = true;
    private boolean mapToolbarEnabled = true;
    private boolean myLocationButtonEnabled = true;

    public void a(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void c(boolean enabled) {
        compassEnabled = enabled;
    }

    public void h(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
