/*
 * Maps a weather property list onto the WDTWeatherData model: location, current conditions, then
 * hourly and daily forecast lists. Absent numeric fields get sentinel values, a few strings
 * default to "null", and the other strings stay null. A null stream yields an empty WDTWeatherData
 * without parsing.
 */
package com.garrotor.droid.lockerroom.v2.wdt.parse;

import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherDataCurrent;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherDataDaily;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherDataHourly;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherLocation;

import java.io.InputStream;

public class WDTWeatherParser
{    
    /**
     * Sentinels stored in place of absent values; being public, readers of the model can compare
     * fields against them.
     */
    public static final String NULL_ITEM_STRING = "null";
    public static final int NULL_ITEM_INT = -999;
    public static final double NULL_ITEM_DOUBLE = -999.9;
    
    private static final String HOURLY_KEY = "hourly";
    private static final String DAILY_KEY = "daily";

    public static WDTWeatherData parseWDTWeatherData(InputStream is)
    {
        WDTWeatherData weatherData = new WDTWeatherData();
        
        if (is == null)
        {
            return weatherData;
        }
        
        PListParser plparser = new PListParser(is);
        
        weatherData = new WDTWeatherData();
        
        // Dotted paths descend nested dicts, so "units.us" reads the "us" key inside the "units"
        // dict.
        weatherData.setUnits(plparser.getString("units.us"));
        
        WDTWeatherLocation wdtWeatherLocation = new WDTWeatherLocation();
        
        wdtWeatherLocation.setCity(plparser.getString("location.city"));
        wdtWeatherLocation.setTimezone(plparser.getString("location.timezone"));
        wdtWeatherLocation.setRegion(plparser.getString("location.region"));
        wdtWeatherLocation.setCountry(plparser.getString("location.country"));
        // An absent coordinate becomes -999.9; a coordinate written as an integer element throws
        // ClassCastException, since only Double values are read here.
        wdtWeatherLocation.setLat(plparser.getDouble("location.lat", WDTWeatherParser.NULL_ITEM_DOUBLE));
        wdtWeatherLocation.setLon(plparser.getDouble("location.lon", WDTWeatherParser.NULL_ITEM_DOUBLE));
        wdtWeatherLocation.setUtc_offset(plparser.getDouble("location.utc_offset", WDTWeatherParser.NULL_ITEM_DOUBLE));

        weatherData.setLocation(wdtWeatherLocation);
 
        WDTWeatherDataCurrent wdtWeatherCurrent = new WDTWeatherDataCurrent();

        wdtWeatherCurrent.setWnd_dir(plparser.getString("current.wnd_dir"));
        wdtWeatherCurrent.setWx(plparser.getString("current.wx"));
        wdtWeatherCurrent.setIcon_code(plparser.getString("current.icon_code"));
        wdtWeatherCurrent.setWnd_spd(plparser.getInteger("current.wnd_spd_mph", WDTWeatherParser.NULL_ITEM_INT));                       
        wdtWeatherCurrent.setWnd_spd(plparser.getInteger("current.wnd_spd_mph", WDTWeatherParser.NULL_ITEM_INT));                         
        // Integer getters throw ClassCastException if the plist holds a real for this key.
        wdtWeatherCurrent.setTemp(plparser.getInteger("current.temp_F", WDTWeatherParser.NULL_ITEM_INT));                        
        wdtWeatherCurrent.setRh(plparser.getInteger("current.rh", WDTWeatherParser.NULL_ITEM_INT));                         
        wdtWeatherCurrent.setApperent_temp(plparser.getInteger("current.apparent_temp_F", WDTWeatherParser.NULL_ITEM_INT));
        wdtWeatherCurrent.setDewp(plparser.getInteger("current.dewp_F", WDTWeatherParser.NULL_ITEM_INT));        
        wdtWeatherCurrent.setSfc_press(plparser.getDouble("current.sfc_pres_in", WDTWeatherParser.NULL_ITEM_DOUBLE));        
        // Sunrise and sunset default to the string "null", while the other current strings, such
        // as wnd_dir, stay null when absent.
        wdtWeatherCurrent.setSunrise(plparser.getString("current.sunrise", WDTWeatherParser.NULL_ITEM_STRING));        
        wdtWeatherCurrent.setSunset(plparser.getString("current.sunset", WDTWeatherParser.NULL_ITEM_STRING));
        
        weatherData.setWdtCurrentForecast(wdtWeatherCurrent);
        
        // getArraySize returns -1 when the key is absent, so this guard and the loop both skip a
        // missing "hourly" array.
        if (plparser.getArraySize(HOURLY_KEY) > 0)
        {
            for (int i = 0; i < plparser.getArraySize(HOURLY_KEY); i += 1)
            {
                WDTWeatherDataHourly wdtWeatherHourly = new WDTWeatherDataHourly();
                
                wdtWeatherHourly.setShorttime(plparser.getArrayString(HOURLY_KEY, i, "shorttime"));
                wdtWeatherHourly.setWnd_dir(plparser.getArrayString(HOURLY_KEY, i, "wnd_dir"));
                wdtWeatherHourly.setIcon_code(plparser.getArrayString(HOURLY_KEY, i, "icon_code"));
                wdtWeatherHourly.setTemp(plparser.getArrayInteger(HOURLY_KEY, i, "temp_F", WDTWeatherParser.NULL_ITEM_INT));
                wdtWeatherHourly.setWnd_spd(plparser.getArrayInteger(HOURLY_KEY, i, "wnd_spd_mph", WDTWeatherParser.NULL_ITEM_INT));
                try
                {
                    // epoch_UTC is stored as a string and parsed here; an absent value makes
                    // parseLong receive null and throw NumberFormatException, so missing or
                    // malformed times both become 0.
                    wdtWeatherHourly.setEpochUTC(Long.parseLong(plparser.getArrayString(HOURLY_KEY, i, "epoch_UTC")));
                } catch (NumberFormatException e)
                {
                    wdtWeatherHourly.setEpochUTC(0L);
                }
                
                weatherData.addHourlyForecast(wdtWeatherHourly);
            }
        }
                
        if (plparser.getArraySize(DAILY_KEY) > 0)
        {
            for (int i = 0; i < plparser.getArraySize(DAILY_KEY); i += 1)
            {
                WDTWeatherDataDaily wdtWeatherDaily = new WDTWeatherDataDaily();
                
                // The fields of each daily entry are read from the map at index i, and absent
                // integers such as pop become -999.
                wdtWeatherDaily.setSummary_date(plparser.getArrayString(DAILY_KEY, i, "summary_date"));
                wdtWeatherDaily.setIcon_code(plparser.getArrayString(DAILY_KEY, i, "icon_code"));
                wdtWeatherDaily.setMax_temp(plparser.getArrayInteger(DAILY_KEY, i, "max_temp_F", WDTWeatherParser.NULL_ITEM_INT));
                wdtWeatherDaily.setMin_temp(plparser.getArrayInteger(DAILY_KEY, i, "min_temp_F", WDTWeatherParser.NULL_ITEM_INT));
                wdtWeatherDaily.setPop(plparser.getArrayInteger(DAILY_KEY, i, "pop", WDTWeatherParser.NULL_ITEM_INT));
                
                // Entries are added in array order, so forecast order follows the plist.
                weatherData.addDailyForecast(wdtWeatherDaily);
            }
        }
        
        return weatherData;
    }    
}
