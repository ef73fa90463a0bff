/*
 * Draws the warm weather front's decoration along a polyline by handing pooled token processors to
 * the tokenized weather-front drawer base class, with every token drawn as an arc toward the top
 * bounds point. The base class takes a processor through getPolylineTokenProcessorInstance and
 * returns it through releasePolylineTokenProcessor, and the pool delegate creates and resets
 * processors. Unparcelling yields the one shared INSTANCE.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.graphics.Path;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.utils.instantiation.InstancesPool;
import com.belronor.android.framework.utils.instantiation.InstancesPoolDelegate;
import com.belronor.android.framework.utils.instantiation.InstancesPoolFactory;

import java.util.List;

class WarmWeatherFrontGeoOverlayItemDrawerImpl extends
        AbstractTokenizedWeatherFrontGeoOverlayItemDrawer {

    /**
     * Pool capacity; how the pool handles more concurrent requests than this is decided by
     * InstancesPool.
     */
    private static final int TOKEN_PROCESSOR_INSTANCES_POOL_SIZE = 24;

    /**
     * Singleton also returned by CREATOR, so every warm-front drawer in use is this object.
     */
    static final GeoOverlayItemDrawer INSTANCE = new WarmWeatherFrontGeoOverlayItemDrawerImpl();

    /**
     * Static pool shared by every warm-front drawing pass, so processors are reused instead of
     * reallocated.
     */
    private static final InstancesPool<WarmWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl> TOKEN_PROCESSOR_INSTANCES_POOL = InstancesPoolFactory
            .createInstancesPool(TOKEN_PROCESSOR_INSTANCES_POOL_SIZE,
                    new WarmWeatherFrontGeoOverlayItemDrawingTokenProcessorImplInstancesPoolDelegateImpl());

    public static final Parcelable.Creator<GeoOverlayItemDrawer> CREATOR = new Parcelable.Creator<GeoOverlayItemDrawer>() {

        @Override
        public GeoOverlayItemDrawer createFromParcel(Parcel source) {
            // The parcel is not read; the singleton is returned as is.
            return INSTANCE;
        }

        @Override
        public GeoOverlayItemDrawer[] newArray(int size) {
            return new GeoOverlayItemDrawer[size];
        }
    };

    @Override
    protected AbstractTokenizedWeatherFrontGeoOverlayItemDrawer.AbstractTokenProcessor getPolylineTokenProcessorInstance() {
        // A processor taken here must come back through releasePolylineTokenProcessor, or the pool
        // keeps it marked as in use.
        return TOKEN_PROCESSOR_INSTANCES_POOL.takeInstance();
    }

    @Override
    protected void releasePolylineTokenProcessor(
            PolylineGeoOverlayItemTokinizationUtils.PolylineGeoOverlayItemTokenProcessor polylineTokenProcessor) {
        // The cast only holds for processors handed out by getPolylineTokenProcessorInstance
        // above.
        TOKEN_PROCESSOR_INSTANCES_POOL
                .notifyInstanceNotInUse((WarmWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl) polylineTokenProcessor);
    }

    private static class WarmWeatherFrontGeoOverlayItemDrawingTokenProcessorImplInstancesPoolDelegateImpl
            implements
            InstancesPoolDelegate<WarmWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl> {

        private static final String POOL_NAME = "WarmWeatherFrontGeoOverlayItemDrawingTokenProcessorImplInstancesPool";

        @Override
        public WarmWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl createInstance() {
            return new WarmWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl();
        }

        @Override
        public String getInstancesPoolName() {
            return POOL_NAME;
        }

        @Override
        public void restoreInstanceInitialState(
                WarmWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl instance) {
            // Clears state from the previous polyline so the reused processor behaves like a new
            // one.
            instance.reset();
        }
    }

    private static class WarmWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl
            extends AbstractTokenProcessor {

        /**
         * Unlike the stationary front, the index is ignored: every token gets an arc, and it bends
         * toward the top bounds point. No getTokenLineColor override appears here, so the color
         * comes from the base class.
         */
        @Override
        protected void addAdditionalGeometry(int index,
                List<PointF> additionalGeometrySegmentPoints,
                PointF additionalGeometrySegmentMiddlePoint,
                PointF additionalGeometryBoundsBottomPoint,
                PointF additionalGeometryBoundsTopPoint,
                float additionalGeometryHeight, Path additionalGeometryPath) {
            // Arcs surrounding only:
            addArcSegment(additionalGeometryPath,
                    additionalGeometrySegmentPoints,
                    additionalGeometrySegmentMiddlePoint,
                    additionalGeometryBoundsTopPoint,
                    additionalGeometryHeight);
        }
    }
}
