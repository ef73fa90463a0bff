package com.belronor.android.framework.map.overlay.geodata;

import android.content.Context;
import android.os.Bundle;

import com.belronor.android.framework.map.overlay.WSIMapController;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

import java.util.List;

/**
 * Builds the content of a geo callout for the tapped items and the loaded data. Returns null
 * when the data can't be shown.
 */
public interface WSIMapGeoCalloutContentViewProvider {

	WSIMapGeoCalloutContentView createContentView(Context context, WSIMapSettingsHolder settingsHolder,
			List<GeoOverlayItem> items, Object data, Bundle savedState, WSIMapController mapController);
}
