/*
 * Draws the stationary weather front's decoration along a polyline by handing pooled token
 * processors to the tokenized weather-front drawer base class, with even tokens drawn as triangles
 * and odd tokens as arcs. The base class takes a processor through
 * getPolylineTokenProcessorInstance and gives it back through releasePolylineTokenProcessor. The
 * pool delegate creates processors and resets them for reuse. Unparcelling always yields the one
 * shared INSTANCE, so every drawer of this kind is the same object.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.utils.instantiation.InstancesPool;
import com.belronor.android.framework.utils.instantiation.InstancesPoolDelegate;
import com.belronor.android.framework.utils.instantiation.InstancesPoolFactory;

import java.util.List;

class StationaryWeatherFrontGeoOverlayItemDrawerImpl extends
        AbstractTokenizedWeatherFrontGeoOverlayItemDrawer {

    /**
     * Capacity given to the pool factory; what happens when more processors than this are taken at
     * once is decided by InstancesPool.
     */
    private static final int TOKEN_PROCESSOR_INSTANCES_POOL_SIZE = 24;

    /**
     * Shared singleton, also returned by CREATOR, so callers never need to build their own drawer.
     */
    static final GeoOverlayItemDrawer INSTANCE = new StationaryWeatherFrontGeoOverlayItemDrawerImpl();

    /**
     * Static pool shared by every use of this drawer, so processors are reused across polylines
     * instead of being allocated per drawing pass.
     */
    private static final InstancesPool<StationaryWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl> TOKEN_PROCESSOR_INSTANCES_POOL = InstancesPoolFactory
            .createInstancesPool(TOKEN_PROCESSOR_INSTANCES_POOL_SIZE,
                    new StationaryWeatherFrontGeoOverlayItemDrawingTokenProcessorImplInstancesPoolDelegateImpl());

    public static final Parcelable.Creator<GeoOverlayItemDrawer> CREATOR = new Parcelable.Creator<GeoOverlayItemDrawer>() {

        @Override
        public GeoOverlayItemDrawer createFromParcel(Parcel source) {
            // The parcel contents are not read; deserializing always returns the singleton rather
            // than a new drawer.
            return INSTANCE;
        }

        @Override
        public GeoOverlayItemDrawer[] newArray(int size) {
            return new GeoOverlayItemDrawer[size];
        }
    };

    @Override
    protected AbstractTokenizedWeatherFrontGeoOverlayItemDrawer.AbstractTokenProcessor getPolylineTokenProcessorInstance() {
        // Every processor taken here must be passed back to releasePolylineTokenProcessor, or the
        // pool keeps treating it as in use.
        return TOKEN_PROCESSOR_INSTANCES_POOL.takeInstance();
    }

    @Override
    protected void releasePolylineTokenProcessor(
            PolylineGeoOverlayItemTokinizationUtils.PolylineGeoOverlayItemTokenProcessor polylineTokenProcessor) {
        // The cast assumes the processor came from getPolylineTokenProcessorInstance above; a
        // processor of any other class would throw ClassCastException here.
        TOKEN_PROCESSOR_INSTANCES_POOL
                .notifyInstanceNotInUse((StationaryWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl) polylineTokenProcessor);
    }

    /**
     * Tells the pool how to create, name and reset stationary-front drawing processors.
     */
    private static class StationaryWeatherFrontGeoOverlayItemDrawingTokenProcessorImplInstancesPoolDelegateImpl
            implements
            InstancesPoolDelegate<StationaryWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl> {

        private static final String POOL_NAME = "StationaryWeatherFrontGeoOverlayItemDrawingTokenProcessorImplInstancesPool";

        @Override
        public StationaryWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl createInstance() {
            return new StationaryWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl();
        }

        @Override
        public String getInstancesPoolName() {
            return POOL_NAME;
        }

        @Override
        public void restoreInstanceInitialState(
                StationaryWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl instance) {
            // Clears state left by the previous polyline so a reused processor starts like a fresh
            // one.
            instance.reset();
        }
    }

    private static class StationaryWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl
            extends AbstractTokenProcessor {

        @Override
        protected void addAdditionalGeometry(int index,
                List<PointF> additionalGeometrySegmentPoints,
                PointF additionalGeometrySegmentMiddlePoint,
                PointF additionalGeometryBoundsBottomPoint,
                PointF additionalGeometryBoundsTopPoint,
                float additionalGeometryHeight, Path additionalGeometryPath) {
            // Token parity picks the shape, so shapes alternate along the line: indices 0, 1, 2, 3
            // give triangle, arc, triangle, arc. Triangles close toward the top bounds point and
            // arcs bend toward the bottom point, putting them on opposite sides of the line.
            if (index % 2 == 0) {
                // Triangle:
                addClosingSegment(additionalGeometryPath,
                        additionalGeometrySegmentPoints,
                        additionalGeometryBoundsTopPoint);
            } else {
                // Arc surrounding:
                addArcSegment(additionalGeometryPath,
                        additionalGeometrySegmentPoints,
                        additionalGeometrySegmentMiddlePoint,
                        additionalGeometryBoundsBottomPoint,
                        additionalGeometryHeight);
            }
        }

        @Override
        protected int getTokenLineColor(Context context, int index) {
            // Color follows the same parity as the geometry in addAdditionalGeometry, so triangles
            // (even) are blue and arcs (odd) are red.
            return index % 2 == 0 ? Color.BLUE : Color.RED;
        }
    }
}
