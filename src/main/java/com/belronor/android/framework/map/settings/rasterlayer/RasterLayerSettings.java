package com.belronor.android.framework.map.settings.rasterlayer;

import com.google.android.gms.maps.model.LatLng;

/**
 * How a raster layer is drawn; a sweeping radar layer also has a sweep arm turning around the
 * radar site.
 */
public class RasterLayerSettings {

    private final boolean mSweepingRadarEnabled;
    private final LatLng mSweepArmCenter;
    private final SweepArmLength mSweepArmLength;
    private final SweepArmSpeed mSweepArmSpeed;
    private final int mSweepArmTint;
    private volatile float mSweepArmTransparency;

    public RasterLayerSettings() {
        this(false, null, new SweepArmLength(SweepArmLengthUnit.KILOMETERS, 0), SweepArmSpeed.MEDIUM, 1.0f, 0);
    }

    public RasterLayerSettings(final boolean sweepingRadarEnabled, final LatLng sweepArmCenter,
            final SweepArmLength sweepArmLength, final SweepArmSpeed sweepArmSpeed, final float sweepArmTransparency,
            final int sweepArmTint) {
        mSweepingRadarEnabled = sweepingRadarEnabled;
        mSweepArmCenter = sweepArmCenter;
        mSweepArmLength = sweepArmLength;
        mSweepArmSpeed = sweepArmSpeed;
        mSweepArmTransparency = sweepArmTransparency;
        mSweepArmTint = sweepArmTint;
    }

    public boolean isSweepingRadarEnabled() {
        return mSweepingRadarEnabled;
    }

    public LatLng getSweepArmCenter() {
        return mSweepArmCenter;
    }

    public SweepArmLength getSweepArmLength() {
        return mSweepArmLength;
    }

    public SweepArmSpeed getSweepArmSpeed() {
        return mSweepArmSpeed;
    }

    public int getSweepArmTint() {
        return mSweepArmTint;
    }

    public float getSweepArmTransparency() {
        return mSweepArmTransparency;
    }

    public void setSweepArmTransparency(final float transparency) {
        mSweepArmTransparency = transparency;
    }
}
