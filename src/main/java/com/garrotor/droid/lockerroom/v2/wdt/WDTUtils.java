/*
 * Converts the string values of static links into location types and selected tabs, and turns
 * WDTLocation objects to and from JSON. Link values are matched without regard to case, and
 * anything empty or unknown falls back to a default, with only the unknown ones logged. The
 * writers nest the city fields under one key next to the view type, and the readers expect that
 * same shape, so the private key fields tie both sides together. Read failures give null for a
 * single location and a possibly shorter or empty list for an array.
 */
package com.garrotor.droid.lockerroom.v2.wdt;

import android.text.TextUtils;

import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTForecastCity;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTLocation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WDTUtils {

    /**
     * SOURCE retention: these annotations only mark which strings a String parameter or return
     * value may hold and are not kept at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LocationType{
        public static final String LOCK = "lock";
        public static final String PRIORITY = "priority";
        public static final String CURRENT = "current";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SelectedTab{
        public static final String RADAR = "radar";
        public static final String DAILY = "daily";
        public static final String HOURLY = "hourly";
    }

    public static final String DEFAULT_LOCATION_TYPE = LocationType.CURRENT;
    public static final String DEFAULT_SELECTED_TAB = SelectedTab.DAILY;

    /**
     * JSON keys shared by the writers and readers below; renaming one makes data written under the
     * old name unreadable. stateAbbrKey holds the value of getLocationCountry.
     */
    private static String cityNameKey = "cityName";
    private static String displayNameKey = "displayName";
    private static String stateAbbrKey = "stateAbbr";
    private static String latitudeKey = "latitude";
    private static String longitudeKey = "longitude";
    private static String forecastCityKey = "WDTForecastCity";
    private static String viewTypeKey = "viewType";

    @LocationType
    public static String readLocationType(String viewType) {
        EventLogger logger = VerveApplication.getInstance().getEventLogger();
        if (!TextUtils.isEmpty(viewType)) {
            // toLowerCase makes the match case-insensitive, e.g. "Lock" returns "lock"; a null or
            // empty value skips the switch and returns current without logging.
            switch (viewType.toLowerCase()) {
                case LocationType.CURRENT:
                    return LocationType.CURRENT;
                case LocationType.LOCK:
                    return LocationType.LOCK;
                case LocationType.PRIORITY:
                    return LocationType.PRIORITY;
                default:
                    logger.logDebugWeather("WDTUtils-readLocationType", "Invalid value for \"dest\" in WDT static link! Setting default.");
                    break;
            }
        }
        return LocationType.CURRENT;
    }

    @SelectedTab
    public static String readSelectedTab(String selectedTab, boolean is7InchTablet) {
        EventLogger logger = VerveApplication.getInstance().getEventLogger();
        if (!TextUtils.isEmpty(selectedTab)) {
            // Example: "RADAR" gives "daily" on a 7-inch tablet and "radar" elsewhere.
            switch (selectedTab.toLowerCase()) {
                case SelectedTab.RADAR:
                    return is7InchTablet ? SelectedTab.DAILY : SelectedTab.RADAR;
                case SelectedTab.DAILY:
                    return SelectedTab.DAILY;
                case SelectedTab.HOURLY:
                    return SelectedTab.HOURLY;
                default:
                    logger.logDebugWeather("WDTUtils-readSelectedTab", "Invalid value for \"select\" in WDT static link! Setting default.");
                    break;
            }
        }
        // Null, empty and unknown values get the same answer as a radar request: daily on a 7-inch
        // tablet, radar otherwise.
        return is7InchTablet ? SelectedTab.DAILY : SelectedTab.RADAR;
    }

    /**
     * Writes {"WDTForecastCity": {cityName, displayName, stateAbbr, latitude, longitude},
     * "viewType": ...}, the shape readJSONString expects. org.json drops a key whose value is
     * null, so a missing name leaves its key out. A JSONException, such as from a NaN coordinate,
     * makes the method return null.
     */
    public static String createJSONString(WDTLocation location) {
        String result = null;
        try {
            JSONObject newLocationJSON = new JSONObject();
            JSONObject tmpJSON = new JSONObject();

            tmpJSON.put(cityNameKey, location.getLocationName());
            tmpJSON.put(displayNameKey, location.getDisplayName());
            tmpJSON.put(stateAbbrKey, location.getLocationCountry());
            tmpJSON.put(latitudeKey, location.getLocationCoordinates().latitude);
            tmpJSON.put(longitudeKey, location.getLocationCoordinates().longitude);
            newLocationJSON.put(forecastCityKey, tmpJSON);
            newLocationJSON.put(viewTypeKey, location.getViewType());
            result = newLocationJSON.toString();
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Needs viewType, the WDTForecastCity object and both coordinates; if any is missing or not a
     * number, the JSONException makes it return null. The three names are optional and stay unset
     * when absent, matching how the writers leave out null names.
     */
    public static WDTLocation readJSONString(String JSONString) {
        WDTLocation result = null;
        try {
            JSONObject newLocationJSON = new JSONObject(JSONString);
            int viewType = newLocationJSON.getInt(viewTypeKey);
            WDTForecastCity forecastCity = new WDTForecastCity();
            JSONObject forecastCityJSON = newLocationJSON.getJSONObject(forecastCityKey);
            if (forecastCityJSON.has(cityNameKey)) {
                forecastCity.setCityName(forecastCityJSON.getString(cityNameKey));
            }
            if (forecastCityJSON.has(displayNameKey)) {
                forecastCity.setDisplayName(forecastCityJSON.getString(displayNameKey));
            }
            if (forecastCityJSON.has(stateAbbrKey)) {
                forecastCity.setStateAbbr(forecastCityJSON.getString(stateAbbrKey));
            }
            forecastCity.setLatLng(forecastCityJSON.getDouble(latitudeKey), forecastCityJSON.getDouble(longitudeKey));
            result = new WDTLocation(VerveApplication.getInstance().getApplicationContext(), forecastCity, viewType);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Writes each location in the same shape as createJSONString, in list order; an empty list
     * gives "[]". If a put fails, the element is still appended with the keys set before the
     * failure.
     */
    public static String createJSONArrayString(List<WDTLocation> locations) {
        JSONArray newLocationsJSON = new JSONArray();
        for (WDTLocation location : locations) {
            JSONObject locationJSON = new JSONObject();
            try {
                JSONObject forecastCityJSON = new JSONObject();
                forecastCityJSON.put(cityNameKey, location.getLocationName());
                forecastCityJSON.put(displayNameKey, location.getDisplayName());
                forecastCityJSON.put(stateAbbrKey, location.getLocationCountry());
                forecastCityJSON.put(latitudeKey, location.getLocationCoordinates().latitude);
                forecastCityJSON.put(longitudeKey, location.getLocationCoordinates().longitude);
                locationJSON.put(forecastCityKey, forecastCityJSON);
                locationJSON.put(viewTypeKey, location.getViewType());
            } catch (JSONException e) {
            }
            newLocationsJSON.put(locationJSON);
        }
        return newLocationsJSON.toString();
    }

    /**
     * Reads the array written by createJSONArrayString. An element that is not an object or lacks
     * a required key is skipped, so the list can be shorter than the array; input that is not a
     * JSON array gives an empty list rather than null.
     */
    public static List<WDTLocation> readJSONArrayString(String JSONArrayString) {
        List<WDTLocation> result;
        try {
            JSONArray newLocationsJSON = new JSONArray(JSONArrayString);
            result = new ArrayList<>();
            for (int i = 0; i < newLocationsJSON.length(); i++) {
                try {
                    JSONObject locationJSON = newLocationsJSON.getJSONObject(i);
                    int viewType = locationJSON.getInt(viewTypeKey);
                    WDTForecastCity forecastCity = new WDTForecastCity();
                    JSONObject forecastCityJSON = locationJSON.getJSONObject(forecastCityKey);
                    if (forecastCityJSON.has(cityNameKey)) {
                        forecastCity.setCityName(forecastCityJSON.getString(cityNameKey));
                    }
                    if (forecastCityJSON.has(displayNameKey)) {
                        forecastCity.setDisplayName(forecastCityJSON.getString(displayNameKey));
                    }
                    if (forecastCityJSON.has(stateAbbrKey)) {
                        forecastCity.setStateAbbr(forecastCityJSON.getString(stateAbbrKey));
                    }
                    forecastCity.setLatLng(forecastCityJSON.getDouble(latitudeKey), forecastCityJSON.getDouble(longitudeKey));
                    result.add(new WDTLocation(VerveApplication.getInstance().getApplicationContext(), forecastCity, viewType));
                } catch (JSONException e) {
                }
            }
        } catch (JSONException e) {
            result = new ArrayList<>();
        }
        return result;
    }
}
