package com.belronor.android.framework.map.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.map.settings.rasterlayer.RasterLayerSettings;
import com.belronor.android.framework.utils.WSIMapMercatorProjectionUtils;

/**
 * The sweep arm of a sweeping radar layer: a wedge turning around the radar site, as far as the
 * radar's range, in the layer's tint and sweep arm transparency. It turns only while its area is
 * on screen.
 */
public class WSIMapSweepArmOverlay {

    private static final int IMAGE_SIZE = 256;
    private static final int STEPS_PER_TURN = 36;
    private static final float SWEEP_ARM_Z_INDEX = 15f;
    private static final float WEDGE_DEGREES = 30f;

    private final GoogleMap mMap;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RasterLayerSettings mSettings;
    private LatLngBounds mBounds;
    private GroundOverlay mOverlay;
    private int mStep;
    private boolean mTurning;

    private final Runnable mTurnRunnable = new Runnable() {
        @Override
        public void run() {
            mStep = (mStep + 1) % STEPS_PER_TURN;
            draw();
            mHandler.postDelayed(this, mSettings.getSweepArmSpeed().getTurnPeriodMillis() / STEPS_PER_TURN);
        }
    };

    public WSIMapSweepArmOverlay(final GoogleMap map) {
        mMap = map;
    }

    /**
     * Shows the sweep arm of the layer settings; settings without a sweeping radar hide it.
     */
    public void show(final RasterLayerSettings settings) {
        hide();
        if (settings == null || !settings.isSweepingRadarEnabled() || settings.getSweepArmCenter() == null) {
            return;
        }
        mSettings = settings;
        final double range = settings.getSweepArmLength().getSweepArmLengthInMeters();
        mBounds = LatLngBounds.builder()
                .include(WSIMapMercatorProjectionUtils.getDistancedGeoPointByMetersOffset(settings.getSweepArmCenter(), range, range))
                .include(WSIMapMercatorProjectionUtils.getDistancedGeoPointByMetersOffset(settings.getSweepArmCenter(), -range, -range))
                .build();
        mStep = 0;
        draw();
    }

    public void hide() {
        mHandler.removeCallbacks(mTurnRunnable);
        mTurning = false;
        if (mOverlay != null) {
            mOverlay.remove();
            mOverlay = null;
        }
        mSettings = null;
    }

    /**
     * Applies the current transparency and turns the arm only while its image lies on screen.
     */
    public void update(final LatLngBounds visibleRegion, final int screenWidth, final int screenHeight) {
        if (mSettings == null) {
            return;
        }
        final WSIMapImageToGeoAreaProjection projection = WSIMapImageToGeoAreaProjectionImpl.obtain(visibleRegion,
                screenWidth, screenHeight, IMAGE_SIZE, IMAGE_SIZE, mBounds);
        final boolean visible = projection.isImageVisible();
        projection.release();
        mOverlay.setTransparency(mSettings.getSweepArmTransparency());
        if (visible && !mTurning) {
            mTurning = true;
            mHandler.postDelayed(mTurnRunnable, mSettings.getSweepArmSpeed().getTurnPeriodMillis() / STEPS_PER_TURN);
        } else if (!visible && mTurning) {
            mTurning = false;
            mHandler.removeCallbacks(mTurnRunnable);
        }
    }

    private void draw() {
        final Bitmap image = Bitmap.createBitmap(IMAGE_SIZE, IMAGE_SIZE, Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mSettings.getSweepArmTint());
        new Canvas(image).drawArc(new RectF(0, 0, IMAGE_SIZE, IMAGE_SIZE),
                mStep * 360f / STEPS_PER_TURN - 90f - WEDGE_DEGREES, WEDGE_DEGREES, true, paint);
        if (mOverlay == null) {
            mOverlay = mMap.addGroundOverlay(new GroundOverlayOptions()
                    .image(BitmapDescriptorFactory.fromBitmap(image))
                    .positionFromBounds(mBounds)
                    .transparency(mSettings.getSweepArmTransparency())
                    .b(SWEEP_ARM_Z_INDEX));
        } else {
            mOverlay.setImage(BitmapDescriptorFactory.fromBitmap(image));
        }
    }
}
