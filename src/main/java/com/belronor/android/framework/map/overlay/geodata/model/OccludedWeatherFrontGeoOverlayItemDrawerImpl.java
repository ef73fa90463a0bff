package com.belronor.android.framework.map.overlay.geodata.model;

import android.graphics.Path;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.utils.instantiation.InstancesPool;
import com.belronor.android.framework.utils.instantiation.InstancesPoolDelegate;
import com.belronor.android.framework.utils.instantiation.InstancesPoolFactory;

import java.util.List;

/**
 * Drawer for occluded fronts: triangles and semicircles alternate on the top-bound side.
 */
class OccludedWeatherFrontGeoOverlayItemDrawerImpl extends
        AbstractTokenizedWeatherFrontGeoOverlayItemDrawer {

    private static final int TOKEN_PROCESSOR_INSTANCES_POOL_SIZE = 24;

    static final GeoOverlayItemDrawer INSTANCE = new OccludedWeatherFrontGeoOverlayItemDrawerImpl();

    private static final InstancesPool<OccludedWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl> TOKEN_PROCESSOR_INSTANCES_POOL = InstancesPoolFactory
            .createInstancesPool(TOKEN_PROCESSOR_INSTANCES_POOL_SIZE,
                    new OccludedWeatherFrontGeoOverlayItemDrawingTokenProcessorImplInstancesPoolDelegateImpl());

    public static final Parcelable.Creator<GeoOverlayItemDrawer> CREATOR = new Parcelable.Creator<GeoOverlayItemDrawer>() {

        @Override
        public GeoOverlayItemDrawer createFromParcel(Parcel source) {
            return INSTANCE;
        }

        @Override
        public GeoOverlayItemDrawer[] newArray(int size) {
            return new GeoOverlayItemDrawer[size];
        }
    };

    @Override
    protected AbstractTokenizedWeatherFrontGeoOverlayItemDrawer.AbstractTokenProcessor getPolylineTokenProcessorInstance() {
        return TOKEN_PROCESSOR_INSTANCES_POOL.takeInstance();
    }

    @Override
    protected void releasePolylineTokenProcessor(
            PolylineGeoOverlayItemTokinizationUtils.PolylineGeoOverlayItemTokenProcessor polylineTokenProcessor) {
        TOKEN_PROCESSOR_INSTANCES_POOL
                .notifyInstanceNotInUse((OccludedWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl) polylineTokenProcessor);
    }

    private static class OccludedWeatherFrontGeoOverlayItemDrawingTokenProcessorImplInstancesPoolDelegateImpl
            implements
            InstancesPoolDelegate<OccludedWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl> {

        private static final String POOL_NAME = "OccludedWeatherFrontGeoOverlayItemDrawingTokenProcessorImplInstancesPool";

        @Override
        public OccludedWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl createInstance() {
            return new OccludedWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl();
        }

        @Override
        public String getInstancesPoolName() {
            return POOL_NAME;
        }

        @Override
        public void restoreInstanceInitialState(
                OccludedWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl instance) {
            instance.reset();
        }
    }

    private static class OccludedWeatherFrontGeoOverlayItemDrawingTokenProcessorImpl
            extends AbstractTokenProcessor {
        @Override
        protected void addAdditionalGeometry(int index,
                List<PointF> additionalGeometrySegmentPoints,
                PointF additionalGeometrySegmentMiddlePoint,
                PointF additionalGeometryBoundsBottomPoint,
                PointF additionalGeometryBoundsTopPoint,
                float additionalGeometryHeight, Path additionalGeometryPath) {
            if (index % 2 == 0) {
                addClosingSegment(additionalGeometryPath,
                        additionalGeometrySegmentPoints,
                        additionalGeometryBoundsTopPoint);
            } else {
                addArcSegment(additionalGeometryPath,
                        additionalGeometrySegmentPoints,
                        additionalGeometrySegmentMiddlePoint,
                        additionalGeometryBoundsTopPoint,
                        additionalGeometryHeight);
            }
        }
    }
}
