package com.belronor.android.framework.map.overlay.geodata;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.belronor.android.framework.map.overlay.WSIMapController;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

import java.util.List;

abstract class AbstractWSIMapGeoCalloutContentViewProviderImpl implements WSIMapGeoCalloutContentViewProvider {

	protected abstract int getGeoCalloutContentViewLayout();

	protected abstract WSIMapGeoCalloutContentView prepareContentView(View geoCalloutView,
			WSIMapSettingsHolder settingsManager, List<GeoOverlayItem> items, Object data, Bundle savedState,
			WSIMapController mapController);

	@Override
	public WSIMapGeoCalloutContentView createContentView(final Context context,
			final WSIMapSettingsHolder settingsHolder, final List<GeoOverlayItem> items, final Object data,
			final Bundle savedState, final WSIMapController mapController) {
		final View view = LayoutInflater.from(context).inflate(getGeoCalloutContentViewLayout(), null);
		return prepareContentView(view, settingsHolder, items, data, savedState, mapController);
	}
}
