/*
 * Tests whether a point hits a stationary weather front by running pooled token processors over
 * the polyline for the tokenized region matcher base class. Each processor checks a token's
 * segment against the top bounds point for even tokens and the bottom one for odd tokens, which
 * matches the sides the drawer uses for triangles and arcs. Processors are taken from and returned
 * to a static pool, and unparcelling yields the shared INSTANCE.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.utils.instantiation.InstancesPool;
import com.belronor.android.framework.utils.instantiation.InstancesPoolDelegate;
import com.belronor.android.framework.utils.instantiation.InstancesPoolFactory;

import java.util.List;

class StationaryWeatherFrontGeoOverlayItemRegionMatcherImpl extends
        AbstractTokenizedWeatherFrontGeoOverlayItemRegionMatcher {

    /**
     * Pool capacity; behaviour when more processors than this are in use at once is left to
     * InstancesPool.
     */
    private static final int TOKEN_PROCESSOR_INSTANCES_POOL_SIZE = 24;

    /**
     * Singleton returned by CREATOR; the matcher keeps no per-item fields of its own here.
     */
    static final GeoOverlayItemRegionMatcher INSTANCE = new StationaryWeatherFrontGeoOverlayItemRegionMatcherImpl();

    /**
     * Static pool shared by every stationary-front hit test, so matching does not allocate a
     * processor per call.
     */
    private static final InstancesPool<StationaryWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl> TOKEN_PROCESSOR_INSTANCES_POOL = InstancesPoolFactory
            .createInstancesPool(TOKEN_PROCESSOR_INSTANCES_POOL_SIZE,
                    new StationaryWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImplInstancesPoolDelegateImpl());

    public static final Parcelable.Creator<GeoOverlayItemRegionMatcher> CREATOR = new Parcelable.Creator<GeoOverlayItemRegionMatcher>() {

        @Override
        public GeoOverlayItemRegionMatcher createFromParcel(Parcel source) {
            // Ignores the parcel and returns the singleton.
            return INSTANCE;
        }

        @Override
        public GeoOverlayItemRegionMatcher[] newArray(int size) {
            return new GeoOverlayItemRegionMatcher[size];
        }
    };

    @Override
    protected AbstractTokenizedWeatherFrontGeoOverlayItemRegionMatcher.AbstractTokenProcessor getPolylineTokenProcessorInstance() {
        // Must be paired with releasePolylineTokenProcessor after matching finishes, or the
        // instance stays checked out of the pool.
        return TOKEN_PROCESSOR_INSTANCES_POOL.takeInstance();
    }

    @Override
    protected void releasePolylineTokenProcessor(
            AbstractTokenizedPolylineGeoOverlayItemRegionMatcher.RegionMatchingPolylineGeoOverlayItemTokenProcessor polylineTokenProcessor) {
        // The cast only holds for processors obtained from getPolylineTokenProcessorInstance
        // above.
        TOKEN_PROCESSOR_INSTANCES_POOL
                .notifyInstanceNotInUse((StationaryWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl) polylineTokenProcessor);
    }

    private static class StationaryWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImplInstancesPoolDelegateImpl
            implements
            InstancesPoolDelegate<StationaryWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl> {

        private static final String POOL_NAME = "StationaryWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImplInstancesPool";

        @Override
        public StationaryWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl createInstance() {
            return new StationaryWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl();
        }

        @Override
        public String getInstancesPoolName() {
            return POOL_NAME;
        }

        @Override
        public void restoreInstanceInitialState(
                StationaryWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl instance) {
            // Resets matching state from the previous polyline before the pool reuses the
            // processor.
            instance.reset();
        }
    }

    private static class StationaryWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl
            extends AbstractTokenProcessor {

        @Override
        protected void processTokenAdditionalGeometry(int index,
                List<PointF> additionalGeometrySegmentPoints,
                PointF additionalGeometrySegmentMiddlePoint,
                PointF additionalGeometryBoundsBottomPoint,
                PointF additionalGeometryBoundsTopPoint,
                float additionalGeometryHeight) {
            // Picks the same side the drawer decorates: index 0 checks the top point (triangle
            // side), index 1 the bottom point (arc side), index 2 the top again.
            final PointF checkingPoint = (index % 2 == 0) ? additionalGeometryBoundsTopPoint
                    : additionalGeometryBoundsBottomPoint;
            checkSegmentIntersection(additionalGeometrySegmentPoints,
                    checkingPoint);
        }
    }
}
