/*
 * A stateless singleton that matches pressure center labels against a region. Its text paint is
 * set up through the same initTypePaint as the drawer, so the measured text agrees with what is
 * drawn. Unparcelling returns the shared INSTANCE.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

class PressureCenterOverlayItemImplRegionMatcherImpl extends AbstractTextGeoOverlayItemRegionMatcher {

	@Override
	protected void initPaint(GeoOverlayItem geoOverlayItem,
			Paint textPaint, double bitmapToScreenPixelsScaleFactor,
			Context context) {
		PressureCenterOverlayItemImpl.initTypePaint(geoOverlayItem, textPaint, bitmapToScreenPixelsScaleFactor, context);
	}
	
	private PressureCenterOverlayItemImplRegionMatcherImpl() {
	}
	
	public static final Parcelable.Creator<GeoOverlayItemRegionMatcher> CREATOR = new Parcelable.Creator<GeoOverlayItemRegionMatcher>() {
		
		public GeoOverlayItemRegionMatcher createFromParcel(Parcel source) {
			return INSTANCE;
		}

		public GeoOverlayItemRegionMatcher[] newArray(int size) {
			return new GeoOverlayItemRegionMatcher[size];
		}
		
	};
	
	static final GeoOverlayItemRegionMatcher INSTANCE = new PressureCenterOverlayItemImplRegionMatcherImpl();
	
}
