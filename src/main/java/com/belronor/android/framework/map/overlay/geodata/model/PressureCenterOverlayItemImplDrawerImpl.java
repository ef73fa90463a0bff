/*
 * A stateless singleton that draws pressure center labels. Its only override sets up the text
 * paint through PressureCenterOverlayItemImpl.initTypePaint, so the drawn text matches the paint
 * used in region matching. The creator returns the shared INSTANCE.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

class PressureCenterOverlayItemImplDrawerImpl extends AbstractTextGeoOverlayItemDrawer {

	static final GeoOverlayItemDrawer INSTANCE = new PressureCenterOverlayItemImplDrawerImpl();
	
	private PressureCenterOverlayItemImplDrawerImpl() {
	}

	@Override
	protected void initPaint(GeoOverlayItem geoOverlayItem,
			Paint textPaint, double bitmapToScreenPixelsScaleFactor,
			Context context) {
		PressureCenterOverlayItemImpl.initTypePaint(geoOverlayItem, textPaint, bitmapToScreenPixelsScaleFactor, context);
	}
	
	public static final Parcelable.Creator<GeoOverlayItemDrawer> CREATOR = new Parcelable.Creator<GeoOverlayItemDrawer>() {
		
		public GeoOverlayItemDrawer createFromParcel(Parcel source) {
			return INSTANCE;
		}

		public GeoOverlayItemDrawer[] newArray(int size) {
			return new GeoOverlayItemDrawer[size];
		}
		
	};

}
