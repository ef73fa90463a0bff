package com.belronor.android.framework.map.overlay.dataprovider;

import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.belronor.android.framework.map.settings.geodata.GeoOverlayFilter;

public final class TeSerraGeoObjectsParserFactory {

    private TeSerraGeoObjectsParserFactory() {
    }

    /**
     * The filter applies to lightning only.
     */
    public static AbstractTeSerraGeoObjectsParser createParser(final GeoDataType geoDataType,
            final String overlayIdentifier, final String overlayCategoryIdentifier,
            final boolean isDeclutteringEnabled, final GeoOverlayFilter filter) {
        switch (geoDataType) {
            case WEATHER_FRONTS:
                return new TeSerraWeatherFrontsParser(overlayIdentifier, overlayCategoryIdentifier, geoDataType,
                        isDeclutteringEnabled);
            case LIGHTNING:
                return new TeSerraLightningGeoObjectsParser(overlayIdentifier, overlayCategoryIdentifier,
                        geoDataType, isDeclutteringEnabled, filter);
            case TROPICAL_MODEL_TRACKS:
                return new TeSerraTropicalModelsParser(overlayIdentifier, overlayCategoryIdentifier, geoDataType,
                        isDeclutteringEnabled);
            case STORM_CELLS:
                return new TeSerraEWSDStormCellsParser(overlayIdentifier, overlayCategoryIdentifier, geoDataType,
                        isDeclutteringEnabled);
            case BUOYS:
                return new TeSerraBuoysParser(overlayIdentifier, overlayCategoryIdentifier, geoDataType,
                        isDeclutteringEnabled);
            case TIDES:
                return new TeSerraTidesParser(overlayIdentifier, overlayCategoryIdentifier, geoDataType,
                        isDeclutteringEnabled);
            case COASTAL_ZONES:
                return new TeSerraCoastalZonesParser(overlayIdentifier, overlayCategoryIdentifier, geoDataType,
                        isDeclutteringEnabled);
            default:
                throw new IllegalArgumentException("No parser for " + geoDataType);
        }
    }
}
