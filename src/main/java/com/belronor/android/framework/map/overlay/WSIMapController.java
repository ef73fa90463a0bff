package com.belronor.android.framework.map.overlay;

/**
 * What the map's overlays and callouts may ask of the map that shows them.
 */
public interface WSIMapController {

    /**
     * The overlays' look changed: render them again for the current camera.
     */
    void notifyCameraPosition();

    void dismissGeoCallout();
}
