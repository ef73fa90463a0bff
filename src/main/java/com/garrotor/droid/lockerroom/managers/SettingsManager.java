/*
 * Stores and reads the app's user, admin and debug settings in several named Android
 * SharedPreferences files, one file per feature group, through a lazily created singleton. Every
 * plain getter and setter goes through the private read/write helpers at the bottom, which call
 * getPrefs to map a file name to a SharedPreferences object and write with apply(). A few areas
 * add their own logic: the ad preview mode switches itself off after a timeout, breaking-news
 * "seen" items are kept as a JSON array with timestamps, and ad/QA preview parameters and QA sizes
 * are kept as indexed key lists. Admin status is cached in a static flag that is refreshed when
 * the singleton is created, when the user mode changes and on reset.
 */
package com.garrotor.droid.lockerroom.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebView;

import com.garrotor.advert.AdSize;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.pushnotifications.PushHandler;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.accuweather.AccuWeatherCity;
import com.garrotor.droid.lockerroom.v2.wdt.WDTUtils;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTLocation;
import com.garrotor.droid.lockerroom.v2.wsiweather.WsiForecastCity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that manages application settings
 */
public class SettingsManager {

    /**
     * Pairs an identifier value with a label naming where it came from; in this class it is built
     * only by getAdUI.
     */
    public static class AdUI {
        private String uiValue;
        private String sourceName;

        public AdUI(String ui, String source) {
            uiValue = ui;
            sourceName = source;
        }

        public String getUi() {
            return uiValue;
        }

        public String getSource() {
            return sourceName;
        }
    }

    /**
     * Fixed set of three font sizes; the constructor is private, so FONT_SIZES holds every
     * instance, and each entry carries its array index as pos, a localized display name and a web
     * text size read from integer resources.
     */
    public static class FontSize {
        /**
         * Built during class initialization, so VerveApplication.getInstance() must already return
         * a live application when FontSize is first touched; the names come from string resources
         * and therefore depend on the current locale.
         */
        public static final FontSize FONT_SIZES[] = {
            new FontSize(0, VerveApplication.getInstance().getString(R.string.small), VerveApplication.getInstance().getResources().getInteger(R.integer.font_web_small)),
            new FontSize(1, VerveApplication.getInstance().getString(R.string.medium), VerveApplication.getInstance().getResources().getInteger(R.integer.font_web_medium)),
            new FontSize(2, VerveApplication.getInstance().getString(R.string.large), VerveApplication.getInstance().getResources().getInteger(R.integer.font_web_large))};

        public int getPos() {
            return pos;
        }

        public String getName() {
            return name;
        }

        public int getWebSize() {
            return webSize;
        }

        private int pos;
        private String name;
        private int webSize;

        private FontSize(int position, String name, int webSize) {
            this.pos = position;
            this.name = name;
            this.webSize = webSize;
        }

        /**
         * Linear scan using exact string equality; a null or unknown name matches nothing and
         * falls back to FONT_SIZES[0], so a name saved under another locale that no longer matches
         * also comes back as the first entry.
         */
        public static FontSize getObjectForName(String name) {
            FontSize result = null;
            for(FontSize fontSize : FONT_SIZES) {
                if(fontSize.getName().equals(name)) {
                    result = fontSize;
                    break;
                }
            }
            if(null == result) {
                result = FONT_SIZES[0];
            }
            return result;
        }

        /**
         * Names come out in array order, so index i of the result lines up with getPos() of the
         * same entry (0, 1, 2), which lets a picker index map straight back to FONT_SIZES.
         */
        public static String[] getFontSizeNames() {
            String[] result = new String[FONT_SIZES.length];
            for(int i = 0; i < FONT_SIZES.length; i++) {
                result[i] = FONT_SIZES[i].getName();
            }
            return result;
        }
    }

    /**
     * Each mode has a value token used to match configuration text in getEnum and a display label
     * returned by getName; setAdminCategoryLayoutMode stores the ordinal, so reordering or
     * inserting constants changes the meaning of values already saved.
     */
    public enum CategoryLayoutMode {
        THUMBNAILS("thumbnails", "Thumbnails and Titles"),
        PHOTO("photo", "Photo Centric"),
        CSS("css", "CSS");

        private String value;
        private String name;

        CategoryLayoutMode(String value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Matches by prefix in declaration order and returns the first hit, so "photo_x" gives
         * PHOTO and "thumbnails" gives THUMBNAILS; null input or no match throws
         * IllegalArgumentException, which getDefaultCategoryLayoutMode catches to choose a
         * fallback.
         */
        public static CategoryLayoutMode getEnum(String input) {
            if(null == input) {
                throw new IllegalArgumentException();
            }
            for(CategoryLayoutMode mode : CategoryLayoutMode.values()) {
                if(input.startsWith(mode.getValue())) {
                    return mode;
                }
            }
            // If we can't find one, throw an exception
            throw new IllegalArgumentException();
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Labels are listed in declaration order, so the position of a label equals the ordinal of
         * its mode, the same number setAdminCategoryLayoutMode persists.
         */
        public static String[] getNames() {
            List<String> names = new ArrayList<>();
            for(CategoryLayoutMode mode : CategoryLayoutMode.values()) {
                names.add(mode.getName());
            }
            return names.toArray(new String[names.size()]);
        }
    }

    /**
     * Saved by setUserMode as the lower-case constant name and parsed back in getUserMode after
     * upper-casing.
     */
    public enum UserMode {
        NORMAL,
        ADMIN
    }

    /**
     * Key names only need to be unique inside the file they are written to; wsiLegendShownKey,
     * wsiMapTransparencyKey and wsiSelectedLayerKey are each used in both the weather and the
     * traffic file, giving separate values per map.
     */
    private static final String videoPlayerCcOnKey = "videoplayer_cc_on";
    private static final String locationModeKey = "mode";
    private static final String lastPostalKey = "postal";
    private static final String lastLatKey = "Lat";
    private static final String lastLongKey = "Long";
    private static final String lastAccuracyKey = "locAccuracy";
    private static final String lastTimeKey = "locTime";
    private static final String adminAdLatKey = "AdminAdLat";
    private static final String adminAdLongKey = "AdminAdLong";
    private static final String adminAdTimeKey = "AdminAdTime";
    private static final String adminAdFeedbackKey = "AdminAdFeedback";
    private static final String useNativePlayerKey = "UseNativePlayer";
    private static final String wsiUnitsModeKey = "wsi_units_mode";
    private static final String wsiTrafficUnitsModeKey = "wsi_units_mode_traffic";
    private static final String wsiLegendShownKey = "wsi_legend_shown";
    private static final String wsiMapTransparencyKey = "wsi_map_transparency";
    private static final String wsiTrafficIncidentsKey = "wsi_traffic_incidents";
    private static final String wsiSelectedLayerKey = "wsi_map_selected_layer";
    private static final String wsiLocationFallbackKey = "wsi_weather_location_fallback";

    private static final String wsiCityNameKey = "wsi_location_city_name";
    private static final String wsiCityIdKey = "wsi_location_city_id";
    private static final String wsiStateKey = "wsi_location_state";
    private static final String wsiStateAbbrKey = "wsi_location_state_abbreviation";
    private static final String wsiZipCodeKey = "wsi_location_zip_code";
    private static final String wsiCountryCodeKey = "wsi_location_country_code";
    private static final String wsiDefaultLocationKey = "wsi_location_def";
    private static final String appDefaultLocaleKey = "app_default_locale";
    private static final String locationDialogLastShownKey = "location_dialog_last_shown";
    private static final String userModeKey = "user_mode";
    private static final String wdtUnitsModeKey = "wdt_units_mode";
    private static final String wdtBaseLayerKey = "wdt_map_base_layer";
    private static final String wdtOverlayKey = "wdt_map_overlay";
    private static final String splashAdLastKey = "splashad_last";
    private static final String wdtMapGpsKey = "wdt_map_gps";
    private static final String wdtLegendShowKey = "wdt_legend_show";
    private static final String wdtOverlayTransparencyKey = "wdt_overlay_transparency";
    /**
     * Two keys in the WDT locations file that hold one serialized WDTLocation each, kept apart so
     * the selected location and the selected pseudo location do not overwrite each other.
     */
    private static final String wdtSelectedPseudoLocationKey = "wdt_selected:locations_pseudo_key";
    private static final String wdtSelectedLocationKey = "wdt_selected:locations_key";
    private static final String wdtAddedLocationsKey = "wdt_added_locations_key";
    private static final String wdtDefaultLocationAddedKey = "wdt_default_location_added";

    private static final String accuUnitsModeKey = "accu_units_mode";
    private static final String accuCityNameKey = "accu_city_name";
    private static final String accuAdminAreaKey = "accu_admin_area";
    private static final String accuCountryCodeKey = "accu_country_code";
    private static final String accuCountryKey = "accu_country";
    private static final String accuPostalCodeKey = "accu_postal_code";
    private static final String accuLocationIdKey = "accu_location_id";

    private static final String bnRecentDateSeenKey = "bn_recent_date_seen";
    private static final String bnSeenItemsKey = "bn_seen_items";

    private static final String rateAppInstallDateKey = "rate_app_initial_date";
    private static final String rateAppRemindDateKey = "rate_app_remind_date";
    private static final String rateAppSessionKey = "rate_app_session";
    private static final String rateAppStatusKey = "rate_app_status";
    private static final String rateAppSessionStatusKey = "rate_app_status_session";
    
    private static final String interstitialAdLastKey = "interstitial_last";
    private static final String savedNewsLastKey = "savednews_last";
    private static final String flushReportsLastKey = "flushreports_last";
    private static final String savedVideosLastKey = "savedvideos_last"; 
    private static final String savedPhotosLastKey = "savedphotos_last"; 
    private static final String fontSizeKey = "_fontsize";
    
    private static final String loginTimeKey = "login_time";
    private static final String loginPasswordKey = "login_password";
    
    private static final String autoPlayEnabledKey = "auto_play_enabled"; 
    private static final String autoPlayShownKey = "auto_play_shown";
    
    /**
     * Push keys all live in the push settings file; pushTagPrefix marks the per-tag enabled flags
     * so removeUnusedUsedPushTags can find them among the other keys.
     */
    private static final String pushVibrationKey = "PushNotificationsSettings.Vibration";
    private static final String pushSoundKey = "PushNotificationsSettings.SOUND";
    private static final String pushEnabledKey = "SettingsManager.PushNotificationsEnabled";

    private static final String pushFirstTimeKey = "PushNotificationsSettings.FirstTime";
    private static final String pushTagPrefix = "PushNotificationsTagPrefix_";
    
    private static final String cssRefreshTimeKey = "css_diagnostics_refresh_time";
    private static final String cssDiagnosticsUrlKey = "css_diagnostics_url";
    private static final String cssShowDeepLinkKey = "css_diagnostics_show_deep_link";
    private static final String cssDiagnosticsActivatedKey = "css_diagnostics_activated";
    private static final String cssAutoRefreshEnabledKey = "css_auto_refresh_enabled";
    private static final String cssAutoRefreshRestartKey = "css_auto_refresh_restart";
    
    /**
     * Ad preview parameters are stored as this prefix plus "_0", "_1" and so on, one "name|value"
     * string per index, with no gaps allowed because the readers stop at the first missing index.
     */
    private static final String adPreviewParamsPrefix = "ad_preview_parameters_prefix";
    private static final String adPreviewEnabledKey = "ad_preview_enabled";
    private static final String adPreviewActivatedKey = "ad_preview_activated";
    private static final String adPreviewShowParamsOnDeepLinkKey = "ad_preview_show_parameters_on_deep_link";
    private static final String adPreviewShowScreenshotButtonKey = "ad_preview_show_screenshot_button";
    private static final String adPreviewButtonXKey = "ad_preview_show_screenshot_button_x";
    private static final String adPreviewButtonYKey = "ad_preview_show_screenshot_button_y";
    private static final String adPreviewActivationTimeKey = "ad_preview_activation_start_time_ms";
    
    private static final String qaPreviewActivatedKey = "qa_preview_activated";
    private static final String verveInChainKey = "adunit_verve_in_chain_enabled";
    private static final String dfpInChainKey = "adunit_dfp_in_chain_enabled";
    private static final String adxInChainKey = "adunit_adx_in_chain_enabled";
    /**
     * QA preview keys are built from these prefixes plus ad unit, size and index by qaParamsKey,
     * qaSizeKey and qaSizeCountKey near the end of the class.
     */
    private static final String qaPreviewParamsPrefix = "qa_preview_parameters_";
    private static final String qaPreviewSizesPrefix = "qa_preview_sizes_";
    private static final String qaPreviewSizesCountPrefix = "qa_preview_sizes_count_";
    private static final String qaPreviewShowDeepLinkKey = "qa_preview_show_deep_link";
    
    
    // Admin stuff
    private static final String adminPrefsName = "Admin";
    /**
     * Stored in the "Admin" file together with the user mode, so reset wipes them along with the
     * admin status.
     */
    private static final String diagnosticsEndpointKey = "Admin_AdminDiagnosticsEndpoint";
    private static final String diagnosticsEventLoggerKey = "Admin_DiagnosticsEventLogger";
    private static final String showLoggerOnDeepLinkKey = "Admin_ShowLoggerOnDeepLink";
    private static final String adminCategoryLayoutModeKey = "AdminCategoryLayoutMode";
    private static final String adminCategoryLayoutModeTabletKey = "AdminCategoryLayoutModeTablet";
    
    // Preference names
    private static final String locationPrefsName = "LocationMode";
    /**
     * reset clears most of these files, but the wsiTraffic, RateApp, LoginPreferences and verveapi
     * files are left untouched, and in the WDT locations file only the added-locations list is
     * overwritten.
     */
    private static final String accuWeatherPrefsName = "AccuWeather";
    private static final String wdtWeatherPrefsName = "WDTWeather";
    private static final String wdtLocationsPrefsName = "WDTWeather_locations";
    private static final String wsiWeatherPrefsName = "WsiWeather";
    private static final String wsiTrafficPrefsName = "WsiTraffic";
    /**
     * Not a real file name: getPrefs maps this name to the application's default shared
     * preferences, so values written under it also live in the file that reset clears with
     * PreferenceManager.
     */
    private static final String defaultPrefsName = "DefaultPreferences";
    private static final String locationDialogPrefsName = "LocationDialog";
    private static final String rateAppPrefsName = "RateApp";
    private static final String breakingNewsPrefsName = "BreakingNews";
    private static final String autoPlayPrefsName = "auto_play_config";
    private static final String verveApiPrefsName = "verveapi";
    private static final String pushPrefsName = "PushNotificationsSettings";
    private static final String loginPrefsName = "LoginPreferences";
    
    private static final String adPreviewPrefsName = "AdPreviewSettings";
    private static final String qaPreviewPrefsName = "QAPreviewSettings";

    
    // Common values
    private static final int adPreviewTimeoutMs = 600000; 
    private static final boolean falseFlag = false;
    private static final String zeroValue = "0";
    private static final String normalUserModeValue = "normal";
    
    /**
     * Aliases of the key constants above, so the same stored values are reached under either name.
     */
    private static final String fontSizeName = fontSizeKey;
    
    private static final String activeUserModeName = userModeKey;

    // Admin flag
    private static boolean adminFlag = false;
    
    // Singleton
    private static volatile SettingsManager instance = null;

    /**
     * Get an instance of this manager
     * @return An instance of this manager
     */
    public static SettingsManager getInstance() {
        // On the first call the instance is created and then refreshAdminMode runs; that order is
        // required because refreshAdminMode reads the user mode through the instance field.
        if(null == instance) {
            synchronized (SettingsManager.class) {
                instance = new SettingsManager();
            }
            refreshAdminMode();
        }
        return instance;
    }
    
    /**
     * Sets the cached admin flag and turns WebView remote debugging on only for admins; the API
     * level check is needed because setWebContentsDebuggingEnabled exists only from KitKat.
     */
    private static void refreshAdminMode() {
    	adminFlag = instance.getUserMode() == UserMode.ADMIN;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(adminFlag);
		}
    }
    
    /**
     * Resets most settings to their defaults; a call made later to any getter returns its default
     * value.
     */
    public void reset() {
        clearPrefs(locationPrefsName);
        clearPrefs(accuWeatherPrefsName);
        clearPrefs(wsiWeatherPrefsName);
        clearPrefs(wdtWeatherPrefsName);
        clearPrefs(locationDialogPrefsName);
        clearPrefs(breakingNewsPrefsName);
        clearPrefs(qaPreviewPrefsName);
        clearPrefs(adPreviewPrefsName);
        clearPrefs(autoPlayPrefsName);
        clearPrefs(pushPrefsName);
        clearPrefs(adminPrefsName);
        // Runs after the Admin file is cleared, so the stored user mode is gone, getUserMode falls
        // back to "normal" and the cached flag and WebView debugging switch off.
        refreshAdminMode();
        // The WDT locations file is not cleared here; only its added-locations list is set to "",
        // which getWDTAddedLocations then passes to WDTUtils unchanged.
        writeString(wdtLocationsPrefsName, wdtAddedLocationsKey, "");
        VerveApplication app = VerveApplication.getInstance();
        // Clears the default preferences file, which also holds every value written under
        // defaultPrefsName (font size, locale, ad and saved-item timestamps, CC flag) and the app
        // launch counter.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().apply();
        app.getConfiguration().getPublisher().resetPublisherSpecificSettings();
    }
    
    /**
     * Set the last location mode
     *
     * @param mode - location mode value
     */
    public void setLocationMode(int mode) {
    	// Stored as text and parsed back in getLocationMode; since only this method writes the
    	// key, the stored text is always a valid integer.
    	writeString(locationPrefsName, locationModeKey, String.valueOf(mode));
    }

    public int getLocationMode() {
    	// With nothing stored the default text "0" parses to mode 0.
    	return Integer.parseInt(readString(locationPrefsName, locationModeKey, zeroValue));
    }

    /**
     * Set the last postal code
     *
     * @param postal - The postal code
     */
    public void setLastPostal(String postal) {
        writeString(locationPrefsName, lastPostalKey, postal);
    }

    /**
     * Get the last postal code
     *
     * @return - postal code string
     */
    public String getLastPostal() {
        // Returns the string "0", not null, when no postal code was ever saved.
        return readString(locationPrefsName, lastPostalKey, zeroValue);
    }
    
    /**
     * SharedPreferences has no double type, so latitude and longitude are kept as text via
     * String.valueOf to keep full precision; accuracy and time fit the native float and long
     * types, and all four values go out in one apply.
     */
    public void setLastLocation(Location location) {
        SharedPreferences sharedPreferences = VerveApplication.getInstance().getSharedPreferences(locationPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(lastLatKey, String.valueOf(location.getLatitude()));
        editor.putString(lastLongKey, String.valueOf(location.getLongitude()));
        editor.putFloat(lastAccuracyKey, location.getAccuracy());
        editor.putLong(lastTimeKey, location.getTime());
        editor.apply();
    }

    @Nullable
    public Location getLastLocation() {
        SharedPreferences sharedPreferences = VerveApplication.getInstance().getSharedPreferences(locationPrefsName, Context.MODE_PRIVATE);
        Location location = null;
        // The latitude key alone decides whether a location exists; a location is rebuilt with
        // provider "Storage", and null is returned when nothing was saved or after reset cleared
        // the file.
        if (sharedPreferences.contains(lastLatKey)) {
            location = new Location("Storage");
            location.setLatitude(Double.parseDouble(sharedPreferences.getString(lastLatKey, zeroValue)));
            location.setLongitude(Double.parseDouble(sharedPreferences.getString(lastLongKey, zeroValue)));
            location.setAccuracy(sharedPreferences.getFloat(lastAccuracyKey, 0f));
            location.setTime(sharedPreferences.getLong(lastTimeKey, 0));
        }

        return location;
    }

    /**
     * Get the default locale
     */
    public String getDefaultLocale() {
        // Empty string when no default locale has been set.
        return readString(defaultPrefsName, appDefaultLocaleKey, "");
    }
    
    /**
     * Set the default locale
     */
    public void setDefaultLocale(String locale) {
        writeString(defaultPrefsName, appDefaultLocaleKey, locale);
    }
    
    public void setPseudoUrlLoginTime(long time) {
        writeLong(loginPrefsName, loginTimeKey, time);
    }
    
    public long getPseudoURLLoginTime() {
        // 0 means no login time has been stored.
        return readLong(loginPrefsName, loginTimeKey, 0);
    }
    
    public void setPseudoURLLoginLastPassword(String password) {
        writeString(loginPrefsName, loginPasswordKey, password);
    }
    
    public String getPseudoURLLoginLastPassword() {
        return readString(loginPrefsName, loginPasswordKey, "");
    }
    
    /**
     * Sets locations lists.
     * @param list Locations list.
     */
    public void setWDTAddedLocations(List<WDTLocation> list) {
        // The list is turned into a single JSON array string by WDTUtils and kept under one key.
        writeString(wdtLocationsPrefsName, wdtAddedLocationsKey, WDTUtils.createJSONArrayString(list));
    }
    
    /**
     * Get the locations list.
     * @return Locations list
     */
    public List<WDTLocation> getWDTAddedLocations() {
        // After reset or before any save the stored text is "", which is handed to
        // WDTUtils.readJSONArrayString as-is; the result for that case is decided there.
        String value = readString(wdtLocationsPrefsName, wdtAddedLocationsKey, "");
        return WDTUtils.readJSONArrayString(value);
    }
    
    public void setWDTDefaultLocationAdded(boolean added) {
        writeBoolean(wdtLocationsPrefsName, wdtDefaultLocationAddedKey, added);
    }
    
    public boolean wasWDTDefaultLocationAdded() {
        return readBoolean(wdtLocationsPrefsName, wdtDefaultLocationAddedKey, falseFlag);
    }
    
    /**
     * Sets location selected in find location. Creates a copy.
     * @param location The location.
     */
    public void setWDTSelectedLocation(WDTLocation location) {
        writeString(wdtLocationsPrefsName, wdtSelectedLocationKey, WDTUtils.createJSONString(location));
    }
    
    /**
     * Get location selected in find location. Creates a copy.
     * @return The location.
     */
    @Nullable
    public WDTLocation getWDTSelectedLocation() {
        String value = readString(wdtLocationsPrefsName, wdtSelectedLocationKey, "");
        WDTLocation result = null;
        // An empty stored value means nothing was selected, so null is returned without calling
        // the JSON parser.
        if (!TextUtils.isEmpty(value)) {
            result = WDTUtils.readJSONString(value);
        }

        return result;
    }
    
    /**
     * Sets location selected in find location. Creates a copy.
     * @param location The location.
     */
    public void setWDTSelectedPseudoLocation(WDTLocation location) {
        // Same serialization as setWDTSelectedLocation but under its own key, so the two
        // selections are independent.
        writeString(wdtLocationsPrefsName, wdtSelectedPseudoLocationKey, WDTUtils.createJSONString(location));
    }
    
    /**
     * Get location selected in find location. Creates a copy.
     * @return The location.
     */
    @Nullable
    public WDTLocation getWDTSelectedPseudoLocation() {
        // Returns null when the pseudo location was never set; otherwise the JSON is parsed by
        // WDTUtils into a new object.
        String value = readString(wdtLocationsPrefsName, wdtSelectedPseudoLocationKey, "");
        WDTLocation result = null;
        if (!TextUtils.isEmpty(value)) {
            result = WDTUtils.readJSONString(value);
        }

        return result;
    }

    public void setWDTWeatherUnitsMode(int mode) {
        writeInt(wdtWeatherPrefsName, wdtUnitsModeKey, mode);
    }
    
	public int getWDTWeatherUnitsMode() {
    	// 0 when no units mode has been saved.
    	return readInt(wdtWeatherPrefsName, wdtUnitsModeKey, 0);
    }
	
    public String getWDTMapBaseLayer() {
        // The base layer text is the stored parameter value itself, with this fixed default when
        // the key is absent.
        return readString(wdtWeatherPrefsName, wdtBaseLayerKey, "lowaltradarcontours");
    }
    
    public void setWDTMapBaseLayer(String defaultBaseLayerParam) {
        writeString(wdtWeatherPrefsName, wdtBaseLayerKey, defaultBaseLayerParam);
    }

    public String getWDTMapOverlay() {
        return readString(wdtWeatherPrefsName, wdtOverlayKey, "overlaynone");
    }
    
    public void setWDTMapOverlay(String overlayParam) {
        writeString(wdtWeatherPrefsName, wdtOverlayKey, overlayParam);
    }
    
    public void setWDTMapTypeGPS(boolean gps) {
        writeBoolean(wdtWeatherPrefsName, wdtMapGpsKey, gps);
    }

    public boolean isWDTRMapTypeGPS() {
        return readBoolean(wdtWeatherPrefsName, wdtMapGpsKey, falseFlag);
    }
    
    public void setWDTLegendEnabled(boolean enabled) {
        writeBoolean(wdtWeatherPrefsName, wdtLegendShowKey, enabled);
    }

    public boolean isWDTLegendEnabled() {
        // The legend shows by default until it is explicitly turned off.
        return readBoolean(wdtWeatherPrefsName, wdtLegendShowKey, true);
    }

    public void setWDTOverlayTransparency(int transparency) {
        writeInt(wdtWeatherPrefsName, wdtOverlayTransparencyKey, transparency);
    }
    
    public int getWDTOverlayTransparency() {
        // 40 is the transparency used until a value is saved.
        return readInt(wdtWeatherPrefsName, wdtOverlayTransparencyKey, 40);
    }

    /*
     * AccuWeather Preferences
     */
    
    public void setAccuWeatherUnitsMode(int mode) {
        writeInt(accuWeatherPrefsName, accuUnitsModeKey, mode);
    }

    public int getAccuWeatherUnitsMode() {
        return readInt(accuWeatherPrefsName, accuUnitsModeKey, 0);
    }

    /**
     * All six fields go through one editor and one apply, so they are stored together rather than
     * as six separate writes.
     */
    public void setAccuWeatherLocation(AccuWeatherCity city) {
    	SharedPreferences.Editor editor = getPrefs(accuWeatherPrefsName).edit();
		editor.putString(accuCityNameKey, city.getCity());
		editor.putString(accuAdminAreaKey, city.getAdminArea());
		editor.putString(accuCountryCodeKey, city.getCountryCode());
		editor.putString(accuCountryKey, city.getCountry());
		editor.putString(accuLocationIdKey, city.getLocationId());
		editor.putString(accuPostalCodeKey, city.getPostalCode());
		editor.apply();
    }

    /**
     * Removes exactly the six keys written by setAccuWeatherLocation, which makes
     * getAccuWeatherLocation return null again.
     */
    public void clearAccuWeatherLocation() {
        SharedPreferences.Editor editor = getPrefs(accuWeatherPrefsName).edit();
		editor.remove(accuCityNameKey);
		editor.remove(accuAdminAreaKey);
		editor.remove(accuCountryCodeKey);
		editor.remove(accuCountryKey);
		editor.remove(accuLocationIdKey);
		editor.remove(accuPostalCodeKey);
		editor.apply();
    }
    
    public AccuWeatherCity getAccuWeatherLocation() {
    	AccuWeatherCity city = null;
    	SharedPreferences prefs = getPrefs(accuWeatherPrefsName);
    	// The location id key alone decides whether a city exists; any other field that is missing
    	// comes back as "".
    	if(prefs.contains(accuLocationIdKey)) {
    		city = new AccuWeatherCity();
    		city.setCity(prefs.getString(accuCityNameKey, ""));
    		city.setAdminArea(prefs.getString(accuAdminAreaKey, ""));
    		city.setCountryCode(prefs.getString(accuCountryCodeKey, ""));
    		city.setCountry(prefs.getString(accuCountryKey, ""));
    		city.setLocationId(prefs.getString(accuLocationIdKey, ""));
    		city.setPostalCode(prefs.getString(accuPostalCodeKey, ""));
    	}
    	return city;
    }
    
    /**
     * Set weather units mode setting.
     * @param mode Units mode.
     */
    public void setWsiWeatherUnitsMode(int mode) {
        writeInt(wsiWeatherPrefsName, wsiUnitsModeKey, mode);
    }
    
    /**
     * Return weather units mode setting.
     * @return Units mode.
     */
	public int getWsiWeatherUnitsMode() {
    	return readInt(wsiWeatherPrefsName, wsiUnitsModeKey, 0);
    }
	
	/**
	 * Set traffic units mode setting.
	 * @param mode Units mode.
	 */
    public void setWsiTrafficUnitsMode(int mode) {
        writeInt(wsiTrafficPrefsName, wsiTrafficUnitsModeKey, mode);
    }
    
    /**
     * Return traffic units mode setting.
     * @return Units mode.
     */
    public int getWsiTrafficUnitsMode() {
    	return readInt(wsiTrafficPrefsName, wsiTrafficUnitsModeKey, 0);
    }
    
    /**
     * Set last location info.
     * @param city The location
     * @param isDefault True if default location selected
     */
    public void setWsiWeatherLastCity(WsiForecastCity city, boolean isDefault) {
    	// Writes the city fields and the default-location flag in one editor; the city id key is
    	// what getWsiWeatherLastCity later checks for.
    	SharedPreferences.Editor editor = getPrefs(wsiWeatherPrefsName).edit();
		editor.putString(wsiCityIdKey, city.getCityId());
		editor.putString(wsiCityNameKey, city.getCityName());
		editor.putString(wsiStateKey, city.getStateName());
		editor.putString(wsiZipCodeKey, city.getZipCode());
		editor.putString(wsiCountryCodeKey, city.getCountryCode());
		editor.putString(wsiStateAbbrKey, city.getStateAbbr());
		editor.putBoolean(wsiDefaultLocationKey, isDefault);
		editor.apply();
    }
    
    /**
     * Return previous location
     * @return Can be null, if there is no saved location
     */
    @Nullable
    public WsiForecastCity getWsiWeatherLastCity() {
    	SharedPreferences prefs = getPrefs(wsiWeatherPrefsName);
    	WsiForecastCity city = null;
    	// Returns null when no city id is stored; if the id exists but the default flag is
    	// missing, the city is treated as the default location.
    	if(prefs.contains(wsiCityIdKey)) {
    		city = new WsiForecastCity();
    		city.setCityId(prefs.getString(wsiCityIdKey, ""));
    		city.setCityName(prefs.getString(wsiCityNameKey, ""));
    		city.setStateName(prefs.getString(wsiStateKey, ""));
    		city.setZipCode(prefs.getString(wsiZipCodeKey, ""));
    		city.setCountryCode(prefs.getString(wsiCountryCodeKey, ""));
    		city.setStateAbbr(prefs.getString(wsiStateAbbrKey, ""));
    		city.setIsDefaultLocation(prefs.getBoolean(wsiDefaultLocationKey, true));
    	}
    	return city;
    }
    
    /**
	 * Enable/disable radar legend display
	 * 
	 * @param enable True to enable, false to disable
	 * @param isTraffic True if this is for the Traffic map, False if this is
	 *            for the Weather Map
	 */
    public void setWsiRadarLegendEnabled(boolean enable, boolean isTraffic) {
    	// isTraffic picks the file while the key stays the same, so the weather and traffic maps
    	// keep separate legend settings.
    	writeBoolean(isTraffic ? wsiTrafficPrefsName : wsiWeatherPrefsName, wsiLegendShownKey, enable);
    }
    
    public boolean isWsiRadarLegendEnabled(boolean isTraffic) {
        return readBoolean(isTraffic ? wsiTrafficPrefsName : wsiWeatherPrefsName, wsiLegendShownKey, true);
    }
    
    /**
     * Set transparency for weather/traffic maps
     * @param transparency
     */
    public void setWsiRadarTransparency(int transparency, boolean isTraffic) {
        writeInt(isTraffic ? wsiTrafficPrefsName : wsiWeatherPrefsName, wsiMapTransparencyKey, transparency);
    }
    
    /**
     * Return transparency value for weather/traffic maps.
     * @return Transparency
     */
    public int getWsiRadarTransparency(boolean isTraffic) {
        // Each map falls back to 40 until its own transparency has been saved.
        return readInt(isTraffic ? wsiTrafficPrefsName : wsiWeatherPrefsName, wsiMapTransparencyKey, 40);
    }
    
    /**
     * Set selected map layer name
     * @param selLayerName
     * @param isTraffic True if this is for the Traffic map, False if this is for the Weather Map
     */
    public void setWsiRadarSelectedMapLayer(String selLayerName, boolean isTraffic) {
    	writeString(isTraffic ? wsiTrafficPrefsName : wsiWeatherPrefsName, wsiSelectedLayerKey, selLayerName);
    }
    
    /**
     * Return selected map layer name
     * @return Selected map layer name, null if it has not been saved yet
     */
    @Nullable
    public String getWsiRadarSelectedMapLayer(boolean isTraffic) {
    	// Null default, so callers can tell "never chosen" apart from a stored layer name.
    	return readString(isTraffic ? wsiTrafficPrefsName : wsiWeatherPrefsName, wsiSelectedLayerKey, null);
    }
    
    /**
     * Set traffic incidents map layer mode.
     * @param enable
     */
    public void setWsiTrafficIncidentsEnabled(boolean enable) {
    	writeBoolean(wsiTrafficPrefsName, wsiTrafficIncidentsKey, enable);
    }
    
    /**
     * Check if traffic incidents map layer is enabled or not.
     * @return
     */
    public boolean isWsiTrafficIncidentsEnabled() {
    	// Traffic incidents show by default until turned off.
    	return readBoolean(wsiTrafficPrefsName, wsiTrafficIncidentsKey, true);
    }
    
    /**
     * Location Dialog stuff
     */
    public void setLocationDialogLastShown(long time) {
        // Timestamp kept in its own file, which reset clears, so the value returns to 0.
        writeLong(locationDialogPrefsName, locationDialogLastShownKey, time);
    }

    public long getLocationDialogLastShown() {
        return readLong(locationDialogPrefsName, locationDialogLastShownKey, 0);
    }
    
    /**
     * Push notifications
     */
    public void setPushNotificationTags(String[] tags) {
        // Joins the tags with ";" and stores the result under the key the current push handler
        // names; null tags store an empty string.
        PushHandler handler = VerveApplication.getInstance().getPushHandler();
        SharedPreferences.Editor editor = getPushNotificationSettings().edit();
        // Both joining branches below produce "a;b" for ["a","b"], but they handle empty tags
        // differently, and the one-signal branch also decides whether an empty key may be written.
        boolean isOneTagManagement = handler.getPushType() == PushHandler.PUSH_TYPE_ONE_SIGNAL;
        
        StringBuilder tagsList = new StringBuilder();
        if (tags != null) {
            int i = 0;
            for (String tag : tags) {
                if (isOneTagManagement) {
                    // Separator depends on position: ["", "b"] becomes ";b" here, keeping the
                    // empty first tag as its own slot.
                    if (i > 0) {
                        tagsList.append(";");
                    }
                    tagsList.append(tag);
                } else {
                    // Separator depends on text already built: ["", "b"] becomes "b" here, so an
                    // empty first tag leaves no slot behind.
                    String s = tagsList.length() > 0 ? ";" : "";
                    tagsList.append(s).append(tag);
                }
                i++;
            }
        }

        String tagsKey = handler.getTagsKeyString();
        // For the one-signal type the value is written even when the key string is empty; for
        // other types it is written only under a non-empty key.
        if (isOneTagManagement) {
            editor.putString(tagsKey, tagsList.toString());
        } else if (!TextUtils.isEmpty(tagsKey)) {
            editor.putString(tagsKey, tagsList.toString());
        }

        editor.apply();
    }
    
    /**
     * Stores a display name for each tag under a key the handler derives from that tag; the two
     * lists are matched by index.
     */
    public void setPushNotificationTagsNames(ArrayList<String> tags, ArrayList<String> tagsNames) {
        PushHandler handler = VerveApplication.getInstance().getPushHandler();
        if (handler != null) {
            // Lists of different length throw IllegalArgumentException before anything is written;
            // with no handler the method returns without this check.
            if (tags.size() != tagsNames.size()) {
                throw new IllegalArgumentException("Arrays have different item count !!!");
            }

            SharedPreferences.Editor editor = getPushNotificationSettings().edit();
            int tagsCount = tags.size();
            for (int i = 0; i < tagsCount; i++) {
                editor.putString(handler.getTagsNamesKeyString(tags.get(i)), tagsNames.get(i));
            }

            editor.apply();
        }
    }
    
    public SharedPreferences getPushNotificationSettings() {
        return getPrefs(pushPrefsName);
    }
    
    @Nullable
    public String[] getPushTags() {
        PushHandler handler = VerveApplication.getInstance().getPushHandler();
        String[] tags = null;
        if (handler != null) {
            SharedPreferences prefs = getPushNotificationSettings();
            String tagsKey = handler.getTagsKeyString();
            if (!TextUtils.isEmpty(tagsKey)) {
                String tagsValue = prefs.getString(tagsKey, null);
                if (tagsValue != null && tagsValue.length() > 0) {
                    tags = tagsValue.split(";");
                }
            }
        }
        
        return tags;
    }
    
    @Nullable
    public String getPushTagsName(String tag) {
        PushHandler handler = VerveApplication.getInstance().getPushHandler();
        String tagName = null;
        if (handler != null) {
            SharedPreferences prefs = getPushNotificationSettings();
            String tagsNamesKey = handler.getTagsNamesKeyString(tag);
            if (!TextUtils.isEmpty(tagsNamesKey)) {
                tagName = prefs.getString(tagsNamesKey, null);
            }
        }

        return tagName;
    }
    
    public void setFirstTimePushNotifications(boolean isFristTime) {
        writeBoolean(pushPrefsName, pushFirstTimeKey, isFristTime);
    }
    
    public boolean isFirstTimePushNotificaitons() {
        // True until setFirstTimePushNotifications stores a value, so a fresh install or a reset
        // counts as the first time.
        return readBoolean(pushPrefsName, pushFirstTimeKey, true);
    }
    
    public void setPushNotificationTag(String tag, boolean enabled) {
        // Each tag gets its own flag under pushTagPrefix + tag, e.g. tag "a" is stored as
        // "PushNotificationsTagPrefix_a".
        writeBoolean(pushPrefsName, pushTagKey(tag), enabled);
    }
    
    public boolean isPushNotificationTagEnabled(String tag) {
        // A tag that has never been stored reads as disabled.
        return readBoolean(pushPrefsName, pushTagKey(tag), falseFlag);
    }
    
    /**
     * Checks only whether the flag key exists, not its value, so a tag stored as disabled still
     * counts as available.
     */
    public boolean isPushNotificationTagEnabledOptionAvailable(String tag) {
        return getPushNotificationSettings().contains(pushTagKey(tag));
    }
    
    /**
     * Same presence test as isPushNotificationTagEnabledOptionAvailable: true once any value was
     * stored for the tag.
     */
    public boolean isPushTagAdded(String tag) {
        return getPushNotificationSettings().contains(pushTagKey(tag));
    }
    
    /**
     * Deletes the per-tag flags whose tag is not in actualTags, which must be non-null; e.g.
     * stored flags for "a" and "b" with actualTags ["a"] remove only the "b" flag.
     */
    public void removeUnusedUsedPushTags(String[] actualTags) {
        List<String> tagsIn = Arrays.asList(actualTags);
        
        SharedPreferences prefs = getPushNotificationSettings();
        Map<String, ?> prefsMap = prefs.getAll();
        Set<String> prefsKeys = prefsMap.keySet();
        String prefix = pushTagPrefix; 
        int prefixLen = prefix.length();
        Set<String> tagsKeys = new HashSet<>();
        // Keys are gathered from a getAll() snapshot first and removed through a separate editor
        // afterwards, so the map being iterated is not changed.
        for (String key : prefsKeys) {
            if (key.startsWith(pushTagPrefix)) {
                // Strips the prefix to get back the bare tag that is compared against actualTags.
                String tag = key.substring(prefixLen);
                tagsKeys.add(tag);
            }
        }
        
        SharedPreferences.Editor editor = prefs.edit();
        for (String tag : tagsKeys) {
            if (!tagsIn.contains(tag)) {
                String tagKey = pushTagKey(tag);
                editor.remove(tagKey);
            }
        }
        
        editor.apply();
    }
    
    private String pushTagKey(String tag) {
        return pushTagPrefix + tag;
    }
    
    public void setPushEnabled(boolean enabled) {
        writeBoolean(pushPrefsName, pushEnabledKey, enabled);
    }
    
    public boolean isPushEnabled() {
        // Push is off until explicitly enabled, while vibration and sound below default to on.
        return readBoolean(pushPrefsName, pushEnabledKey, falseFlag);
    }
    
    public boolean isPushVibrationEnabled() {
        return readBoolean(pushPrefsName, pushVibrationKey, true);
    }
    
    public void setPushVibrationEnabled(boolean enabled) {
        writeBoolean(pushPrefsName, pushVibrationKey, enabled);
    }
    
    public boolean isPushSoundEnabled() {
        return readBoolean(pushPrefsName, pushSoundKey, true);
    }
    
    public void setPushSoundEnabled(boolean enabled) {
        writeBoolean(pushPrefsName, pushSoundKey, enabled);
    }
    
    /********* Admin menu *********/
    public boolean isAdmin() {
        // Returns the flag cached by refreshAdminMode; nothing is read from preferences here.
        return adminFlag; // return cached copy
    }
    
    public void setUserMode(UserMode mode) {
    	// Lower-cased with Locale.US so "ADMIN" always becomes "admin" whatever the device locale
    	// is; refreshAdminMode then updates the cached flag and WebView debugging at once.
    	writeString(adminPrefsName, activeUserModeName, mode.toString().toLowerCase(Locale.US));
    	refreshAdminMode();
    }
    
    public UserMode getUserMode() {
    	// A missing value reads as "normal"; text that does not name a constant makes valueOf
    	// throw, and that also gives NORMAL.
    	String value = readString(adminPrefsName, activeUserModeName, normalUserModeValue);
    	UserMode result = UserMode.NORMAL;
    	try {
    		result = UserMode.valueOf(value.toUpperCase(Locale.US));
    	} catch(Exception e) {
    		result = UserMode.NORMAL;
    	}
    	return result;
    }
    
    /**
     * The stored time is the moment of saving, not the time carried by the Location.
     */
    public void setAdminAdLocation(Location location) {
        SharedPreferences prefs = VerveApplication.getInstance().getSharedPreferences(adminPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(adminAdLatKey, String.valueOf(location.getLatitude()));
        editor.putString(adminAdLongKey, String.valueOf(location.getLongitude()));
        editor.putLong(adminAdTimeKey, System.currentTimeMillis());
        editor.apply();
    }

    public Location getAdminAdLocation() {
        SharedPreferences prefs = VerveApplication.getInstance().getSharedPreferences(adminPrefsName, Context.MODE_PRIVATE);
        Location location = null;
        // Both coordinate keys must exist; a missing time falls back to the current time, and the
        // result is null when no admin ad location is set.
        if (prefs.contains(adminAdLatKey) && prefs.contains(adminAdLongKey)) {
            location = new Location("Storage");
            location.setLatitude(Double.parseDouble(prefs.getString(adminAdLatKey, zeroValue)));
            location.setLongitude(Double.parseDouble(prefs.getString(adminAdLongKey, zeroValue)));
            location.setTime(prefs.getLong(adminAdTimeKey, System.currentTimeMillis()));
        }

        return location;
    }
    
    /**
     * Only the coordinates are removed, which is enough to make getAdminAdLocation return null;
     * the time key stays.
     */
    public void clearAdminAdLocation() {
        SharedPreferences prefs = VerveApplication.getInstance().getSharedPreferences(adminPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(adminAdLatKey);
        editor.remove(adminAdLongKey);
        editor.apply();
    }
    
    public void setAdminAdFeedback(boolean enabled) {
    	writeBoolean(adminPrefsName, adminAdFeedbackKey, enabled);
    }
    
    public boolean getAdminAdFeedback() {
    	// Ad feedback is off until turned on.
    	return readBoolean(adminPrefsName, adminAdFeedbackKey, falseFlag);
    }
    
    public void setUseNativePlayer(boolean enabled) {
        writeBoolean(adminPrefsName, useNativePlayerKey, enabled);
    }

    public boolean getUseNativePlayer() {
        // Until an explicit choice is stored, the answer comes from
        // VerveUtils.isNativePlayerConfigured().
        return readBoolean(adminPrefsName, useNativePlayerKey, VerveUtils.isNativePlayerConfigured());
    }
	
	@SuppressLint("CommitPrefEdits")
    public void setAdminCategoryLayoutMode(CategoryLayoutMode mode) {
    	// Tablets and phones keep separate override keys, and the mode is stored as its ordinal.
    	String key = VerveUtils.isTablet() ? adminCategoryLayoutModeTabletKey : adminCategoryLayoutModeKey; 
    	writeInt(adminPrefsName, key, mode.ordinal());
    }

    public CategoryLayoutMode getCategoryLayoutMode() {
    	// Only admins see the stored override; other users always get the configured default.
    	return isAdmin() ? getAdminCategoryLayoutMode() : getDefaultCategoryLayoutMode();
    }
    
    public CategoryLayoutMode getAdminCategoryLayoutMode() {
    	String key = VerveUtils.isTablet() ? adminCategoryLayoutModeTabletKey : adminCategoryLayoutModeKey; 
        SharedPreferences prefs = VerveApplication.getInstance().getSharedPreferences(adminPrefsName, Context.MODE_PRIVATE); 
    	CategoryLayoutMode mode = null;
    	// A missing key or an out-of-range ordinal, where the array index throws, both fall back
    	// to the configured default mode.
    	if(prefs.contains(key)) {
	    	try {
	    		mode = CategoryLayoutMode.values()[prefs.getInt(key, 0)];
	    	} catch(Exception e) {
	    		mode = getDefaultCategoryLayoutMode();
	    	}
    	} else {
    		mode = getDefaultCategoryLayoutMode();
    	}
    	return mode;
    }

    public void setDiagnosticsConfigEndpoint(String endpoint) {
        writeString(adminPrefsName, diagnosticsEndpointKey, endpoint);
    }

    @Nullable
    public String getDiagnosticsConfigEndpoint() {
        return readString(adminPrefsName, diagnosticsEndpointKey, null);
    }

    public void setDiagnosticsEventLoggerEnabled(boolean enableLogger) {
        writeBoolean(adminPrefsName, diagnosticsEventLoggerKey, enableLogger);
    }

    public boolean isDiagnosticsEventLoggerEnabled() {
        return readBoolean(adminPrefsName, diagnosticsEventLoggerKey, false);
    }

    public void setShowEventLogsOnDeepLink(boolean showEventLogs) {
        writeBoolean(adminPrefsName, showLoggerOnDeepLinkKey, showEventLogs);
    }

    public boolean isShowEventLogsOnDeepLink() {
        return readBoolean(adminPrefsName, showLoggerOnDeepLinkKey, false);
    }

    /**
     * Chooses the layout from the layout_config sub-parameter for the device type first, then from
     * the user preference with a fixed default, and maps the text through the prefix-matching
     * getEnum.
     */
    public CategoryLayoutMode getDefaultCategoryLayoutMode() {
		CategoryLayoutMode mode = CategoryLayoutMode.THUMBNAILS;
		UserPreferences prefs = VerveApplication.getInstance().getCAPI().getUserPreferences();
		if(VerveUtils.isTablet()) {
			String value = VerveUtils.getConfigSubParamValue(
					"layout_config", 
					"tablet", 
					true, 
					true);
			// An empty config value falls through to the user preference for tablets, whose
			// default is "photo".
			if(TextUtils.isEmpty(value)) {
				value = prefs.getValue(
		    			"category_layout_tablet",
		    			"photo");
			}
			try {
	    		mode = CategoryLayoutMode.getEnum(value);
	    	} catch(Exception e) {
	    		mode = CategoryLayoutMode.PHOTO;
	    	}
		} else {
			String value = VerveUtils.getConfigSubParamValue(
					"layout_config", 
					"phone", 
					true, 
					true);
			// Phones use a separate preference key whose default is "thumbnails".
			if(TextUtils.isEmpty(value)) {
				value = prefs.getValue(
		    			"category_layout",
		    			"thumbnails");
			}
			try {
	    		mode = CategoryLayoutMode.getEnum(value);
	    	} catch(Exception e) {
	    		mode = CategoryLayoutMode.THUMBNAILS;
	    	}
		}
        return mode;
	}
	
	
	public void setAutoPlayVideos(boolean enable) {
		writeBoolean(autoPlayPrefsName, autoPlayEnabledKey, enable);
	}
	
	public boolean isAutoPlayVideos() {
		// Auto-play is off, and the prompt counts as not shown, until these flags are written.
		return readBoolean(autoPlayPrefsName, autoPlayEnabledKey, falseFlag);
	}
	
	public void setAutoPlayDialogShown(boolean isShown) {
		writeBoolean(autoPlayPrefsName, autoPlayShownKey, isShown);
	}
	
	public boolean wasAutoPlayVideosShown() {
		return readBoolean(autoPlayPrefsName, autoPlayShownKey, falseFlag);
	}
	
	/**
	 * Rate app alert dialog
	 */
	public void setRateAppShownThisSession(boolean shown) {
	    // Although named per session, the flag is persisted, so it stays set across restarts until
	    // it is written false again.
	    writeBoolean(rateAppPrefsName, rateAppSessionStatusKey, shown);
	}
	
	public boolean wasRateAppShownThisSession() {
	    return readBoolean(rateAppPrefsName, rateAppSessionStatusKey, falseFlag);
	}
	
	public void setRateAppShown(boolean show) {
	    writeBoolean(rateAppPrefsName, rateAppStatusKey, show);
	}
	
	public boolean wasRateAppShown() {
	    return readBoolean(rateAppPrefsName, rateAppStatusKey, falseFlag);
	}
	
	public void resetRateAppShownSessions() {
	    // Sets the session counter back to 0 rather than removing the key.
	    writeLong(rateAppPrefsName, rateAppSessionKey, 0);
	}
	
	public long getRateAppSessions() {
	    return readLong(rateAppPrefsName, rateAppSessionKey, 0);
	}
	
	/**
	 * Counts up by one but stops at Long.MAX_VALUE instead of wrapping to a negative number.
	 */
	public void incrementRateAppSessions() {
	    long seesions = getRateAppSessions();
	    if (seesions != Long.MAX_VALUE) {
	        ++seesions;
	    }
	    
	    writeLong(rateAppPrefsName, rateAppSessionKey, seesions);
	}
	
	public long getRateAppRemindLaterDate() {
	    return readLong(rateAppPrefsName, rateAppRemindDateKey, 0);
	}
	
	public void setRateAppRemindLaterDate(long remindDate) {
	    writeLong(rateAppPrefsName, rateAppRemindDateKey, remindDate);
	}
	
	public long getRateAppInstallDate() {
	    return readLong(rateAppPrefsName, rateAppInstallDateKey, 0);
	}
	
	public void setRateAppInstallDate(long rateAppInstallDate) {
	    writeLong(rateAppPrefsName, rateAppInstallDateKey, rateAppInstallDate);
	}
	
	/**
	 * Breaking news
	 */
	public boolean isContentItemMarkedAsSeen(ContentItem item) {
	    SharedPreferences prefs = getPrefs(breakingNewsPrefsName);
	    return prefs.contains(bnRecentDateSeenKey) && item.getPubDate().getTime() == prefs.getLong(bnRecentDateSeenKey, 0);
	}
	
	public void markContentItemAsSeen(ContentItem item) {
	    // Overwrites the previous mark, so marking a new item unmarks the one before it.
	    writeLong(breakingNewsPrefsName, bnRecentDateSeenKey, item.getPubDate().getTime());
	}
	
    /**
     * List-based variant: an item counts as seen if its sanitized external id appears as the text
     * "externalID":"<id>" anywhere in the serialized array; a JSON parse failure counts as not
     * seen.
     */
    public boolean isContentItemMarkedAsSeenInList(ContentItem item) {
	    JSONArray jsonArray = null;
	    
	    try {
	        jsonArray = loadJsonArray(breakingNewsPrefsName, bnSeenItemsKey);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
	    
	    // The same sanitizing as markContentItemAsSeenInList, so the text searched for matches
	    // what was stored.
	    String externalID = sanitizeKey(item.getExternalId());
	    
	    return jsonArray.toString().contains("\"externalID\":\"" + externalID + "\"");
	}
	
	/**
	 * Adds an entry with the sanitized id and the current time only if that id is not listed yet,
	 * then writes the whole array back; a JSON error leaves the stored list unchanged.
	 */
	public void markContentItemAsSeenInList(ContentItem item) {
	    JSONArray jsonArray = null;
	    try {
            jsonArray = loadJsonArray(breakingNewsPrefsName, bnSeenItemsKey);
            String externalID = sanitizeKey(item.getExternalId());
            boolean isAlreadyContained = jsonArray.toString().contains("\"externalID\":\"" + externalID + "\"");
            
            if (!isAlreadyContained) {
                JSONObject jsonObject = new JSONObject().put("externalID", externalID).put("timestamp", System.currentTimeMillis());
                jsonArray.put(jsonObject);
                
                saveJsonArray(breakingNewsPrefsName, bnSeenItemsKey, jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Static, so it can run without an instance; drops entries whose timestamp is more than one
	 * day old and saves the rest.
	 */
	public static void cleanUpMarkedContentAsSeenInList() {
	    // One day in milliseconds, 86,400,000; an entry stamped at T is dropped once the current
	    // time passes T + 86,400,000.
	    long backDateMS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
	    try {
            JSONArray jsonArray = loadJsonArray(breakingNewsPrefsName, bnSeenItemsKey);
            // JSONArray.remove() is only available from API level 19
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // i moves on only when an entry is kept, because a removal shifts the next entry
                // into slot i; e.g. with two stale entries at 0 and 1 both are removed while i
                // stays 0.
                for (int i = 0; i < jsonArray.length(); ) {
                    JSONObject jObject = jsonArray.getJSONObject(i);
                    if (jObject.getLong("timestamp") + backDateMS < System.currentTimeMillis()) {
                        jsonArray.remove(i);
                    } else {
                        i++;
                    }
                }
            } else {
                // Before KitKat JSONArray has no remove, so each removal builds a new array
                // without the entry and the loop continues on it.
                for (int i = 0; i < jsonArray.length(); ) {
                    JSONObject jObject = jsonArray.getJSONObject(i);
                    if (jObject.getLong("timestamp") + backDateMS < System.currentTimeMillis()) {
                        jsonArray = removeJsonItem(i, jsonArray);
                    } else {
                        i++;
                    }
                }
            }

            // Reached only if every entry parsed; a missing timestamp or a non-object entry throws
            // JSONException, and then nothing is saved.
            saveJsonArray(breakingNewsPrefsName, bnSeenItemsKey, jsonArray);
        } catch (JSONException e) {
            Logger.logWarning("Unable to clean up recent seen items!");
            e.printStackTrace();
        }
	}
	
	/**
	 * Strips slashes, backslashes, commas, braces and double quotes so the id is stored as plain
	 * text and the quoted substring search in the breaking-news methods finds it; the key must be
	 * non-null.
	 */
	private String sanitizeKey(String key) {
	    return key
                .replace("/", "")
                .replace("\\", "")
                .replace(",", "")
                .replace("{", "")
                .replace("}", "")
                .replace("\"", "");
	}

	/**
	 * Builds a new array from the object entries minus the one at index; non-object entries are
	 * dropped in toJsonObjectList, which shifts positions.
	 */
	private static JSONArray removeJsonItem(int index, JSONArray jsonArray) {
		List<JSONObject> list = toJsonObjectList(jsonArray);
		list.remove(index);
		JSONArray result = new JSONArray();
		for (JSONObject obj : list) {
			result.put(obj);
		}
		return result;
	}

	private static List<JSONObject> toJsonObjectList(JSONArray array) {
		int length = array.length();
		List<JSONObject> list = new ArrayList<>(length);
		for (int i = 0; i < length; i++) {
			// optJSONObject returns null for entries that are not objects, and those are skipped.
			JSONObject obj = array.optJSONObject(i);
			if (obj != null) {
				list.add(obj);
			}
		}
		return list;
	}

	/**
	 * The array is stored as its JSON text under one key.
	 */
	private static void saveJsonArray(String prefsName, String key, JSONArray jArrayOut) {
		SharedPreferences prefs = VerveApplication.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, jArrayOut.toString());
		editor.apply();
	}

	private static JSONArray loadJsonArray(String prefsName, String key) throws JSONException {
		SharedPreferences prefs = VerveApplication.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// A missing key reads as "[]", an empty array; stored text that is not a JSON array throws
		// JSONException to the caller.
		return new JSONArray(prefs.getString(key, "[]"));
	}
	
	/**
	 * Font size
	 */
	public void setFontSize(FontSize size) {
		// Stores the localized display name, so getFontSize depends on the same name being
		// produced again.
		writeString(defaultPrefsName, fontSizeName, size.getName());
	}
	
	public FontSize getFontSize() {
	    // Without a stored value the default is FONT_SIZES[1]'s name, so the second entry is used
	    // until the user picks a size.
	    return FontSize.getObjectForName(readString(defaultPrefsName, fontSizeName, FontSize.FONT_SIZES[1].getName()));
	}
	
	/**
	 * Splash ad stuff
	 */
	public void setSplashAdLast(long time) {
		// These timestamps all sit in the default preferences file and read as 0 when never
		// written or after reset.
		writeLong(defaultPrefsName, splashAdLastKey, time);
	}
	
	public long getSplashAdLast() {
	    return readLong(defaultPrefsName, splashAdLastKey, 0);
	}
	
	/**
	 * Interstitial ad stuff
	 */
	public void setInterstitialAdLast(long time) {
		writeLong(defaultPrefsName, interstitialAdLastKey, time);
	}
	
	public long getInterstitialAdLast() {
	    return readLong(defaultPrefsName, interstitialAdLastKey, 0);
	}
	
	/**
	 * Flush reports stuff
	 */
	public void setFlushReportsLast(long time) {
		writeLong(defaultPrefsName, flushReportsLastKey, time);
	}
	
	public long getFlushReportsLast() {
	    return readLong(defaultPrefsName, flushReportsLastKey, 0);
	}
	
	/**
	 * Saved news stuff
	 */
	public void setSavedNewsLastChange(long time) {
		writeLong(defaultPrefsName, savedNewsLastKey, time);
	}
	
	public long getSavedNewsLastChange() {
	    return readLong(defaultPrefsName, savedNewsLastKey, 0);
	}
	
	/**
	 * Saved videos stuff
	 */
	public void setSavedVideosLastChange(long time) {
		writeLong(defaultPrefsName, savedVideosLastKey, time);
	}

	public long getSavedVideosLastChange() {
	    return readLong(defaultPrefsName, savedVideosLastKey, 0);
	}
	
	/**
	 * Saved photos stuff
	 */
	public void setSavedPhotosLastChange(long time) {
		writeLong(defaultPrefsName, savedPhotosLastKey, time);
	}

	public long getSavedPhotosLastChange() {
	    return readLong(defaultPrefsName, savedPhotosLastKey, 0);
	}
	
	/**
	 * Video CC stuff
	 */
	public void setVideoPlayerCCOn(boolean on) {
		writeBoolean(defaultPrefsName, videoPlayerCcOnKey, on);
	}
	
	public boolean isVideoPlayerCCOn() {
	    // Closed captions are off until turned on.
	    return readBoolean(defaultPrefsName, videoPlayerCcOnKey, falseFlag);
	}
	
	/**
	 * Number of times the app was launched on the user's device
	 */
	
	public void increaseAppLaunchCounter() {
		// Uses the default preferences file directly under a literal key; it is the same file
		// reset clears, so the count restarts at 0 after a reset.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		long number = prefs.getLong("app_launch_count", 0);
		number++;
		prefs.edit().putLong("app_launch_count", number).apply();
	}
	
	public long getAppLaunchCounter() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		return prefs.getLong("app_launch_count", 0);
	}
	
    @Nullable
    public AdUI getAdUI() {
    	// Prefers the "g_id" value from the verveapi file, labelled as Google Play, uses "v_id"
    	// only when that is absent, and returns null when neither is stored.
    	AdUI adUI = null;
        SharedPreferences prefs = VerveApplication.getInstance().getSharedPreferences(verveApiPrefsName, Context.MODE_PRIVATE);
        String gid = prefs.getString("g_id", null);
        if (gid != null) {
        	adUI = new AdUI(gid, "Google Play");
        } else {
	        String vid = prefs.getString("v_id", null);
	        if (vid != null) {
	        	adUI = new AdUI(vid, "Verve");
	        }
        }
        return adUI;
    }
    
    public void setWsiWeatherLocationFallback(boolean fallback) {
    	// Kept in the location file rather than a weather file, so clearing the location
    	// preferences also resets it.
    	writeBoolean(locationPrefsName, wsiLocationFallbackKey, fallback);
    }
    
    public boolean isWsiWeatherLocationFallback() {
    	return readBoolean(locationPrefsName, wsiLocationFallbackKey, falseFlag);
    }
    
    /**
     * Ad Preview / QA Preview methods
     */
    
    public SharedPreferences getAdPreviewSettings() {
    	Context context = VerveApplication.getInstance();
    	return context.getSharedPreferences(adPreviewPrefsName, Context.MODE_PRIVATE);
    }
    
    /**
     * Writes each pair as "first|second" under prefix_i from 0 upward, e.g. ("k","v") first
     * becomes "ad_preview_parameters_prefix_0" = "k|v"; a null value is formatted as the text
     * "null".
     */
    private void saveAdPreviewParameters(ArrayList<Pair<String,String>> list, String prefix) {
    	// Old entries are removed first so a shorter new list does not leave older entries after
    	// its end, which the reader would pick up.
    	clearAdPreviewParameters();
    	if (list.size() > 0) {
			SharedPreferences.Editor editor = getAdPreviewSettings().edit();
			int i = 0;
			for(Pair<String,String> pair : list) {
				String value = String.format("%s|%s", pair.first, pair.second);
				String key = String.format("%s_%s", prefix, i); 
				editor.putString(key , value);
				i++;
			}
			editor.apply();
	    }
    }
    
    public void storeAdPreviewParameters(ArrayList<Pair<String,String>> list) {
	    saveAdPreviewParameters(list, adPreviewParamsPrefix);
    }
    
    public ArrayList<Pair<String,String>> getAdPreviewParameters() {
    	return loadAdPreviewParameters(getAdPreviewSettings(), adPreviewParamsPrefix);
    }
    
    /**
     * Reads prefix_0, prefix_1 and so on until the first missing or empty value, so a gap ends the
     * list.
     */
    private ArrayList<Pair<String,String>> loadAdPreviewParameters(SharedPreferences prefs, String prefix) {
    	ArrayList<Pair<String,String>> list = new ArrayList<>();
    	int i = 0;
		String key = String.format("%s_%s", prefix, i); 
    	String value = prefs.getString(key, ""); 
		while (!TextUtils.isEmpty(value)) {
			String name=null, val=null;
			// Splits on "|" with any spaces around it: "k | v" gives ("k","v"), "k|" gives ("k",
			// null) because the trailing empty part is dropped, and text with two bars gives
			// (null, null).
			String[] parts = value.split("\\s*\\|\\s*");
			if (parts.length == 2) {
				name = parts[0];
				val = parts[1];
			} else if (parts.length == 1) {
				name = parts[0];
			}
			list.add(new Pair<>(name, val));
			i++;
			key = String.format("%s_%s", prefix, i); 
			value = prefs.getString(key, "");
		}
    	return list;
    }
    
    /**
     * Walks the contiguous ad preview indices from 0 and removes each one, stopping at the first
     * missing value.
     */
    public void clearAdPreviewParameters() {
    	SharedPreferences prefs = getAdPreviewSettings();
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	int i = 0;
		String key = String.format("%s_%s", adPreviewParamsPrefix, i); 
    	String value = prefs.getString(key, "");
		while (!TextUtils.isEmpty(value)) {
			editor.remove(key);
			i++;
			key = String.format("%s_%s", adPreviewParamsPrefix, i); 
			value = prefs.getString(key, "");
		}
		editor.apply();
    }
    
    /**
     * Mark the activation of ad preview mode
     */
    private void markAdPreviewActivated() {
    	// Stamps the start of the ad preview period used by isAdPreviewTimedOut.
    	writeLong(adPreviewPrefsName, adPreviewActivationTimeKey, System.currentTimeMillis());
    }
    
    /**
     * Returns true if the 10 minute timeout has elapsed 
     */
    private boolean isAdPreviewTimedOut() {
    	// Timed out once more than 600000 ms have passed since the stamp: activated at 1,000,000
    	// ms, it times out after 1,600,000 ms; with no stamp the mark is 0, so it reads as timed
    	// out at once.
    	long markTime = readLong(adPreviewPrefsName, adPreviewActivationTimeKey, 0);
    	return System.currentTimeMillis() - adPreviewTimeoutMs > markTime;
    }
    
    /**
     * Activate/deactivate ad preview
     * @param on True to activate ad preview mode
     */
    public void setAdPreviewActivated(boolean on) {
    	// The timestamp is written before the flag, so an activated mode always has a fresh start
    	// time; turning it off leaves the old stamp.
    	if (on) {
    		markAdPreviewActivated();
    	}
    	writeBoolean(adPreviewPrefsName, adPreviewActivatedKey, on);
    }
    
    /**
     * Returns true if the ad preview mode is activated
     * @return True if the ad preview mode is activated
     */
    public boolean isAdPreviewActivated() {
    	// Checks expiry first and clears both flags if the period is over, so a stale activation
    	// is never reported.
    	expireAdPreviewIfNeeded();
    	return readBoolean(adPreviewPrefsName, adPreviewActivatedKey, falseFlag);
    }
    
    private void expireAdPreviewIfNeeded() {
	    if (isAdPreviewTimedOut()) {
	    	setAdPreviewActivated(false);
	    	setAdPreviewEnabled(false);
	    }
    }
    
    /**
     * Enable/disable the ad preview
     * @param on
     */
    public void setAdPreviewEnabled(boolean on) {
    	writeBoolean(adPreviewPrefsName, adPreviewEnabledKey, on);
    }
    
    /**
     * Returns true if the ad preview mode is enabled and has not timed out
     * @return True if the ad preview mode is enabled
     */
    public boolean isAdPreviewEnabled() {
    	// Same expiry rule as isAdPreviewActivated: a timed-out preview clears both flags and
    	// returns false without reading the stored value.
    	boolean on = falseFlag;
    	if (isAdPreviewTimedOut()) {
	    	setAdPreviewActivated(false);
	    	setAdPreviewEnabled(false);
    	} else {
    		on = readBoolean(adPreviewPrefsName, adPreviewEnabledKey, falseFlag);	
    	}
    	return on;
    }
    
    /**
     * Allow/disallow ad preview deep link
     * @param allow True to allow the deep link
     */
    public void setShowAdPreviewParametersOnDeepLink(boolean allow) {
    	writeBoolean(adPreviewPrefsName, adPreviewShowParamsOnDeepLinkKey, allow);
    }
    
    /**
     * Returns true if the ad preview parameters screen is allowed to be opened on the deep link
     * @return True if the ad preview parameters screen is allowed to be opened on the deep link.
     */
    public boolean isShowAdPreviewParametersOnDeepLink() {
    	// Defaults to false, so the deep link stays closed until allowed.
    	return readBoolean(adPreviewPrefsName, adPreviewShowParamsOnDeepLinkKey, falseFlag);
    }
    
    /**
     * Allow/disallow ad preview screenshot button
     * @param allow True to allow the button
     */
    public void setShowAdPreviewScreenshotButton(boolean allow) {
    	writeBoolean(adPreviewPrefsName, adPreviewShowScreenshotButtonKey, allow);
    }
    
    /**
     * Returns true if the ad preview screenshot button should be displayed
     * @return
     */
    public boolean isShowAdPreviewScreenshotButton() {
    	return readBoolean(adPreviewPrefsName, adPreviewShowScreenshotButtonKey, falseFlag);
    }
    
    /**
     * Set ad preview screenshot button position x to support re-layout
     * @param x Screenshot button position x
     */
    public void setAdPreviewButtonPosX(float x) {
    	// Button positions are kept in the Admin file, not the ad preview file, so they reset
    	// together with the admin settings.
    	writeFloat(adminPrefsName, adPreviewButtonXKey, x);
    }

    /**
     * Set ad preview screenshot button position y to support re-layout
     * @param y Screenshot button position y
     */
    public void setAdPreviewButtonPosY(float y) {
    	writeFloat(adminPrefsName, adPreviewButtonYKey, y);
    }

    /**
     * Get ad preview screenshot button position x to support re-layout
     * @return Screenshot button position x
     */
    public float getAdPreviewButtonPosX() {
    	// 20 and 50 are the starting x and y until a position is saved.
    	return readFloat(adminPrefsName, adPreviewButtonXKey, 20f);
    }

    /**
     * Get ad preview screenshot button position y to support re-layout
     * @return Screenshot button position y
     */
    public float getAdPreviewButtonPosY() {
    	return readFloat(adminPrefsName, adPreviewButtonYKey, 50f);
    }

    public SharedPreferences getQAPreviewSettings() {
    	return getPrefs(qaPreviewPrefsName);
    }
    
    public void setQAPreviewActivated(boolean on) {
    	writeBoolean(qaPreviewPrefsName, qaPreviewActivatedKey, on);
    }
    
    public boolean isQAPreviewActivated() {
    	return readBoolean(qaPreviewPrefsName, qaPreviewActivatedKey, falseFlag);
    }
    
    /**
     * Returns true if the ad network can be used in the ad request chain
     * @param adunit AdUnit identifier
     * @param adSize Ad size identifier
     * @param adnetwork Ad network identifier: "dfp", "adx" or "verve"
     * @return true if the ad network can be used in the ad request chain
     */
    public boolean isQAPreviewAdNetworkEnabledInChain(String adunit, String adSize, String adnetwork) {
    	// Networks are in the chain by default; only an explicit false stored for this ad unit,
    	// size and network removes one.
    	return readBoolean(qaPreviewPrefsName, qaInChainKey(adunit, adSize, adnetwork), true);
    }
    
    /**
     * Enable/disable ad network
     * @param adunit AdUnit identifier
     * @param adSize Ad size identifier
     * @param adnetwork Ad network identifier: "dfp", "adx" or "verve"
     * @param enabled
     */
    public void setQAPreviewEnabledInChain(String adunit, String adSize, String adnetwork, boolean enabled) {
    	writeBoolean(qaPreviewPrefsName, qaInChainKey(adunit, adSize, adnetwork), enabled);
    }

    /**
     * Enable/disable ad network using the global filter key
     * @param adnetwork Ad network identifier: "dfp", "adx" or "verve"
     * @param enabled
     */
    public void setQAPreviewGlobalEnabledInChain(String adnetwork, boolean enabled) {
    	writeBoolean(qaPreviewPrefsName, qaGlobalInChainKey(adnetwork), enabled);
    }
    
    /**
     * Returns true if the ad network is enabled using the global filter key
     * @param adnetwork Ad network identifier: "dfp", "adx" or "verve"
     */
    public boolean isQAPreviewGlobalAdNetworkEnabledInChain(String adnetwork) {
    	// The global filter also defaults to true, per network.
    	return readBoolean(qaPreviewPrefsName, qaGlobalInChainKey(adnetwork), true);
    }
    
    /**
     * Removes the contiguous parameter entries for one ad unit and size, from index 0 up to the
     * first missing value.
     */
    private void clearQAPreviewParameters(String adunit, String adSize) {
    	SharedPreferences prefs = getQAPreviewSettings();
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	int i = 0;
		String key = String.format("%s_%s", qaParamsKey(adunit, adSize), i); 
    	String value = prefs.getString(key, "");
		while (!TextUtils.isEmpty(value)) {
			editor.remove(key);
			i++;
			key = String.format("%s_%s", qaParamsKey(adunit, adSize), i); 
			value = prefs.getString(key, "");
		}
		editor.apply();
    }
    
    /**
     * Saves the pairs for the ad unit and size named inside the list itself; the ad unit entry is
     * required and a missing one throws IllegalArgumentException before anything is changed.
     */
    public void storeQAPreviewParameters(ArrayList<Pair<String,String>> list, Context context) {
    	String adunit = VerveUtils.getQAPreviewParameterValue(list, context.getString(R.string.qa_preview_adunit));
    	String adSize = VerveUtils.getQAPreviewParameterValue(list, context.getString(R.string.qa_preview_size));
    	
    	if (TextUtils.isEmpty(adunit)) {
    		throw new IllegalArgumentException("adunit parameter is missing");
    	}

    	// A missing size is replaced by the device and ad-unit default, so the entries can still
    	// be found by getAQPreviewParameters under that size.
    	if (TextUtils.isEmpty(adSize)) {
    		// provide the default value to make a valid key
    		adSize = defaultAdSizeFor(adunit);
    	}

    	// Old entries for this ad unit and size are cleared first so a shorter list leaves no
    	// trailing indices.
    	clearQAPreviewParameters(adunit, adSize);
    	
    	if (list.size() > 0) {
			SharedPreferences.Editor editor = getQAPreviewSettings().edit();
			int i = 0;
			// All pairs are stored, including the ones naming the ad unit and size;
			// getAQPreviewParametersForRequest filters those out.
			for(Pair<String,String> pair : list) {
				String value = String.format("%s|%s", pair.first, pair.second);
				String key = String.format("%s_%s", qaParamsKey(adunit, adSize), i); 
				editor.putString(key , value);
				i++;
			}
			editor.apply();
	    }
    }
    
    /**
     * Picks one of four sizes from tablet/phone and whether the ad unit is "banner", compared
     * without case; adunit must be non-null.
     */
    private String defaultAdSizeFor(String adunit) {
    	boolean isBanner = adunit.equalsIgnoreCase("banner");
    	return VerveUtils.isTablet() ? (isBanner ? AdSize.TABLET_BANNER.getAdRequestValue() : FullscreenAdSize.TABLET.getAdRequestValue()) :
    		(isBanner ? AdSize.BANNER.getAdRequestValue() : FullscreenAdSize.PHONE.getAdRequestValue());
    }
    
    public ArrayList<Pair<String,String>> getAQPreviewParameters(String adunit, String adSize) {
    	return loadAdPreviewParameters(getQAPreviewSettings(), qaParamsKey(adunit, adSize));
    }
    
    /**
     * Get the list of QA Preview parameters to be added to each ad request of the specified adunit and adsize
     * @param adunit
     * @param adSize
     * @return List of QA Preview parameters.
     */
    public ArrayList<Pair<String,String>> getAQPreviewParametersForRequest(String adunit, String adSize) {
    	// Loads all stored pairs for the ad unit and size and drops those whose value equals
    	// either the ad unit or the size.
    	ArrayList<Pair<String,String>> list = loadAdPreviewParameters(getQAPreviewSettings(), qaParamsKey(adunit, adSize));
    	// parameters whose value equals the adunit or the adsize are not added as request parameters
    	ArrayList<Pair<String,String>> removeList = new ArrayList<>();
    	for (Pair<String,String> param : list) {
    		if (adunit.equals(param.second) || adSize.equals(param.second)) {
    			removeList.add(param);
    		}
    	}
    	// Removals happen in a second loop so the list is not changed while being iterated; every
    	// equal pair was collected, so duplicates go too.
    	for(Pair<String,String> param : removeList) {
    		list.remove(param);
    	}
    	return list;
    }
    
    /**
     * Registers the size for the ad unit if it is not listed yet and marks that ad unit and size
     * as enabled; when no size is given the ad unit must be present, since defaultAdSizeFor
     * dereferences it.
     */
    public void storeQAPreviewSize(ArrayList<Pair<String,String>> list, Context context) {
        String adSize = VerveUtils.getQAPreviewParameterValue(list, context.getString(R.string.qa_preview_size));
        String adunit = VerveUtils.getQAPreviewParameterValue(list, context.getString(R.string.qa_preview_adunit));

    	if (TextUtils.isEmpty(adSize)) {
    		// provide the default value to make a valid key
    		adSize = defaultAdSizeFor(adunit);
    	}

    	SharedPreferences prefs = getQAPreviewSettings();
    	SharedPreferences.Editor editor = prefs.edit();
    	int size = prefs.getInt(qaSizeCountKey(adunit), 0);
    	// The check reads the committed preferences, not this editor's pending writes; a new size
    	// goes in at index count, e.g. with count 2 it is stored at index 2 and the count becomes
    	// 3.
    	if (!hasQAPreviewSize(adunit, adSize)) {
    		editor.putString(qaSizeKey(adunit, size), adSize);
    		editor.putInt(qaSizeCountKey(adunit), size + 1);
    	}
    	editor.apply();
    	setQAPreviewAdUnitSizeEnabled(adunit, adSize, true);
    }
    
    public void setQAPreviewAdUnitSizeEnabled(String adunit, String size, boolean enabled) {
    	SharedPreferences prefs = getQAPreviewSettings();
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean(qaEnabledKey(adunit, size), enabled);
		editor.apply();
    }
    
    public boolean isQAPreviewAdUnitSizeEnabled(String adunit, String size) {
    	// A size that was never enabled reads as disabled.
    	SharedPreferences prefs = getQAPreviewSettings();
    	return prefs.getBoolean(qaEnabledKey(adunit, size), falseFlag);
    }

    /**
     * Returns count entries in index order; a slot without a stored value comes back as null.
     */
    public ArrayList<String> getAdunitSizes(String adunit) {
    	SharedPreferences prefs = getQAPreviewSettings();
    	int size = prefs.getInt(qaSizeCountKey(adunit), 0);
    	ArrayList<String> list = new ArrayList<>();
    	for (int i = 0; i < size; i++) {
    		String adSize = prefs.getString(qaSizeKey(adunit, i), null);
    		list.add(adSize);
    	}
    	return list;
    }
    
    /**
     * Rebuilds the size list without adSize, clears that size's parameters and sets all three
     * networks back to enabled for it; e.g. sizes [A,B,C] minus B become [A,C] with count 2.
     */
    public void removeQAAdUnitSize(String adunit, String adSize) {
		SharedPreferences prefs = getQAPreviewSettings();
		SharedPreferences.Editor editor = prefs.edit();
		int size = prefs.getInt(qaSizeCountKey(adunit), 0);
		ArrayList<String> list = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			String key = qaSizeKey(adunit, i);
			String val = prefs.getString(key, null);
			if (!TextUtils.isEmpty(val)) {
				if (!val.equals(adSize)) {
					list.add(val);
				}
				editor.remove(key);
            	clearQAPreviewParameters(adunit, adSize);
			}
		}
		int remaining = list.size();
		// With no stored count nothing is rewritten; otherwise the kept sizes are written to
		// indices 0 up to remaining-1 and the count is set to remaining.
		if (size > 0) {
			editor.putInt(qaSizeCountKey(adunit), remaining);
			for (int i = 0; i < remaining; i++) {
				editor.putString(qaSizeKey(adunit, i), list.get(i));
			}
		}
    	editor.apply();
		setQAPreviewEnabledInChain(adunit, adSize, "verve", true);
		setQAPreviewEnabledInChain(adunit, adSize, "adx", true);
		setQAPreviewEnabledInChain(adunit, adSize, "dfp", true);
    }

    /**
     * Linear scan of the stored sizes for an exact match.
     */
    private boolean hasQAPreviewSize(String adunit, String adSize) {
    	boolean has = falseFlag;
    	SharedPreferences prefs = getQAPreviewSettings();
    	int size = prefs.getInt(qaSizeCountKey(adunit), 0);
    	for (int i = 0; i < size; i++) {
    		String val = prefs.getString(qaSizeKey(adunit, i), null);
    		if (val != null && val.equals(adSize)) {
    			has = true;
    			break;
    		}
    	}
    	return has;
    }

    public void setShowQAPreviewOnDeepLink(boolean show) {
    	// Stored in the QA preview file, which reset clears.
    	SharedPreferences prefs = getQAPreviewSettings();
    	SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(qaPreviewShowDeepLinkKey, show);
    	editor.apply();
    }
    
    public boolean isShowQAPreviewOnDeepLink() {
    	SharedPreferences prefs = getQAPreviewSettings();
    	return prefs.getBoolean(qaPreviewShowDeepLinkKey, falseFlag);
    }
    
    /**
     * Gives e.g. "qa_preview_sizes_0_banner" for index 0; Locale.US keeps the index in ASCII
     * digits.
     */
    private String qaSizeKey(String adunit, int index) {
    	return String.format(Locale.US, "%s%d_%s", qaPreviewSizesPrefix, index, adunit);
    }
    
    /**
     * Gives e.g. "qa_preview_sizes_count_banner".
     */
    private String qaSizeCountKey(String adunit) {
    	return qaPreviewSizesCountPrefix + adunit;
    }
    
    /**
     * The prefix already ends in "_", so ad unit "banner" and size "s1" give
     * "qa_preview_parameters_banner_s1", with "_0", "_1" and so on added by the callers.
     */
    private String qaParamsKey(String adunit, String adSize) {
    	return String.format("%s%s_%s", qaPreviewParamsPrefix, adunit, adSize); 
    }
    
    /**
     * Gives e.g. "banner_s1_enabled", with no file-specific prefix.
     */
    private String qaEnabledKey(String adunit, String adSize) {
    	return String.format("%s_%s_enabled", adunit, adSize); 
    }
    
    /**
     * Gives e.g. "banner_s1_adunit_dfp_in_chain_enabled"; any other network name leaves the suffix
     * empty, giving "banner_s1_".
     */
    private String qaInChainKey(String adunit, String adSize, String adnetwork) {
    	String key = "";
    	if ("dfp".equals(adnetwork)) {
    		key = dfpInChainKey;
    	} else if ("adx".equals(adnetwork)) {
        	key = adxInChainKey;
    	} else if ("verve".equals(adnetwork)) {
        	key = verveInChainKey;
    	}
    	return String.format("%s_%s_%s", adunit, adSize, key);
    }
    
    /**
     * Gives e.g. "adunit_dfp_in_chain_enabled_global"; an unknown network gives "_global".
     */
    private String qaGlobalInChainKey(String adnetwork) {
    	String key = "";
    	if ("dfp".equals(adnetwork)) {
    		key = dfpInChainKey;
    	} else if ("adx".equals(adnetwork)) {
        	key = adxInChainKey;
    	} else if ("verve".equals(adnetwork)) {
        	key = verveInChainKey;
    	}
    	return String.format("%s_%s", key, "global");
    }

    /**
     * CSS Diagnosis
     */

    public void setShowCSSDiagnosticsOnDeepLink(boolean show) {
        // The CSS diagnostics settings are stored in the QA preview file, so reset clears them as
        // well.
        writeBoolean(qaPreviewPrefsName, cssShowDeepLinkKey, show);
    }

    public boolean isCSSDiagnosticsOnDeepLink() {
        return readBoolean(qaPreviewPrefsName, cssShowDeepLinkKey, falseFlag);
    }

    public void setCSSDiagnosticsUrl(String url) {
        writeString(qaPreviewPrefsName, cssDiagnosticsUrlKey, url);
    }

    public String getCSSDiagnosticsUrl() {
        return readString(qaPreviewPrefsName, cssDiagnosticsUrlKey, "");
    }

    /**
     * Text that is not an integer logs a warning and stores 60 instead, e.g. "abc" stores 60.
     */
    public void setCSSDiagnosRefreshTime(String refreshTime) {
    	int t = 60;
    	try {
    		t = Integer.parseInt(refreshTime);
    	} catch (NumberFormatException ex) {
    		Logger.logWarning("setCSSDiagnosRefreshTime: " + ex.getMessage()); 
    	}
        writeInt(qaPreviewPrefsName, cssRefreshTimeKey, t);
    }

    public int getCSSDiagnosticsRefreshTime() {
        // 60 is also used when nothing has been stored.
        return readInt(qaPreviewPrefsName, cssRefreshTimeKey, 60);
    }

    public void setRemoteCssActivated(boolean activate) {
        writeBoolean(qaPreviewPrefsName, cssDiagnosticsActivatedKey, activate);
    }

    public boolean isRemoteCssActivated() {
        return readBoolean(qaPreviewPrefsName, cssDiagnosticsActivatedKey, falseFlag);
    }

    public void setCSSAutoRefreshEnabled(boolean enabled) {
        writeBoolean(qaPreviewPrefsName, cssAutoRefreshEnabledKey, enabled);
    }

    public boolean isCSSAutoRefreshEnabled() {
        return readBoolean(qaPreviewPrefsName, cssAutoRefreshEnabledKey, falseFlag);
    }

    public void setCSSAutoRefreshRestart(boolean enabled) {
        writeBoolean(qaPreviewPrefsName, cssAutoRefreshRestartKey, enabled);
    }

    public boolean isCSSAutoRefreshRestart() {
        return readBoolean(qaPreviewPrefsName, cssAutoRefreshRestartKey, falseFlag);
    }

    /**
     * Maps defaultPrefsName to the app's default shared preferences and every other name to a
     * private file of that name.
     */
    private SharedPreferences getPrefs(String prefsName) {
    	SharedPreferences result;
    	if(prefsName.equals(defaultPrefsName)) {
    		result = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
    	} else {
    		result = VerveApplication.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    	}
    	return result;
    }
    
    /**
     * Empties the whole named file, the basis of reset.
     */
    private void clearPrefs(String prefsName) {
    	SharedPreferences prefs = getPrefs(prefsName);
		prefs.edit().clear().apply();
    }
    
    /**
     * Each typed getter returns the default when the key is absent; the key must have been written
     * with the same type, otherwise SharedPreferences throws ClassCastException.
     */
    private boolean readBoolean(String prefsName, String prefName, boolean defaultValue) {
    	SharedPreferences prefs = getPrefs(prefsName);
    	return prefs.getBoolean(prefName, defaultValue);
    }
    
    /**
     * All writers use apply(): the new value is visible to readers in this process at once, while
     * the disk write happens in the background.
     */
    private void writeBoolean(String prefsName, String prefName, boolean value) {
    	SharedPreferences prefs = getPrefs(prefsName);
    	SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(prefName, value);
    	editor.apply();
    }
    
    private String readString(String prefsName, String prefName, String defaultValue) {
    	SharedPreferences prefs = getPrefs(prefsName);
    	return prefs.getString(prefName, defaultValue);
    }
    
    private void writeString(String prefsName, String prefName, String value) {
    	SharedPreferences prefs = getPrefs(prefsName);
    	SharedPreferences.Editor editor = prefs.edit();
		editor.putString(prefName, value);
    	editor.apply();
    }
    
    private long readLong(String prefsName, String prefName, long defaultValue) {
    	SharedPreferences prefs = getPrefs(prefsName);
    	return prefs.getLong(prefName, defaultValue);
    }
    
    private void writeLong(String prefsName, String prefName, long value) {
    	SharedPreferences prefs = getPrefs(prefsName);
    	SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(prefName, value);
    	editor.apply();
    }
    
    private int readInt(String prefsName, String prefName, int defaultValue) {
    	SharedPreferences prefs = getPrefs(prefsName);
    	return prefs.getInt(prefName, defaultValue);
    }
    
    private void writeInt(String prefsName, String prefName, int value) {
    	SharedPreferences prefs = getPrefs(prefsName);
    	SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(prefName, value);
    	editor.apply();
    }
    
    private float readFloat(String prefsName, String prefName, float defaultValue) {
    	SharedPreferences prefs = getPrefs(prefsName);
    	return prefs.getFloat(prefName, defaultValue);
    }
    
    private void writeFloat(String prefsName, String prefName, float value) {
    	SharedPreferences prefs = getPrefs(prefsName);
    	SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(prefName, value);
    	editor.apply();
    }
}
