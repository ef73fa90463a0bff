/*
 * Prepares the coastal callout's single-item view. It tints the row with the first item's polygon
 * fill colour at reduced alpha, picks a readable text colour, and shows the description passed in
 * as data. The content view is created only when data is a String; otherwise prepareContentView
 * returns null after the colours are applied.
 */
package com.belronor.android.framework.map.overlay.geodata;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.WSIMapController;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.utils.ResourceUtils;

import java.util.List;

class CoastalWSIMapGeoCalloutContentSingleItemViewProviderImpl extends
		AbstractWSIMapGeoCalloutContentViewProviderImpl {
	/**
	 * Alpha on a 0–255 scale, so 128 makes the row tint about half transparent.
	 */
	private final static int ROW_BACKGROUND_ALPHA = 128;

	@Override
	protected int getGeoCalloutContentViewLayout() {
		return R.layout.geo_callout_coastal_content_layout;
	}

	@Override
	protected WSIMapGeoCalloutContentView prepareContentView(View geoCalloutView, WSIMapSettingsHolder settingsManager, List<GeoOverlayItem> items,
			Object data, Bundle savedState, WSIMapController mapController) {
		WSIMapGeoCalloutContentView contentView = null;

		// Only the first item is read, so items must be non-empty and that item must be a polygon
		// overlay item.
		int backgroundColor = ResourceUtils.applyAlpha(items.get(0).asPolygonOverlayItem()
				.getStyle(settingsManager).fillColor,
				ROW_BACKGROUND_ALPHA);
		geoCalloutView.findViewById(R.id.gc_coastal_row).setBackgroundColor(
				backgroundColor);

		// select text color based on the computed background color
		backgroundColor = ResourceUtils.blendColors(backgroundColor, ContextCompat.getColor(
				geoCalloutView.getContext(), R.color.geo_callout_background));
		int textColor = ResourceUtils.getTextColor(backgroundColor);

		TextView descTextView = (TextView) geoCalloutView
				.findViewById(R.id.geo_callout_costal_desc);
		descTextView.setTextColor(textColor);

		if (data instanceof String) {
			descTextView.setText((String) data);
			contentView = new WSIMapGeoCalloutContentView(geoCalloutView, settingsManager, savedState);
		}

		return contentView;
	}

}
