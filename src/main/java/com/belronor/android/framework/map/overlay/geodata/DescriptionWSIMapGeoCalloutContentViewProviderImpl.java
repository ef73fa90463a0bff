package com.belronor.android.framework.map.overlay.geodata;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.WSIMapController;
import com.belronor.android.framework.map.overlay.geodata.model.EWSDStormCellDetails;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.utils.StringsHelper;

import java.util.List;

/**
 * Callout content as text: each item's description, then the loaded storm cell details.
 */
class DescriptionWSIMapGeoCalloutContentViewProviderImpl implements WSIMapGeoCalloutContentViewProvider {

	private static final String LINE_SEPARATOR = "\n";

	@Override
	public WSIMapGeoCalloutContentView createContentView(final Context context,
			final WSIMapSettingsHolder settingsHolder, final List<GeoOverlayItem> items, final Object data,
			final Bundle savedState, final WSIMapController mapController) {
		final StringBuilder sb = new StringBuilder();
		for (GeoOverlayItem item : items) {
			final String description = item.getDescription(settingsHolder, context);
			if (description != null) {
				if (sb.length() > 0) {
					sb.append(LINE_SEPARATOR);
				}
				sb.append(description);
			}
		}
		if (data instanceof EWSDStormCellDetails) {
			final EWSDStormCellDetails details = (EWSDStormCellDetails) data;
			sb.append(LINE_SEPARATOR).append(context.getString(R.string.geo_callout_ewsd_hot_storm_index))
					.append(StringsHelper.formatFloat(details.getHotStormIndex(), "##0.0"))
					.append(LINE_SEPARATOR).append(context.getString(R.string.geo_callout_ewsd_max_hail_size))
					.append(StringsHelper.formatFloat(details.getMaxHailSize(), "##0.00"))
					.append(LINE_SEPARATOR).append(context.getString(R.string.geo_callout_ewsd_prob_of_severe_hail))
					.append(Math.round(details.getProbOfSevereHail())).append('%')
					.append(LINE_SEPARATOR).append(context.getString(R.string.geo_callout_ewsd_max_dbz))
					.append(Math.round(details.getMaxDBZ()));
		}
		final TextView textView = new TextView(context);
		textView.setText(sb.toString());
		return new WSIMapGeoCalloutContentView(textView, settingsHolder, savedState);
	}
}
