/*
 * A stateless singleton matches occluded weather front items against a region by lending out token
 * processors from a static pool of 24 and taking them back. getPolylineTokenProcessorInstance
 * takes a processor from the pool. releasePolylineTokenProcessor returns it, and the pool delegate
 * resets it so that the next borrower starts clean. Each processor tests a token only through its
 * top additional point. The Parcelable creator always hands back the shared INSTANCE, so
 * unparcelling never creates a second matcher.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.utils.instantiation.InstancesPool;
import com.belronor.android.framework.utils.instantiation.InstancesPoolDelegate;
import com.belronor.android.framework.utils.instantiation.InstancesPoolFactory;

import java.util.List;

class OccludedWeatherFrontGeoOverlayItemRegionMatcherImpl extends AbstractTokenizedWeatherFrontGeoOverlayItemRegionMatcher {

	@Override
	protected AbstractTokenProcessor getPolylineTokenProcessorInstance() {
		return TOKEN_PROCESSOR_INSTANCES_POOL.takeInstance();
	}
	
	@Override
	protected void releasePolylineTokenProcessor(RegionMatchingPolylineGeoOverlayItemTokenProcessor polylineTokenProcessor) {
		// The cast means only processors taken from this pool may be released here; a processor of
		// another class fails with ClassCastException.
		TOKEN_PROCESSOR_INSTANCES_POOL.notifyInstanceNotInUse((OccludedWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl) polylineTokenProcessor);
	}

	private OccludedWeatherFrontGeoOverlayItemRegionMatcherImpl() {
	}
	
	/**
	 * The pool size of 24 is the capacity passed to InstancesPoolFactory; the pool is shared by
	 * every use of this class, because INSTANCE is a singleton.
	 */
	private static final int TOKEN_PROCESSOR_INSTANCES_POOL_SIZE = 24;
	private static final InstancesPool<OccludedWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl> TOKEN_PROCESSOR_INSTANCES_POOL = InstancesPoolFactory.createInstancesPool(TOKEN_PROCESSOR_INSTANCES_POOL_SIZE, 
			new OccludedWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImplInstancesPoolDelegateImpl());
	
	private static class OccludedWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl extends AbstractTokenProcessor {
		
		private OccludedWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl() {
		}

		/**
		 * Only topAdditPoint is passed on with the additional segment's points; the middle point,
		 * bottom point, length and token index are not used for occluded fronts.
		 */
		@Override
		protected void processTokenAdditionalGeometry(int tokeIndex, List<PointF> additSegPoints, PointF middleAdditPoint, PointF bottomAdditPoint, PointF topAdditPoint, float additSegLen) {
			checkSegmentIntersection(additSegPoints, topAdditPoint);
		}
		
	}

	public static final Parcelable.Creator<GeoOverlayItemRegionMatcher> CREATOR = new Parcelable.Creator<GeoOverlayItemRegionMatcher>() {
		
		public GeoOverlayItemRegionMatcher createFromParcel(Parcel source) {
			// Nothing is read from the parcel, because the matcher holds no state; every
			// unparcelled reference resolves to the same singleton.
			return INSTANCE;
		}

		public GeoOverlayItemRegionMatcher[] newArray(int size) {
			return new GeoOverlayItemRegionMatcher[size];
		}
		
	};
	
	static final GeoOverlayItemRegionMatcher INSTANCE = new OccludedWeatherFrontGeoOverlayItemRegionMatcherImpl();
	
	private static class OccludedWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImplInstancesPoolDelegateImpl implements InstancesPoolDelegate<OccludedWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl> {
		
		private static final String POOL_NAME = "OccludedWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImplInstancesPool";

		public OccludedWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImplInstancesPoolDelegateImpl() {
		}
		
		public String getInstancesPoolName() {
			return POOL_NAME;
		}

		public OccludedWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl createInstance() {
			return new OccludedWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl();
		}

		/**
		 * Called when an instance goes back to the pool, so that no matching state from an earlier
		 * polyline leaks into the next borrower.
		 */
		public void restoreInstanceInitialState(
				OccludedWeatherFrontGeoOverlayItemRegionMatchingTokenProcessorImpl tokenProcessor) {
			tokenProcessor.reset();
		}
		
	}
	
}
