/*
 * A chained builder: each setter stores its value and returns this. build creates a
 * PressureCenterImpl from the stored values, together with the geoDataType and position held by
 * the parent builder. Fields left unset reach the object as null, or 0 for the pressure.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

class PressureCenterBuilderImpl extends AbstractGeoObjectBuilder implements PressureCenterBuilder {
	
	private String mValidTimeStr;
	private String mSource;
	private PressureCenterType mType;
	private int mPressureMillibars;
	
	public PressureCenterBuilderImpl() {	
	}

	public PressureCenterBuilder setGeoDataType(GeoDataType geoDataType) {
		super.setGeoDataType(geoDataType);
		return this;
	}

	public PressureCenterBuilder setPosition(LatLng position) {
		super.setPosition(position);
		return this;
	}
	
	public PressureCenterBuilder setValidTimeStr(String validTimeStr) {
		mValidTimeStr = validTimeStr;
		return this;
	}

	public PressureCenterBuilder setSource(String source) {
		mSource = source;
		return this;
	}

	public PressureCenterBuilder setType(PressureCenterType type) {
		mType = type;
		return this;
	}

	public PressureCenterBuilder setPressureMillibars(int pressureMillibars) {
		mPressureMillibars = pressureMillibars;
		return this;
	}

	/**
	 * This clears both the parent's fields and this builder's own, so one builder can build many
	 * pressure centers without values carrying over.
	 */
	public PressureCenterBuilder reset() {
		super.reset();
		mValidTimeStr = null;
		mSource = null;
		mType = null;
		mPressureMillibars = 0;
		return this;
	}

	public PressureCenter build() {
		return new PressureCenterImpl(geoDataType, position, mValidTimeStr, 
				mSource, mType, mPressureMillibars);
	}

}
