package com.belronor.android.framework.map.overlay;

import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.utils.WSIMapMercatorProjectionUtils;
import com.belronor.android.framework.utils.instantiation.InstancesPool;
import com.belronor.android.framework.utils.instantiation.InstancesPoolDelegate;
import com.belronor.android.framework.utils.instantiation.InstancesPoolFactory;

/**
 * Web Mercator projection of a visible region onto an area of the given pixel width, the
 * region's north-west corner at (0, 0).
 */
public class MercatorWSIMapProjection implements WSIMapProjection {

    private static final int INSTANCES_POOL_SIZE = 10;

    static final InstancesPool<MercatorWSIMapProjection> INSTANCES_POOL = InstancesPoolFactory.createInstancesPool(
            INSTANCES_POOL_SIZE, new InstancesPoolDelegate<MercatorWSIMapProjection>() {
                @Override
                public MercatorWSIMapProjection createInstance() {
                    return new MercatorWSIMapProjection();
                }

                @Override
                public String getInstancesPoolName() {
                    return "MercatorWSIMapProjectionInstancesPool";
                }

                @Override
                public void restoreInstanceInitialState(final MercatorWSIMapProjection instance) {
                    instance.mReleased = true;
                    instance.mScale = 0;
                    instance.mOriginX = 0;
                    instance.mOriginY = 0;
                }
            });

    private volatile boolean mReleased = true;
    private double mScale;
    private double mOriginX;
    private double mOriginY;
    private boolean mWraps;

    private MercatorWSIMapProjection() {
    }

    /**
     * Takes a projection from the pool, set up for the region drawn across width pixels.
     */
    public static MercatorWSIMapProjection obtain(final int width, final LatLngBounds visibleRegion) {
        final MercatorWSIMapProjection projection = INSTANCES_POOL.takeInstance();
        projection.initialize(width, visibleRegion);
        return projection;
    }

    void initialize(final int width, final LatLngBounds visibleRegion) {
        final double west = WSIMapMercatorProjectionUtils.longitudeToX(visibleRegion.southwest.longitude, 1.0);
        double east = WSIMapMercatorProjectionUtils.longitudeToX(visibleRegion.northeast.longitude, 1.0);
        mWraps = east <= west;
        if (mWraps) {
            east += 1.0;
        }
        mScale = width / (east - west);
        mOriginX = west;
        mOriginY = WSIMapMercatorProjectionUtils.latitudeToY(visibleRegion.northeast.latitude, 1.0);
        mReleased = false;
    }

    @Override
    public void toOnScreenCoordinates(final LatLng position, final PointF result) {
        double x = WSIMapMercatorProjectionUtils.longitudeToX(position.longitude, 1.0);
        if (mWraps && x < mOriginX) {
            x += 1.0;
        }
        result.x = (float) ((x - mOriginX) * mScale);
        result.y = (float) ((WSIMapMercatorProjectionUtils.latitudeToY(position.latitude, 1.0) - mOriginY) * mScale);
    }

    @Override
    public boolean isReleased() {
        return mReleased;
    }

    @Override
    public void release() {
        INSTANCES_POOL.notifyInstanceNotInUse(this);
    }
}
