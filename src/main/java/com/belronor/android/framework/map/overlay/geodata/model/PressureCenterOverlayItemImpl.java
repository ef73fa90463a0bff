/*
 * A map overlay item for a pressure center. Its label is the type's letter, and its callout
 * description lists pressure, latitude, longitude and, when present, valid time. Drawing and
 * region matching go to stateless singletons. Both of them set up their text paint through
 * initTypePaint, so the drawn text and the text used for matching share the same size, shadow and
 * colour. Unlike those singletons, unparcelling creates a new item.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.R;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.utils.DateTimeHelper;
import com.belronor.android.framework.utils.StringsHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

class PressureCenterOverlayItemImpl extends AbstractTextGeoOverlayItem {

	/**
	 * The paint setup is delegated to the item's PressureCenterType, so type-specific colour is
	 * applied along with the shared text settings.
	 */
	static void initTypePaint(GeoOverlayItem geoOverlayItem, Paint textPaint, double bitmapToScreenPixelsScaleFactor, Context context) {
		geoOverlayItem.getGeoObject().asPressureCenter().getType().initPaint(textPaint, bitmapToScreenPixelsScaleFactor, context);
	}
	
	private static final String WHITE_SPACE = " ";
	private static final String LINE_SEPARATOR = "\n";

	private PressureCenterOverlayItemImpl(Parcel source) {
		super(source);
	}

	PressureCenterOverlayItemImpl(PressureCenter pressureCenter) {
		super(pressureCenter);
	}
	
	@Override
	public String getText() {
		// The label is "L" for LOW and "H" for HIGH; a NONE type yields null.
		return getGeoObject().asPressureCenter().getType().getText();
	}

	/**
	 * The description has one entry per line, joined by "\n" with no trailing separator. The
	 * valid-time line is added only when a valid time exists.
	 */
	@Override
	public String getDescription(WSIMapSettingsHolder settingsControlManager, Context context) {
		final PressureCenter pressureCenter = getGeoObject().asPressureCenter();
		final Resources resources = context.getResources();

		StringBuilder sb = new StringBuilder();

		sb.append(context.getString(R.string.geo_callout_pc_pressure))
			.append(WHITE_SPACE)
			.append(StringsHelper.applyPressureUnitsForValue(resources, 
					pressureCenter.getPressureMillibars(), 
					settingsControlManager.getSettings(WSIMapMeasurementUnitsSettings.class)));
		sb.append(LINE_SEPARATOR);
		
		final LatLng position = pressureCenter.getPosition();
		
		sb.append(context.getString(R.string.geo_callout_pc_latitude))
			.append(WHITE_SPACE)
			.append(StringsHelper.formatFloat((float)position.latitude, "####0.00"));
		sb.append(LINE_SEPARATOR);
		
		sb.append(context.getString(R.string.geo_callout_pc_longitude))
			.append(WHITE_SPACE)
			.append(StringsHelper.formatFloat((float)position.longitude, "####0.00"));

		Date validTime = pressureCenter.getValidTime();
		if(null != validTime) {
			sb.append(LINE_SEPARATOR);
			
			sb.append(context.getString(R.string.geo_callout_pc_validtime))
				.append(WHITE_SPACE);
			// A new SimpleDateFormat is made on each call, with the pattern that
			// DateTimeHelper.chooseFormat picks from the two time-pattern resources.
			SimpleDateFormat dateFormat = new SimpleDateFormat();
			dateFormat.applyPattern(DateTimeHelper.chooseFormat(
					R.string.geo_callout_time_pattern, 
					R.string.geo_callout_time_pattern_h24, context));
			sb.append(dateFormat.format(validTime));			
		}
		return sb.toString();
	}

	
	@Override
	protected GeoOverlayItemDrawer getDrawer() {
		return PressureCenterOverlayItemImplDrawerImpl.INSTANCE;
	}
	
	
	@Override
	protected GeoOverlayItemRegionMatcher getRegionMatcher() {
		return PressureCenterOverlayItemImplRegionMatcherImpl.INSTANCE;
	}
	

	/**
	 * The private Parcel constructor restores the item, so each unparcel yields a distinct
	 * instance.
	 */
	public static final Parcelable.Creator<PressureCenterOverlayItemImpl> CREATOR = new Parcelable.Creator<PressureCenterOverlayItemImpl>() {
		public PressureCenterOverlayItemImpl createFromParcel(Parcel source) {
			return new PressureCenterOverlayItemImpl(source);
		}

		public PressureCenterOverlayItemImpl[] newArray(int size) {
			return new PressureCenterOverlayItemImpl[size];
		}
	};

	@Override
	public boolean supportsCallout() {
		return true;
	}

}
