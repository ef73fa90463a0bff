package com.belronor.android.framework.map.overlay.geodata.model;

public final class GeoDataItemsFactory {

    private GeoDataItemsFactory() {
    }

    public static WeatherFrontBuilder createWeatherFrontBuilder() {
        return new WeatherFrontBuilderImpl();
    }

    public static PressureCenterBuilder createPressureCenterBuilder() {
        return new PressureCenterBuilderImpl();
    }

    public static TropicalModelTrackBuilder createTropicalModelBuilder() {
        return new TropicalModelTrackBuilderImpl();
    }

    public static LightningBuilder createLightingBuilder() {
        return new LightningBuilderImpl();
    }

    public static StormCellBuilder createStormCellBuilder() {
        return new StormCellBuilderImpl();
    }

    public static EWSDStormCellBuilder createEWSDStormCellBuilder() {
        return new EWSDStormCellBuilderImpl();
    }

    public static BuoyBuilder createBuoyBuilder() {
        return new BuoyBuilderImpl();
    }

    public static TideBuilder createTideBuilder() {
        return new TideBuilderImpl();
    }

    public static CoastalZoneBuilder createCoastalZoneBuilder() {
        return new CoastalZoneBuilderImpl();
    }

    public static GeoDataCollectionBuilder createGeoDataCollectionBuilder() {
        return new GeoDataCollectionBuilderImpl(false);
    }

    public static GeoDataCollectionBuilder createDeclutteringGeoDataCollectionBuilder() {
        return new GeoDataCollectionBuilderImpl(true);
    }
}
