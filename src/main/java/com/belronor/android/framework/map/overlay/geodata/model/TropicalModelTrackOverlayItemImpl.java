package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PathEffect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;

import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.utils.UnitsConvertor;

/**
 * A tropical model track, drawn in the color of its report type.
 */
class TropicalModelTrackOverlayItemImpl extends AbstractPolylineGeoOverlayItem {

    private static final float PX_TRACK_LINE_WIDTH = UnitsConvertor.convertDipToPx(2.0);

    public static final Parcelable.Creator<TropicalModelTrackOverlayItemImpl> CREATOR = new Parcelable.Creator<TropicalModelTrackOverlayItemImpl>() {

        @Override
        public TropicalModelTrackOverlayItemImpl createFromParcel(Parcel source) {
            return new TropicalModelTrackOverlayItemImpl(source);
        }

        @Override
        public TropicalModelTrackOverlayItemImpl[] newArray(int size) {
            return new TropicalModelTrackOverlayItemImpl[size];
        }
    };

    private TropicalModelTrackOverlayItemImpl(Parcel source) {
        super(source);
    }

    TropicalModelTrackOverlayItemImpl(TropicalModelTrack track) {
        super(track);
    }

    @Override
    public String getDescription(WSIMapSettingsHolder settingsHolder, Context context) {
        final TropicalModelTrack track = getGeoObject().asTropicalModelTrack();
        return track.getStormName() + " (" + track.getReportType().name() + ")";
    }

    @Override
    protected GeoOverlayItemDrawer getDrawer() {
        return PolylineGeoOverlayItemDrawerImpl.INSTANCE;
    }

    @Override
    protected GeoOverlayItemRegionMatcher getRegionMatcher() {
        return PolylineGeoOverlayItemRegionMatcherImpl.INSTANCE;
    }

    @Override
    public int getLineColor(Context context) {
        return ContextCompat.getColor(context, getGeoObject().asTropicalModelTrack().getReportType().getColorResId());
    }

    @Override
    public PathEffect getLineEffect() {
        return null;
    }

    @Override
    public float getLineWidth(Resources resources) {
        return PX_TRACK_LINE_WIDTH;
    }
}
