package com.valteno.android.googlemapslib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import com.google.android.gms.maps.GoogleMap;

import okhttp3.OkHttpClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Entry point for loading and getting weather overlays.
 * Call {@link #init} with an application context and a {@link GoogleMap}.
 * <p/>
 * Overlays can be obtained via
 * {@link #createOverlay(String)}
 * or
 * {@link #createAlertOverlay(String, String)}
 * <p/>
 * Obtain the list of available layers:
 * {@link #getAvailableLayers()}
 * <p/>
 * Obtain the list of overlay groups:
 * {@link #getOverlayGroups()}
 */
@SuppressLint("NewApi")
public class WDTSwarmManager {

    /**
     * The single shared instance. getInstance creates it lazily under the class lock, so every
     * caller shares one context, map, set of credentials and pair of layer lists.
     */
    private static WDTSwarmManager instance;
    private static final String host = "weather-layers.example";
    /**
     * Built once from host. Request URLs append a path to it, for example baseUrl +
     * "/swarmweb/valid_frames?...".
     */
    private static final String baseUrl = String.format(Locale.US, "https://%s", host);

    public static final String lowAltRadarContoursLayer = "lowaltradarcontours";
    public static final String irSatelliteGridLayer = "irsatellitegrid";
    public static final String overlayNoneLayer = "overlaynone";
    public static final String stormAndTornadoesLayer = "stormandtornadoes";
    public static final String floodLayer = "flood";
    public static final String winterLayer = "winter";
    public static final String snowLayer = "snow";
    public static final String iceLayer = "ice";
    public static final String freezingLayer = "freezing";
    public static final String fogLayer = "fog";
    public static final String fireLayer = "fire";
    public static final String windLayer = "wind";
    public static final String hurricaneAndTropicalLayer = "hurricaneandtropical";
    public static final String hurricaneTracksLayer = "hurricanetracks";

    /**
     * This constant is private, but it is still the third entry of availableLayers, so callers can
     * use it as a base layer by its string value.
     */
    private static final String globalIrGridLayer = "globalirgrid";

    // Layer config map keys
    private static final String baseLayerKey = "baseLayer";
    private static final String layerNameKey = "layerName";
    private static final String layerStyleKey = "layerStyle";

    private WDTSwarmOverlayListener listener;
    private List<String> overlayGroups;
    private List<String> availableLayers;
    /**
     * These are weak references, so the process-wide manager does not keep the context or map
     * alive. getContext and getMap return null once either has been collected.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<GoogleMap> mapRef;
    private OkHttpClient httpClient;
    private String appId;
    private String appKey;

    private WDTSwarmManager() {
    }

    /**
     * Singleton, should be init-ed via {@link #init}.
     *
     * @return instance of this WDTSwarmManager
     */
    public static synchronized WDTSwarmManager getInstance() {
        if (instance == null) {
            instance = new WDTSwarmManager();
        }
        return instance;
    }

    /**
     * Requires the "overlayGroups" array resource to exist.
     */
    private void loadLayerLists(Context context) {
        // Order matters here. Index 0 (lowAltRadarContoursLayer) is the default base that
        // createOverlayWithBase uses when it is given none.
        String baseLayers[] = new String[]{lowAltRadarContoursLayer, irSatelliteGridLayer, globalIrGridLayer};
        availableLayers = new ArrayList<String>(Arrays.asList(baseLayers));

        // This needs the context that init has just stored. loadStringArray returns null without
        // one.
        String[] groups = loadStringArray("overlayGroups");
        overlayGroups = new ArrayList<String>(Arrays.asList(groups));
    }

    // Getters, no need for descriptions
    Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    GoogleMap getMap() {
        return mapRef != null ? mapRef.get() : null;
    }

    /**
     * Created on the first request and then reused by every later request.
     */
    OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    /**
     * Example result: "App 2.1, WeatherOverlayKit 1.0 (Model - Android 13, SDK 33)". Returns ""
     * when the context is gone or the package lookup fails.
     */
    String getUserAgent() {
        Context context = getContext();
        String version;
        String identifier = "";
        if (context != null) {
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                version = info.versionName;
                String appName = manager.getApplicationLabel(info.applicationInfo).toString();
                String name = "WeatherOverlayKit";
                String androidVersion = Build.VERSION.RELEASE;
                String model = Build.MODEL;
                int androidSdkVersion = Build.VERSION.SDK_INT;
                String versionSuffix = String.format("%s - Android %s, SDK %s", model, androidVersion, androidSdkVersion);
                String mapVersion = "1.0";
                String mapSuffix = String.format("(%s)", versionSuffix);
                identifier = String.format("%s %s, %s %s %s", appName, version, name, mapVersion, mapSuffix);
            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing
            }
        }
        return identifier;
    }

    String getBaseUrl() {
        return baseUrl;
    }

    String getHost() {
        return host;
    }

    String getAppId() {
        return appId;
    }

    String getAppKey() {
        return appKey;
    }

    /**
     * Initialization for map overlays.
     *
     * @param context application context
     * @param map     Google Map instance
     */
    public void init(Context context, GoogleMap map, WDTSwarmOverlayListener listener) {
        // Both the context and the map are required. If either is null the call is ignored, and
        // the previous context, map, listener and layer lists all stay as they were.
        if (context != null && map != null) {
            // Only weak references are kept, so the caller must hold the context and map for as
            // long as overlays are in use.
            contextRef = new WeakReference<Context>(context);
            mapRef = new WeakReference<GoogleMap>(map);
            this.listener = listener;
            loadLayerLists(context);
        }
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Access for overlay groups, can be null.
     *
     * @return overlay groups and subgroups suitable for UI display
     */
    public List<String> getOverlayGroups() {
        return overlayGroups;
    }

    /**
     * Access for available layers.
     *
     * @return list of available layers, suitable for UI display
     */
    public List<String> getAvailableLayers() {
        // This is null until init succeeds. createOverlayWithBase and createAlertOverlay read the
        // list directly, so init must come first.
        return availableLayers;
    }

    /**
     * Load layer config for given base layer.
     *
     * @param configName Name of layer config
     * @param baseLayer  Name of base layer
     * @return base layer, layer name and optional layer style, or null if there is no config
     */
    private HashMap<String, String> loadLayerConfig(String configName, String baseLayer) {
        Context context = getContext();
        if (context == null) {
            return null;
        }

        Resources resources = context.getResources();
        // An identifier of 0 means the app has no array resource with this name. The method then
        // returns null, and the caller falls back to a plain layer overlay.
        int identifier = resources.getIdentifier(configName, "array", context.getPackageName());
        if (identifier == 0) {
            return null;
        }

        String[] layerConfig = resources.getStringArray(identifier);
        String layerName;
        if (layerConfig == null || layerConfig.length <= 0) {
            layerName = baseLayer;
        } else {
            // The first entry is a format pattern that takes the base layer. For example,
            // "%s,flood" with base "lowaltradarcontours" gives "lowaltradarcontours,flood". An
            // empty array uses the base layer alone.
            layerName = String.format(layerConfig[0], baseLayer);
        }

        HashMap<String, String> config = new HashMap<String, String>();
        config.put(baseLayerKey, baseLayer);
        config.put(layerNameKey, layerName);
        // A second entry, if present, is the style. Otherwise the key is absent, get returns null,
        // and load receives no style.
        if (layerConfig != null && layerConfig.length > 1) {
            config.put(layerStyleKey, layerConfig[1]);
        }

        return config;
    }

    /**
     * Create a low altitude radar contour overlay.
     *
     * @return low altitude radar contour map overlay
     */
    public WDTSwarmOverlay createLowAltRadarOverlay() {
        return createLayerOverlay(lowAltRadarContoursLayer);
    }

    /**
     * Create an infrared satellite overlay.
     *
     * @return infrared satellite map overlay
     */
    public WDTSwarmOverlay createIrSatelliteOverlay() {
        return createLayerOverlay(irSatelliteGridLayer);
    }

    /**
     * Layers are without background and without alert symbols.
     * Defaults will be used for styles.
     *
     * @param layer name of layer
     * @return map overlay
     * @see com.valteno.android.googlemapslib.WDTSwarmManager#lowAltRadarContoursLayer
     * @see com.valteno.android.googlemapslib.WDTSwarmManager#irSatelliteGridLayer
     * @see com.valteno.android.googlemapslib.WDTSwarmManager#globalIrGridLayer
     */
    public WDTSwarmOverlay createLayerOverlay(String layer) {
        // The base and the layer name are the same string, so valid times are requested for
        // exactly this layer, with no style.
        WDTSwarmOverlay overlay = new WDTSwarmOverlay(listener);
        overlay.load(layer, layer, null);
        return overlay;
    }

    public WDTSwarmOverlay createOverlay(String layerKey) {
        return createOverlayWithBase(layerKey, null);
    }

    /**
     * Overlays are with background and without alert symbols.
     * Defaults will be used for styles.
     *
     * @param layerKey  key of layer
     * @param baseLayer name of base layer
     * @return map overlay
     */
    public WDTSwarmOverlay createOverlayWithBase(String layerKey, String baseLayer) {
        // A null base falls back to the first available layer. A base that is not in
        // availableLayers returns null instead of an overlay.
        baseLayer = baseLayer != null ? baseLayer : availableLayers.get(0);
        if (!availableLayers.contains(baseLayer)) {
            return null;
        }

        HashMap<String, String> layerConfig = loadLayerConfig(layerKey, baseLayer);
        if (layerConfig == null) {
            // Just create a layer overlay if there is no specific layer config
            return createLayerOverlay(baseLayer);
        } else {
            // Load layer, bg and alerts
            WDTSwarmOverlay overlay;
            baseLayer = layerConfig.get(baseLayerKey);
            String layerName = layerConfig.get(layerNameKey);
            String layerStyle = layerConfig.get(layerStyleKey);
            overlay = new WDTSwarmOverlay(listener);
            overlay.load(baseLayer, layerName, layerStyle);

            return overlay;
        }
    }

    /**
     * @param alertOverlay The list of overlays is shown under the settings.
     *                     If this item is selected then we request data from
     *                     the two overlay lists:
     *                     nwsalerts,tornadoalerts
     *                     nwsalerts,tropicalalerts
     * @param baseLayer    The base layer(s) available to this customer.
     * @return map overlay with alerts
     */
    public WDTSwarmOverlay createAlertOverlay(String alertOverlay, String baseLayer) {
        WDTSwarmOverlay overlay = null;

        // The base must be one of the available layers, otherwise null is returned.
        if (availableLayers.contains(baseLayer)) {
            String alertBaseLayer;
            String alertStyle = null;

            // Only alert names listed in the "mapAlerts" array resource get the alert composition.
            // Any other name, a null name or a missing context shows the base layer alone.
            if (getContext() != null && alertOverlay != null &&
                    Arrays.asList(loadStringArray("mapAlerts")).contains(alertOverlay)) {
                // This builds three comma-separated products with one style per product, in the
                // same order. For example, alert "nwsalerts" with base "irsatellitegrid" gives
                // "nwsalerts,irsatellitegrid,nwsalerts" with styles "default,default,wapo".
                // ValidFramesRequest splits on the commas and needs times for each part.
                alertBaseLayer = String.format("%s,%s,%s", alertOverlay, baseLayer, alertOverlay);
                alertStyle = "default,default,wapo";
            } else {
                alertBaseLayer = baseLayer;
            }

            overlay = new WDTSwarmOverlay(listener);
            overlay.load(baseLayer, alertBaseLayer, alertStyle);
        }

        return overlay;
    }

    /**
     * Looks up the named array in the app's own package. Returns null when there is no context.
     */
    private String[] loadStringArray(String arrayKey) {
        Context context = getContext();
        if (context == null) {
            return null;
        }

        Resources resources = context.getResources();
        int identifier = resources.getIdentifier(arrayKey, "array", context.getPackageName());
        return resources.getStringArray(identifier);
    }
}
