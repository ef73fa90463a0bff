package com.belronor.android.framework.map.overlay.geodata;

import android.os.Bundle;
import android.view.View;

import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

/**
 * The prepared content of a geo callout.
 */
public class WSIMapGeoCalloutContentView {

	private final View mView;

	public WSIMapGeoCalloutContentView(final View view, final WSIMapSettingsHolder settingsHolder,
			final Bundle savedState) {
		mView = view;
	}

	public View getView() {
		return mView;
	}
}
