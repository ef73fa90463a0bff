package com.belronor.android.framework.map.overlay.geodata;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belronor.android.framework.map.overlay.WSIMapController;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

import java.util.List;

/**
 * Callout content listing the tapped items, one row each; the layout's list is android:id/list.
 */
abstract class AbstractWSIMapGeoCalloutContentListViewProviderImpl extends
		AbstractWSIMapGeoCalloutContentViewProviderImpl {

	protected abstract ListAdapter createListAdapter(Context context, WSIMapSettingsHolder settingsManager,
			List<GeoOverlayItem> items);

	@Override
	protected WSIMapGeoCalloutContentView prepareContentView(final View geoCalloutView,
			final WSIMapSettingsHolder settingsManager, final List<GeoOverlayItem> items, final Object data,
			final Bundle savedState, final WSIMapController mapController) {
		final ListView listView = (ListView) geoCalloutView.findViewById(android.R.id.list);
		listView.setAdapter(createListAdapter(geoCalloutView.getContext(), settingsManager, items));
		return new WSIMapGeoCalloutContentView(geoCalloutView, settingsManager, savedState);
	}
}
