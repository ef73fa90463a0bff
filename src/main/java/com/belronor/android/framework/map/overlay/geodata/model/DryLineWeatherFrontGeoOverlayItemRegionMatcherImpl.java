package com.belronor.android.framework.map.overlay.geodata.model;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.utils.instantiation.InstancesPool;
import com.belronor.android.framework.utils.instantiation.InstancesPoolDelegate;
import com.belronor.android.framework.utils.instantiation.InstancesPoolFactory;

import java.util.List;

/**
 * Region matcher for dry lines: the line, then the symbol towards its top bound point.
 */
class DryLineWeatherFrontGeoOverlayItemRegionMatcherImpl extends
        AbstractTokenizedWeatherFrontGeoOverlayItemRegionMatcher {

    private static final int TOKEN_PROCESSOR_INSTANCES_POOL_SIZE = 24;

    static final GeoOverlayItemRegionMatcher INSTANCE = new DryLineWeatherFrontGeoOverlayItemRegionMatcherImpl();

    private static final InstancesPool<DryLineWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl> TOKEN_PROCESSOR_INSTANCES_POOL = InstancesPoolFactory
            .createInstancesPool(TOKEN_PROCESSOR_INSTANCES_POOL_SIZE,
                    new DryLineWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImplInstancesPoolDelegateImpl());

    public static final Parcelable.Creator<GeoOverlayItemRegionMatcher> CREATOR = new Parcelable.Creator<GeoOverlayItemRegionMatcher>() {

        @Override
        public GeoOverlayItemRegionMatcher createFromParcel(Parcel source) {
            return INSTANCE;
        }

        @Override
        public GeoOverlayItemRegionMatcher[] newArray(int size) {
            return new GeoOverlayItemRegionMatcher[size];
        }
    };

    @Override
    protected AbstractTokenizedWeatherFrontGeoOverlayItemRegionMatcher.AbstractTokenProcessor getPolylineTokenProcessorInstance() {
        return TOKEN_PROCESSOR_INSTANCES_POOL.takeInstance();
    }

    @Override
    protected void releasePolylineTokenProcessor(
            AbstractTokenizedPolylineGeoOverlayItemRegionMatcher.RegionMatchingPolylineGeoOverlayItemTokenProcessor polylineTokenProcessor) {
        TOKEN_PROCESSOR_INSTANCES_POOL
                .notifyInstanceNotInUse((DryLineWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl) polylineTokenProcessor);
    }

    private static class DryLineWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImplInstancesPoolDelegateImpl
            implements
            InstancesPoolDelegate<DryLineWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl> {

        private static final String POOL_NAME = "DryLineWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImplInstancesPool";

        @Override
        public DryLineWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl createInstance() {
            return new DryLineWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl();
        }

        @Override
        public String getInstancesPoolName() {
            return POOL_NAME;
        }

        @Override
        public void restoreInstanceInitialState(
                DryLineWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl instance) {
            instance.reset();
        }
    }

    private static class DryLineWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl
            extends AbstractTokenProcessor {

        @Override
        protected void processTokenAdditionalGeometry(int index,
                List<PointF> additionalGeometrySegmentPoints,
                PointF additionalGeometrySegmentMiddlePoint,
                PointF additionalGeometryBoundsBottomPoint,
                PointF additionalGeometryBoundsTopPoint,
                float additionalGeometryHeight) {
            checkSegmentIntersection(additionalGeometrySegmentPoints,
                    additionalGeometryBoundsTopPoint);
        }
    }
}
