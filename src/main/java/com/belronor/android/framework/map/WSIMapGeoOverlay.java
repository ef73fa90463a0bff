package com.belronor.android.framework.map;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A geo overlay of the map: geo objects loaded from its data file, drawn over the map while it
 * is turned on.
 */
public class WSIMapGeoOverlay {

    interface StateListener {
        void onGeoOverlayStateChanged(WSIMapGeoOverlay overlay);
    }

    private final String mName;
    private final GeoDataType mGeoDataType;
    private final String mDataUrl;
    private final boolean mCategoryBased;
    private final boolean mHasLocation;
    private volatile boolean mTurnedOn;
    private LatLng mLocation;
    private int mRadiusKm;
    private volatile List<GeoOverlayItem> mItems = Collections.emptyList();
    private StateListener mStateListener;

    /**
     * A located overlay asks for the data around its location: "lat", "lon" and "radius" (km) are
     * added to the data URL.
     */
    public WSIMapGeoOverlay(final String name, final GeoDataType geoDataType, final String dataUrl,
            final boolean categoryBased, final boolean hasLocation) {
        mName = name;
        mGeoDataType = geoDataType;
        mDataUrl = dataUrl;
        mCategoryBased = categoryBased;
        mHasLocation = hasLocation;
    }

    void setStateListener(final StateListener listener) {
        mStateListener = listener;
    }

    private void notifyStateChanged() {
        if (mStateListener != null) {
            mStateListener.onGeoOverlayStateChanged(this);
        }
    }

    public String getName() {
        return mName;
    }

    public GeoDataType getGeoDataType() {
        return mGeoDataType;
    }

    public boolean isTurnedOn() {
        return mTurnedOn;
    }

    public void turnOnOverlay() {
        if (!mTurnedOn) {
            mTurnedOn = true;
            notifyStateChanged();
        }
    }

    public void turnOffOverlay() {
        if (mTurnedOn) {
            mTurnedOn = false;
            notifyStateChanged();
        }
    }

    public boolean isCategoryBased() {
        return mCategoryBased;
    }

    public boolean hasLocation() {
        return mHasLocation;
    }

    public void setLocation(final LatLng location, final int radiusKm) {
        mLocation = location;
        mRadiusKm = radiusKm;
        if (mTurnedOn) {
            notifyStateChanged();
        }
    }

    public String getDataUrl() {
        if (!mHasLocation || mLocation == null) {
            return mDataUrl;
        }
        return mDataUrl + (mDataUrl.contains("?") ? "&" : "?")
                + String.format(Locale.US, "lat=%f&lon=%f&radius=%d", mLocation.latitude, mLocation.longitude, mRadiusKm);
    }

    /**
     * The items of the last successful load.
     */
    public List<GeoOverlayItem> getItems() {
        return mItems;
    }

    void setItems(final List<GeoOverlayItem> items) {
        mItems = Collections.unmodifiableList(new ArrayList<GeoOverlayItem>(items));
    }
}
