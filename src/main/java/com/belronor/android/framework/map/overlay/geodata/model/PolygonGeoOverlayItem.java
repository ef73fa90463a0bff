package com.belronor.android.framework.map.overlay.geodata.model;

import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

public interface PolygonGeoOverlayItem extends GeoOverlayItem {

    /**
     * Fill and outline of a polygon item.
     */
    final class Style {
        public final int fillColor;
        public final int strokeColor;

        public Style(final int fillColor, final int strokeColor) {
            this.fillColor = fillColor;
            this.strokeColor = strokeColor;
        }
    }

    Style getStyle(WSIMapSettingsHolder settingsHolder);
}
