/*
 * Tests whether a point hits a warm weather front by running pooled token processors over the
 * polyline for the tokenized region matcher base class. Each processor checks the token segment
 * against the top bounds point only, which is the side the warm-front drawer puts its arcs on.
 * Processors are taken from and returned to a static pool, and unparcelling returns the shared
 * INSTANCE.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.utils.instantiation.InstancesPool;
import com.belronor.android.framework.utils.instantiation.InstancesPoolDelegate;
import com.belronor.android.framework.utils.instantiation.InstancesPoolFactory;

import java.util.List;

class WarmWeatherFrontGeoOverlayItemRegionMatcherImpl extends
        AbstractTokenizedWeatherFrontGeoOverlayItemRegionMatcher {

    /**
     * Capacity given to the pool factory; behaviour past it is up to InstancesPool.
     */
    private static final int TOKEN_PROCESSOR_INSTANCES_POOL_SIZE = 24;

    /**
     * Singleton returned by CREATOR.
     */
    static final GeoOverlayItemRegionMatcher INSTANCE = new WarmWeatherFrontGeoOverlayItemRegionMatcherImpl();

    /**
     * Static pool shared by every warm-front hit test.
     */
    private static final InstancesPool<WarmWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl> TOKEN_PROCESSOR_INSTANCES_POOL = InstancesPoolFactory
            .createInstancesPool(TOKEN_PROCESSOR_INSTANCES_POOL_SIZE,
                    new WarmWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImplInstancesPoolDelegateImpl());

    public static final Parcelable.Creator<GeoOverlayItemRegionMatcher> CREATOR = new Parcelable.Creator<GeoOverlayItemRegionMatcher>() {

        @Override
        public GeoOverlayItemRegionMatcher createFromParcel(Parcel source) {
            // Ignores the parcel contents and returns the singleton.
            return INSTANCE;
        }

        @Override
        public GeoOverlayItemRegionMatcher[] newArray(int size) {
            return new GeoOverlayItemRegionMatcher[size];
        }
    };

    @Override
    protected AbstractTokenizedWeatherFrontGeoOverlayItemRegionMatcher.AbstractTokenProcessor getPolylineTokenProcessorInstance() {
        // Pair every call with releasePolylineTokenProcessor once matching is done.
        return TOKEN_PROCESSOR_INSTANCES_POOL.takeInstance();
    }

    @Override
    protected void releasePolylineTokenProcessor(
            AbstractTokenizedPolylineGeoOverlayItemRegionMatcher.RegionMatchingPolylineGeoOverlayItemTokenProcessor polylineTokenProcessor) {
        // The cast assumes the processor came from getPolylineTokenProcessorInstance above.
        TOKEN_PROCESSOR_INSTANCES_POOL
                .notifyInstanceNotInUse((WarmWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl) polylineTokenProcessor);
    }

    private static class WarmWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImplInstancesPoolDelegateImpl
            implements
            InstancesPoolDelegate<WarmWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl> {

        private static final String POOL_NAME = "WarmWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImplInstancesPool";

        @Override
        public WarmWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl createInstance() {
            return new WarmWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl();
        }

        @Override
        public String getInstancesPoolName() {
            return POOL_NAME;
        }

        @Override
        public void restoreInstanceInitialState(
                WarmWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl instance) {
            // Resets matching state so a reused processor starts clean.
            instance.reset();
        }
    }

    private static class WarmWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl
            extends AbstractTokenProcessor {

        @Override
        protected void processTokenAdditionalGeometry(int index,
                List<PointF> additionalGeometrySegmentPoints,
                PointF additionalGeometrySegmentMiddlePoint,
                PointF additionalGeometryBoundsBottomPoint,
                PointF additionalGeometryBoundsTopPoint,
                float additionalGeometryHeight) {
            // Always checks the top bounds point, whatever the index, mirroring the drawer's
            // top-side arcs on every token.
            checkSegmentIntersection(additionalGeometrySegmentPoints,
                    additionalGeometryBoundsTopPoint);
        }
    }
}
