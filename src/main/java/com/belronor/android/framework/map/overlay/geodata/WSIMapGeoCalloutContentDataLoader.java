package com.belronor.android.framework.map.overlay.geodata;

import com.belronor.android.framework.exception.ConnectionException;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

import java.util.List;

/**
 * Loads the extra data a callout shows for the tapped items. Runs on a worker thread.
 */
public interface WSIMapGeoCalloutContentDataLoader {

	Object loadData(WSIMapSettingsHolder settingsHolder, List<GeoOverlayItem> items) throws ConnectionException;
}
