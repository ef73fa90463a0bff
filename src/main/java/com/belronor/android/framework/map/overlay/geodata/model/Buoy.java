package com.belronor.android.framework.map.overlay.geodata.model;

/**
 * A buoy's latest report; values are the texts of the report ("*" when the buoy gave none).
 */
public interface Buoy extends GeoObject {

    String getName();

    String getDate();

    String getTime();

    String getTemp();

    String getFeelsLike();

    String getDewpt();

    String getHumidity();

    String getWaterTemp();

    String getVisibility();

    String getWindSpeed();

    String getGustSpeed();

    String getWaveHt();

    String getWavePd();

    String getPressure();
}
