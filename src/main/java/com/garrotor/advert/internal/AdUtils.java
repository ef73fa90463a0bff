package com.garrotor.advert.internal;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.appnexus.opensdk.ResultCode;
import com.garrotor.advert.AdError;
import com.garrotor.advert.Category;
import com.garrotor.advert.LocalNotificationReceiver;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.adattribution.AdvertisingIdHelper;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.internal.model.ResizeArea;
import com.garrotor.advert.location.LocationProxy;
import com.garrotor.advert.mediation.AppNexusExtras;
import com.garrotor.advert.mediation.VerveExtras;
import com.garrotor.advert.payload.AdvertisingIdInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers of the SDK: units, screen, resources, settings, locations, permissions, network,
 * notifications and the mediation adapters' common steps.
 */
public class AdUtils {

    private static final String[] ISO_DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm'Z'"};

    private static final String[] AD_CLASS_PACKAGES = {"", "com.google.android.gms.ads.doubleclick.", "com.google.android.gms.ads."};

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int dpToPixels(Context context, int dp) {
        return dpToPx(context, (float) dp);
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static Point getScreenPoint(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static Rect getDisplayRect(Context context) {
        Point point = getScreenPoint(context);
        return new Rect(0, 0, point.x, point.y);
    }

    /**
     * Moves the close position (x, y) so that the resized area stays inside the max size.
     */
    public static void fitClosePosition(int[] closePos, ResizeArea area, ResizeArea maxSize) {
        if (closePos[0] + area.getWidth() > maxSize.getWidth()) {
            closePos[0] = maxSize.getWidth() - area.getWidth();
        }
        if (closePos[1] + area.getHeight() > maxSize.getHeight()) {
            closePos[1] = maxSize.getHeight() - area.getHeight();
        }
        closePos[0] = Math.max(0, closePos[0]);
        closePos[1] = Math.max(0, closePos[1]);
    }

    /**
     * @return true when the close control at the ad position plus its offset lies inside the max size
     */
    public static boolean isCloseRegionVisible(int maxWidth, int maxHeight, int x, int y, int offsetX, int offsetY,
                                               int controlWidth, int controlHeight) {
        int left = x + offsetX;
        int top = y + offsetY;
        return left >= 0 && top >= 0 && left + controlWidth <= maxWidth && top + controlHeight <= maxHeight;
    }

    public static boolean isHardwareAccelerated(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0;
    }

    public static boolean isTranslucentActivity(Activity activity) {
        TypedArray array = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try {
            return array.getBoolean(0, false);
        } finally {
            array.recycle();
        }
    }

    /**
     * Lifecycle of an ad view without an activity is driven by its owner, not by the activity callbacks.
     */
    public static boolean shouldIgnoreLifecycle(Activity activity) {
        return activity == null;
    }

    public static String readRawResource(Context context, int resId) {
        try {
            return readStream(context.getResources().openRawResource(resId));
        } catch (Exception e) {
            VerveLog.logError("Can't read raw resource " + resId + ": " + e);
            return "";
        }
    }

    public static String readAsset(Context context, String name) {
        try {
            return readStream(context.getAssets().open(name));
        } catch (IOException e) {
            VerveLog.logError("Can't read asset " + name + ": " + e);
            return null;
        }
    }

    private static String readStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
            return sb.toString();
        } finally {
            reader.close();
        }
    }

    public static InputStream logInputStream(String message, InputStream in) {
        VerveLog.logInfo(message);
        return in;
    }

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getStringResource(Context context, String name) {
        int id = getIdentifier(context, name, "string");
        return id != 0 ? context.getString(id) : null;
    }

    public static String getResourceString(Context context, String name) {
        return getStringResource(context, name);
    }

    public static boolean getBooleanSetting(Context context, String name, boolean defaultValue) {
        int id = getIdentifier(context, name, "bool");
        return id != 0 ? context.getResources().getBoolean(id) : defaultValue;
    }

    public static int getInt(Context context, String name, int defaultValue) {
        int id = getIdentifier(context, name, "integer");
        return id != 0 ? context.getResources().getInteger(id) : defaultValue;
    }

    public static String getMetaDataString(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData != null ? metaData.getString(name) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Values the SDK build keeps out of its sources; none is bundled with this build.
     */
    public static String getValue(String name) {
        return null;
    }

    public static String joinPath(String first, String second) {
        return new File(first, second).getPath();
    }

    public static void ensureDirectory(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            VerveLog.logError("Can't create directory " + dir);
        }
    }

    public static List<File> listFiles(File dir) throws FileNotFoundException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new FileNotFoundException(dir.getPath());
        }
        return new ArrayList<File>(Arrays.asList(files));
    }

    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        for (String format : ISO_DATE_FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return parser.parse(text);
            } catch (ParseException ignore) {
            }
        }
        return null;
    }

    /**
     * Shows the text as a notification at the date, through an alarm to LocalNotificationReceiver.
     */
    public static void scheduleNotification(Context context, String text, Date date) {
        int id = (int) (date.getTime() / 1000) ^ text.hashCode();
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("notifText", text);
        intent.putExtra("notifId", id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
    }

    public static void setSdkNotificationDefaults(Context context, Notification notification) {
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
    }

    public static void alertNotification(Context context, Notification notification) {
        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showMissingSdkError(Context context) {
        VerveLog.logError("VerveAdSDK is not initialized: call VerveAdSDK.initialize(Application) first.");
    }

    public static Uri encodeUrl(String url) {
        return Uri.parse(url == null ? "" : Uri.encode(url, ":/?&=#%"));
    }

    /**
     * @return the url with a trailing slash, or null for an empty one
     */
    public static String normalizeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }

    /**
     * @return the connection flags stored by the support service from the remote config
     */
    public static int getEnabledFlags() {
        try {
            return Integer.parseInt(System.getProperty(VerveSupportService.PROXY, "988"));
        } catch (NumberFormatException e) {
            return 988;
        }
    }

    public static boolean isStrictMode() {
        return (getEnabledFlags() & 64) == 64;
    }

    public static boolean isUsingProxy() {
        return !TextUtils.isEmpty(System.getProperty("http.proxyHost"));
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermission(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean isLocationServiceEnabled(Context context) {
        if (!hasLocationPermission(context)) {
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return isProviderEnabled(context, locationManager, LocationManager.GPS_PROVIDER)
                || isProviderEnabled(context, locationManager, LocationManager.NETWORK_PROVIDER);
    }

    public static boolean canRequestLocation(Context context) {
        return hasLocationPermission(context);
    }

    /**
     * A fix is taken as soon as one arrives while no location is stored yet.
     */
    public static boolean useImmediateFix(Context context) {
        return LocationProxy.getLastLocation(context) == null;
    }

    public static boolean isProviderEnabled(Context context, LocationManager locationManager, String provider) {
        try {
            return locationManager != null && locationManager.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isTrackingAllowed(Context context) {
        AdvertisingIdInfo info = AdvertisingIdHelper.readStoredInfo(context);
        return info != null && !info.latEnabled;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * @return battery level in percent, -1 when unknown
     */
    public static float getBatteryLevel(Context context) {
        Intent battery = context.getApplicationContext()
                .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : level * 100f / scale;
    }

    public static Location copyLocation(Location location) {
        return location == null ? null : new Location(location);
    }

    /**
     * @return a copy of a location with valid coordinates, null otherwise
     */
    public static Location sanitizeLocation(Location location) {
        if (location == null || Math.abs(location.getLatitude()) > 90 || Math.abs(location.getLongitude()) > 180) {
            return null;
        }
        return new Location(location);
    }

    public static Location normalizeLocation(Location location) {
        return sanitizeLocation(location);
    }

    public static Location adjustLocation(Location location) {
        return applyAccuracyLimit(sanitizeLocation(location));
    }

    /**
     * Coarsens a location to the accuracy limit of the config: the coordinates are rounded to a
     * grid of that many meters and the accuracy is raised to it. No limit returns the location.
     */
    public static Location applyAccuracyLimit(Location location) {
        int limit = VerveSupportService.getLocationAccuracyLimit();
        if (location == null || limit <= 0 || location.getAccuracy() >= limit) {
            return location;
        }
        Location result = new Location(location);
        double latStep = limit / 111320.0;
        double lonStep = latStep / Math.max(0.01, Math.cos(Math.toRadians(location.getLatitude())));
        result.setLatitude(Math.round(location.getLatitude() / latStep) * latStep);
        result.setLongitude(Math.round(location.getLongitude() / lonStep) * lonStep);
        result.setAccuracy(limit);
        return result;
    }

    public static boolean hasClass(Context context, String name) {
        for (String pkg : AD_CLASS_PACKAGES) {
            try {
                Class.forName(pkg + name, false, context.getClassLoader());
                return true;
            } catch (ClassNotFoundException ignore) {
            }
        }
        return false;
    }

    public static void reportInvalidContext(Context context, String viewName) {
        VerveLog.logError("The " + viewName + " of " + context.getClass().getName() + " has no Activity context; no ad is requested.");
    }

    /**
     * @return the server extras without empty keys and with trimmed values, never null
     */
    public static Map<String, String> normalizeServerExtras(Map<String, String> serverExtras) {
        Map<String, String> result = new HashMap<String, String>();
        if (serverExtras != null) {
            for (Map.Entry<String, String> entry : serverExtras.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
                    result.put(entry.getKey(), entry.getValue().trim());
                }
            }
        }
        return result;
    }

    /**
     * @return the VerveExtras among the local extras, or empty extras; without a category, the
     * category is NEWS_AND_INFORMATION
     */
    public static VerveExtras getVerveExtras(String tag, Map<String, Object> localExtras) {
        VerveExtras extras = null;
        if (localExtras != null) {
            for (Object value : localExtras.values()) {
                if (value instanceof VerveExtras) {
                    extras = (VerveExtras) value;
                }
            }
        }
        if (extras == null) {
            VerveLog.logInfo(tag + " - No VerveExtras in the local extras, using empty extras.");
            extras = VerveExtras.emptyExtras();
        }
        if (extras.getCategory() == null) {
            extras.setCategory(Category.NEWS_AND_INFORMATION);
        }
        return extras;
    }

    /**
     * The server extras' "partnerKeyword" first, then the extras', then the app's own keyword.
     */
    public static String getPartnerKeyword(Context context, String tag, Map<String, String> serverExtras, VerveExtras extras) {
        String keyword = serverExtras != null ? serverExtras.get("partnerKeyword") : null;
        if (TextUtils.isEmpty(keyword)) {
            keyword = getPartnerKeywordFromExtras(context, tag, extras);
        }
        return keyword;
    }

    public static String getPartnerKeywordFromExtras(Context context, String tag, VerveExtras extras) {
        String keyword = extras != null ? extras.getPartnerKeyword() : null;
        return TextUtils.isEmpty(keyword) ? appPartnerKeyword(context, tag) : keyword;
    }

    public static String getPartnerKeyword(Context context, String tag, AppNexusExtras extras) {
        String keyword = extras != null ? extras.getPartnerKeyword() : null;
        return TextUtils.isEmpty(keyword) ? appPartnerKeyword(context, tag) : keyword;
    }

    public static String resolvePartnerKeyword(Context context, String tag, AppNexusExtras extras) {
        return getPartnerKeyword(context, tag, extras);
    }

    private static String appPartnerKeyword(Context context, String tag) {
        String keyword = com.garrotor.advert.adattribution.SupportServiceUtils.getPartnerKeyword(context);
        VerveLog.logInfo(tag + " - Partner keyword of the app: " + keyword);
        return keyword;
    }

    public static ResultCode toResultCode(AdError error) {
        return error != null && error.getCause() != null && error.getCause() instanceof IOException
                ? ResultCode.NETWORK_ERROR : ResultCode.INTERNAL_ERROR;
    }

    /**
     * Maps to the AdMob error codes: 0 internal error, 1 invalid request, 2 network error.
     */
    public static int toAdMobErrorCode(AdError error) {
        return toMediationErrorCode(error);
    }

    public static int toMediationErrorCode(AdError error) {
        if (error == null) {
            return 0;
        }
        switch (error.getError()) {
            case NETWORK_ERROR:
                return 2;
            case INVALID_REQUEST:
                return 1;
            default:
                return 0;
        }
    }
}
