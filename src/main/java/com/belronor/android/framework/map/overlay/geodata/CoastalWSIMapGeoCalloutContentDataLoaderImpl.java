package com.belronor.android.framework.map.overlay.geodata;

import android.text.TextUtils;

import com.belronor.android.framework.exception.ConnectionException;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.map.settings.services.WSIMapServicesSettings;
import com.belronor.android.framework.utils.ServiceUtils;

import java.util.List;

/**
 * Loads the marine forecast text of the first tapped coastal zone from
 * serviceUrl + serviceId + "/coastal/" + zoneId + ".txt".
 */
class CoastalWSIMapGeoCalloutContentDataLoaderImpl implements WSIMapGeoCalloutContentDataLoader {

	@Override
	public Object loadData(final WSIMapSettingsHolder settingsHolder, final List<GeoOverlayItem> items)
			throws ConnectionException {
		final WSIMapServicesSettings services = settingsHolder.getSettings(WSIMapServicesSettings.class);
		if (TextUtils.isEmpty(services.getServicesUrl()) || TextUtils.isEmpty(services.getServiceId())) {
			throw new IllegalArgumentException("Service URL and service ID can't be empty");
		}
		return ServiceUtils.loadResourceAsString(services.getServicesUrl() + services.getServiceId() + "/coastal/"
				+ items.get(0).getGeoObject().asCoastalZone().getZoneId() + ".txt", "UTF-8");
	}
}
