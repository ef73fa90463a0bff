/*
 * Downloads the weather forecast for a WDTLocation on a background thread and delivers it to a
 * WDTWeatherDataListener on the thread that created the downloader, whose Looper the Handler is
 * bound to. fetchWDTWeatherData builds the request URL by filling the units and coordinate
 * placeholders of an endpoint string resource, then startDownloadThread runs downloadForecast.
 * That method answers from WDTCacheHandler when the cached entry is fresh enough and downloads and
 * caches the response otherwise; for the current-location view type it also writes a display name
 * into the selected location held by SettingsManager. Results and failures reach the listener
 * through a ListenerRunnable posted to the Handler.
 */
package com.garrotor.droid.lockerroom.v2.wdt;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.wdt.helpers.WDTCacheHandler;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTLocation;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.lockerroom.v2.wdt.parse.WDTWeatherParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class WDTWeatherDownloader {

    /**
     * The endpoint is looked up as a string resource named WDTEndpoint in the application package.
     */
    private static final String DEF_TYPE = "string";
    private static final String WDT_ENDPOINT = "WDTEndpoint";
    private static final String UNITS = "us";
    /**
     * Placeholders in the endpoint string; the units placeholder is replaced with "us" on every
     * request.
     */
    private static final String UNITS_ME = "_UNITS_";
    private static final String LAT_ME = "_LAT_";
    private static final String LON_ME = "_LON_";
    /**
     * Every current-location fetch reads and writes this one cache entry whatever its URL, so a
     * move is caught by the radius check rather than by a new key.
     */
    private static final String GPS_LOCATION_CACHE_KEY = "gps_location_cache";
    /**
     * Distance in meters within which a cached current-location forecast is still reused.
     */
    private static final int NEARBY_RADIUS_METERS = 5000;

    private static final long MAX_CACHE_AGE = 3600000L;  // 1 Hour

    // data
    private Context context;
    /**
     * Created with the constructing thread's Looper, so the downloader has to be built on a thread
     * that has one, and callbacks run on that thread.
     */
    private Handler handler = new Handler();
    private final ConnectivityManager connectivityManager;

    private WDTCacheHandler cacheHandler;
    private EventLogger eventLogger;
    private WDTWeatherDataListener listener;

    public WDTWeatherDownloader(Context ctx) {
        this.context = ctx;
        // The service comes from the application context rather than ctx; if it is null,
        // isNetworkAvailable treats the device as online.
        this.connectivityManager = (ConnectivityManager) VerveApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        this.cacheHandler = WDTCacheHandler.getInstance(ctx);
        this.eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    protected void executeOnUi(Runnable runnable) {
        this.handler.post(runnable);
    }

    public void fetchWDTWeatherData(WDTLocation location, WDTWeatherDataListener listener) {
        // The download thread keeps the listener given when it is started, so each fetch reports
        // to its own listener.
        this.listener = listener;

        // A null location or null coordinates returns without ever calling the listener, as does a
        // missing endpoint below.
        if (location != null &&
                location.getLocationCoordinates() != null) {
            String url = getEndpointUrl(location);
            if (url == null) {
                eventLogger.logDebugWeather("WDTWeatherDownloader-fetchWDTWeatherData", "No WDT Endpoint!!!");
            } else {
                startDownloadThread(location, url, location.getViewType());
            }
        }
    }

    /**
     * Non-current-location responses are cached under their request URL; this builds a string of
     * that form, filling placeholders like replaceUrlPlaceholders but taking the base from
     * VerveUtils.getWDTEndpoint. Returns null when that base is empty or missing.
     */
    public String constructUrlForCacheRemoval(WDTLocation location) {
        try {
            String baseURL = VerveUtils.getWDTEndpoint(context);
            if (!TextUtils.isEmpty(baseURL)) {
                String url = VerveUtils.fromHtml(baseURL).toString();
                return url.replace(UNITS_ME, UNITS)
                        .replace(LAT_ME, String.format(Locale.ENGLISH, "%f", location.getLocationCoordinates().latitude))
                        .replace(LON_ME, String.format(Locale.ENGLISH, "%f", location.getLocationCoordinates().longitude));
            }
        } catch (Resources.NotFoundException e) {
            eventLogger.logDebugWeather("WDTWeatherDownloader-constructUrlForCacheRemoval", "No WDT Endpoint in resources!!!");
        }
        return null;
    }

    private String getEndpointUrl(WDTLocation location) {
        String url = null;
        try {
            Resources res = context.getResources();
            // getIdentifier returns 0 when no such resource exists, which leaves baseURL null and
            // the method returning null.
            int wdtEndpointID = res.getIdentifier(WDT_ENDPOINT, DEF_TYPE, VerveApplication.getInstance().getPackageName());
            String baseURL = null;
            if(wdtEndpointID > 0) {
                baseURL = VerveApplication.getInstance().getResources().getString(wdtEndpointID);
            }
            if (!TextUtils.isEmpty(baseURL)) {
                // fromHtml decodes HTML entities such as &amp; that the resource string may hold.
                url = VerveUtils.fromHtml(baseURL).toString();
                url = replaceUrlPlaceholders(url, location);
            }
        } catch (Resources.NotFoundException e) {
            eventLogger.logDebugWeather("WDTWeatherDownloader-constructUrl", "No WDT Endpoint in resources!!!");
        }
        return url;
    }

    /**
     * %f with Locale.ENGLISH gives six decimals and a dot on any device locale, e.g. latitude 40.5
     * becomes 40.500000.
     */
    private String replaceUrlPlaceholders(String url, WDTLocation location){
        return url.replace(UNITS_ME, UNITS)
                .replace(LAT_ME, String.format(Locale.ENGLISH, "%f", location.getLocationCoordinates().latitude))
                .replace(LON_ME, String.format(Locale.ENGLISH, "%f", location.getLocationCoordinates().longitude));
    }

    private void startDownloadThread(final WDTLocation location, final String url, final int viewType) {
        final WDTWeatherDataListener threadListener = listener;
        new Thread() {
            @Override
            public void run() {
                try {
                    // downloadForecast posts its own success or failure; this catch only covers
                    // the WDTException it throws.
                    downloadForecast(location, url, threadListener, viewType);
                } catch (WDTException e) {
                    executeOnUi(WDTWeatherDownloader.ListenerRunnable.createFailure(threadListener, e));
                }
            }
        }.start();
    }

    private boolean isNetworkAvailable() {
        // Defaults to online when there is no ConnectivityManager, so the download is attempted.
        boolean available = true;
        if (this.connectivityManager != null) {
            NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
            available = networkInfo != null && networkInfo.isAvailable();
        }
        return available;
    }

    private void downloadForecast(WDTLocation location, String url, WDTWeatherDataListener listener, int viewType) throws WDTException {
        WDTWeatherData result = null;
        // result and age keep what the cache gave, so a WDTException thrown later carries the
        // stale data and its age.
        long age = 0;
        try {
            boolean shouldDownload = false;
            // view type 1 is the current (GPS) location
            if (viewType == 1) {
                // The cached entry is parsed up front so it can be returned, or carried by a
                // failure, even when a download follows.
                age = cacheHandler.getAge(GPS_LOCATION_CACHE_KEY);
                result = WDTWeatherParser.parseWDTWeatherData(cacheHandler.get(GPS_LOCATION_CACHE_KEY));
                // Coordinates of exactly 0,0 are treated as no fix: the cached forecast is
                // returned without a download, whatever its age.
                if (location.getLocationCoordinates().latitude == 0 && location.getLocationCoordinates().longitude == 0) {
                    shouldDownload = false;
                } else {
                    if (age != 0) {
                        result = WDTWeatherParser.parseWDTWeatherData(cacheHandler.get(GPS_LOCATION_CACHE_KEY));
                        if (result.getLocation() != null) {
                            // Reuse needs both the cached forecast's own coordinates within 5000 m
                            // of the request and an age under an hour. Example: stored 30 minutes
                            // ago 3 km away is reused; 6 km away, or 61 minutes old, is downloaded
                            // again.
                            if (isWithinRadius(result.getLocation().getLat(), result.getLocation().getLon(), location) &&
                                    age + MAX_CACHE_AGE >= System.currentTimeMillis()) {
                                shouldDownload = false;
                            } else {
                                shouldDownload = true;
                            }
                        } else {
                            shouldDownload = true;
                        }
                    } else {
                        shouldDownload = true;
                    }
                }

            } else {
                // The code treats age as the entry's store time in epoch milliseconds, with 0 for
                // no entry: an entry stored at T stays fresh until T + 3,600,000.
                age = cacheHandler.getAge(url);
                result = WDTWeatherParser.parseWDTWeatherData(cacheHandler.get(url));

                if (age != 0) {
                    // The URL already holds the coordinates, so a new place means a new key and
                    // only the age decides here.
                    if (age + MAX_CACHE_AGE < System.currentTimeMillis()) {
                        shouldDownload = true;
                    } else {
                        shouldDownload = false;
                    }
                } else {
                    shouldDownload = true;
                }
            }

            if (shouldDownload) {
                // Offline throws before any request, carrying the cached result and its age.
                if (!isNetworkAvailable()) {
                    throw new WDTException("Network connection not available", result, age);
                }

                URL connUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) connUrl.openConnection();

                InputStream is = null;
                try {
                    int code = connection.getResponseCode();
                    // Only 2xx codes are read: 200 and 204 pass, while 304 and 404 throw a
                    // WDTException with the cached result.
                    if (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE) {
                        is = connection.getInputStream();
                        if (is != null) {
                            if (viewType == 1) {
                                // The stream is written into the cache and then parsed back from
                                // it, so the listener gets what is stored; the finally block
                                // closes the stream and releases the connection.
                                cacheHandler.put(GPS_LOCATION_CACHE_KEY, is);
                                result = WDTWeatherParser.parseWDTWeatherData(cacheHandler.get(GPS_LOCATION_CACHE_KEY));
                            } else {
                                cacheHandler.put(url, is);
                                result = WDTWeatherParser.parseWDTWeatherData(cacheHandler.get(url));
                            }
                        } else {
                            // With no stream the result is null, which later reaches the listener
                            // as onFailed with a null exception.
                            result = null;
                        }

                    } else {
                        throw new WDTException("Invalid response from server. Status:" + code, result, age);
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    connection.disconnect();
                }
            }

            // Runs for GPS even when the cache was used. The name becomes "City, Region" for
            // country "US" and "City, Country" otherwise, or just the city when that part is
            // missing; no location yields an empty name.
            if (viewType == 1) {
                //Update SettingsManager with location received from API
                WDTLocation wdtSelectedLocation = SettingsManager.getInstance().getWDTSelectedLocation();
                if (wdtSelectedLocation == null) {
                    // With no stored selection yet, a new current-location entry (view type 1) is
                    // created so the name can still be saved.
                    wdtSelectedLocation = new WDTLocation(context, 1);
                }
                try {
                    if(result != null && result.getLocation() != null){
                        String demonym;
                        if ("US".equals(result.getLocation().getCountry())) {
                            demonym = result.getLocation().getRegion();
                        } else {
                            demonym = result.getLocation().getCountry();
                        }
                        if (!(TextUtils.isEmpty(demonym))) {
                            wdtSelectedLocation.setLocationName(result.getLocation().getCity() + ", " + demonym);
                        } else {
                            wdtSelectedLocation.setLocationName(result.getLocation().getCity());
                        }
                    }else{
                        wdtSelectedLocation.setLocationName("");
                    }
                }catch (NullPointerException e){
                    wdtSelectedLocation.setLocationName("");
                }
                // Written back even when the name was cleared, so the stored name follows the
                // latest current-location fetch.
                SettingsManager.getInstance().setWDTSelectedLocation(wdtSelectedLocation);
            }
        } catch (IOException e) {
            eventLogger.logDebugWeather("WDTWeatherDownloader-downloadForecast", "Could not retrieve forecast from network" + e.getMessage());
            throw new WDTException(e.getMessage(), result, age);
        }

        // Data without units counts as no data for the place and fails with neither result nor
        // age. A null result goes through createSuccess, and ListenerRunnable turns it into
        // onFailed.
        if(result != null && TextUtils.isEmpty(result.getUnits())){
            executeOnUi(WDTWeatherDownloader.ListenerRunnable.createFailure(listener, new WDTException("No data for location query!", null, 0L)));
            return;
        }
        executeOnUi(WDTWeatherDownloader.ListenerRunnable.createSuccess(listener, result));
    }

    private boolean isWithinRadius( double lat, double lon, WDTLocation currentLocation){
        Location location1 = new Location("location1");
        location1.setLatitude(lat);
        location1.setLongitude(lon);

        Location location2 = new Location("location2");
        location2.setLatitude(currentLocation.getLocationCoordinates().latitude);
        location2.setLongitude(currentLocation.getLocationCoordinates().longitude);

        float distance = location1.distanceTo(location2);

        // distanceTo gives meters, so exactly 5000 m still counts as nearby.
        return (distance <= NEARBY_RADIUS_METERS);
    }

    /**
     * Carries one outcome to the listener on the Handler thread; each factory sets only one of
     * result and exception.
     */
    private static class ListenerRunnable implements Runnable {

        private final WDTWeatherData result;
        private final WDTWeatherDataListener listener;
        private final WDTException exception;

        public ListenerRunnable(WDTWeatherData result, WDTWeatherDataListener listener, WDTException exception) {
            this.result = result;
            this.listener = listener;
            this.exception = exception;
        }

        public static Runnable createSuccess(WDTWeatherDataListener listener, WDTWeatherData result) {
            return new ListenerRunnable(result, listener, null);
        }

        public static Runnable createFailure(WDTWeatherDataListener listener, WDTException exception) {
            return new ListenerRunnable(null, listener, exception);
        }

        @Override
        public void run() {
            // A missing result counts as failure even without an exception, so onFailed can
            // receive null.
            if (exception != null || result == null) {
                listener.onFailed(exception);
            } else {
                listener.onSuccess(result);
            }
        }
    }
}
