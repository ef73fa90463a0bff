/*
 * Static helpers shared across the app. They cover unit conversion, one shared progress dialog,
 * drawables found by building resource names for navigation and weather, video rendition choice,
 * date and URL formatting, and typed readers over remote configuration. Many config readers go
 * through getConfigSubParamValue, which parses a user-preference string of comma-separated
 * key=value pairs, and then parseFlag, which turns truthy and falsy words into booleans with a
 * per-setting default. Some values are computed once and kept in static fields: thumbnail size,
 * theme id, date formats and the icon remap table. Resource lookups by name use getIdentifier, so
 * a missing resource yields id 0 and each caller picks its own fallback.
 */
package com.garrotor.droid.lockerroom.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.garrotor.advert.VerveAdApi;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.RegistrationInfo;
import com.garrotor.capi.UserPreferences;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.data.ImageLoader;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.managers.ShareManager;
import com.garrotor.droid.lockerroom.v2.flexibleui.listingads.AdConfig;
import com.garrotor.droid.lockerroom.v2.flexibleui.listingads.ListingAdConfig;
import com.garrotor.droid.lockerroom.v2.rateapp.RateApp;
import com.garrotor.droid.lockerroom.v2.videoplayer.VideoPlayerActivity;
import com.garrotor.droid.lockerroom.v2.videoplayer.VideoPlayerParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides static utility methods.
 */
public class VerveUtils {

    /**
     * Name of a config preference read as comma-separated key=value pairs; getWDTApiKey and
     * getWDTAppId look up the two keys below inside it.
     */
    private static final String wdtConfigKey = "wdt_config";
    private static final String mapkitAuthenticationKey = "mapkit_authentication";
    private static final String mapkitAppIdKey = "mapkit_app_id";

    //breaking news
    private static final String breakingNewsConfigKey = "breakingnews_config";
    /**
     * Used by breakingNewsAllowClose when the allowClose entry is missing or is neither a truthy
     * nor a falsy word.
     */
    private static final boolean breakingNewsAllowCloseDefault = true;

    //app linking
    private static final String linkingConfigKey = "linking_config";
    private static final String linkingActiveKey = "active";
    /**
     * Returned by getLinkingExternalIdSuffix when the external_id_suffix entry is missing or
     * empty.
     */
    private static final String linkingDefaultSuffix = "a";
    /**
     * Applies only after hasConfig finds the linking preference; when the preference is absent,
     * isLinkingActive returns false whatever this default says.
     */
    private static final boolean linkingActiveDefault = true;

    //anvato
    private static final String anvatoConfigKey = "anvato_config";
    private static final String anvatoAppKeyKey = "appKey";
    private static final String anvatoAppSecretKey = "appSecret";
    /**
     * Returned by getAnvatoAnvacKey and getAnvatoSecretKey when the config has no non-empty value;
     * the two WDT constants below play the same role for getWDTApiKey and getWDTAppId.
     */
    private static final String anvatoDefaultAppKey = "YOUR_ANVATO_APP_KEY";
    private static final String anvatoDefaultAppSecret = "YOUR_ANVATO_APP_SECRET";
    private static final String wdtDefaultApiKey = "YOUR_WDT_API_KEY";
    private static final String wdtDefaultAppId = "YOUR_WDT_APP_ID";

    /**
     * Default per network for isSharingEnabled, so a network missing from social_sharing_config
     * counts as enabled.
     */
    private static final boolean sharingEnabledDefault = true;

    //rate for app
    private static final String rateAppConfigKey = "rateapp_config";
    /**
     * Fallbacks for getRateAppSessions and getRateAppDays when their entry is missing, empty or
     * not an integer.
     */
    private static final int rateAppDefaultSessions = 7;
    private static final int rateAppDefaultDays = 5;

    //autoplay videos
    private static final String videoAutoplayConfigKey = "video_autoplay_config";
    /**
     * Entry inside video_autoplay_config; isForcedAutoPlayVideosEnabled treats a missing or
     * unrecognized value as false.
     */
    private static final String videoAutoplayForcedKey = "forced";

    private static final String partnerGroupResourceName = "partner_group";
    private static final String partnerGroupResourceType = "string";
    /**
     * Name of the string resource read by getPartnerGroup and getPartnerGroupRaw.
     */
    private static final String partnerGroupKey = "partner_group";

    /**
     * These keys name whole top-level preferences, unlike the key=value entry names above. The
     * CPROV readers pass each preference value to parseFlag together with the default declared
     * beside it.
     */
    private static final String splashAdActiveKey = "splashad_active";
    private static final boolean splashAdActiveDefault = true;
    private static final String interstitialActiveKey = "interstitial_active";
    private static final boolean interstitialActiveDefault = true;
    private static final String galleryInterstitialActiveKey = "gallery_interstitial_active";
    private static final boolean galleryInterstitialActiveDefault = true;
    private static final String videoGalleryAsEditorialKey = "video_gallery_as_editorial";
    private static final boolean videoGalleryAsEditorialDefault = false;
    /**
     * Compared case-insensitively by SearchOption.getSearchOption to select OPTIONAL explicitly.
     */
    private static final String searchOptionOptional = "optional";

    //social sharing
    private static final String socialSharingConfigKey = "social_sharing_config";

    // paywall
    private static final String paywallConfigKey = "paywall";

    /**
     * Preference whose value is a JSON document; parseListingAdConfig parses it.
     */
    private static final String listingAdsConfigKey = "listing_ads_config";
    private static final boolean listingAdsDefault = false;


    /**
     * Word lists used by parseFlag, SearchOption.getSearchOption and
     * isGAAudienceCapabilitiesEnabled. Matching ignores case, so "yes", "Yes" and "YES" are all
     * truthy. The two lists share no word, so a value can match at most one of them.
     */
    private static final String[] truthyStrings = {"YES", "Y", "TRUE", "1", "ON", "T", "ENABLED"};
    private static final String[] falsyStrings = {"NO", "N", "FALSE", "0", "OFF", "F", "DISABLED"};

    /**
     * Cached default thumbnail size in pixels. 0 means not computed yet, and whichever of
     * getThumbDefWidth or getThumbDefHeight runs first fills both fields.
     */
    private static int thumbDefWidth = 0;
    private static int thumbDefHeight = 0;

    /**
     * Counter behind nextViewId on platforms without View.generateViewId; it starts at 1 and wraps
     * back to 1, so a generated id is never 0.
     */
    private static final AtomicInteger viewIdCounter = new AtomicInteger(1);

    /**
     * Theme resource chosen by getAppThemeId; -1 marks it as not yet computed, so the color check
     * runs only on the first call.
     */
    private static int appThemeId = -1;


    /**
     * Converts through the given context's display metrics and truncates the result; at density
     * 1.5, 3 dip gives 4.5, which becomes 4.
     */
    public static int pixFromDip(int dip, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    /**
     * Uses the application's display density and truncates the division, so 100 px at density 3
     * gives 33.
     */
    public static int dipFromPix(int px, Context context) {
        final float scale = VerveApplication.getInstance().getResources().getDisplayMetrics().density;
        return (int) (px / scale);
    }

    /**
     * scaledDensity includes the user's font-size setting, so the result follows text scaling; the
     * value is not rounded.
     */
    static float pixFromSp(float sp, Context context) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return sp * scale;
    }

    /**
     * Maps the error cause's id to a string resource of the same name. Any failure falls back to
     * the generic error_888 string, for example a null cause, or getIdentifier returning 0 so that
     * getString throws.
     */
    public static String getErrorString(VerveError error, Context context) {
        String string;
        try {
            String key = error.getCause().getErrorId();
            int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            string = context.getResources().getString(id);
        } catch (Exception e) {
            string = context.getResources().getString(R.string.error_888);
        }

        return string;
    }

    /**
     * Masks out the screen-size bucket of the application's current configuration; LARGE and
     * XLARGE count as tablet, NORMAL and SMALL do not.
     */
    public static boolean isTablet() {
        int screenLayout = VerveApplication.getInstance().getResources().getConfiguration().screenLayout;
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The OK button has no listener, so the default button handling simply dismisses the dialog.
     */
    public static void showDialogOK(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Offers to open a video that failed to play in an external app, chosen through a view intent.
     */
    static void showExternalPlayerDialog(final String url, final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.error_unable_to_play));
        builder.setMessage(context.getString(R.string.video_error_option_launch_external));

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For an invalid URL a Yes click builds no intent.
                if(URLUtil.isValidUrl(url)) {
                    // decodeVideoUrl unescapes HTML entities before the intent is built.
                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a context that is not an
                    // activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW, decodeVideoUrl(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The one dialog shared by every show, change and close helper; only a single progress dialog
     * is tracked at a time.
     */
    private static ProgressDialog progressDialog;

    /**
     * Non-cancelable dialog with no key listener and no orientation lock.
     */
    public static void showProgressDialog(String message, String title, Context context) {
        showProgressDialogInternal(message, title, context, null, false);
    }

    /**
     * Variant that also pins the activity's current orientation until the dialog is dismissed.
     */
    static void showLockedProgressDialog(String message, String title, Activity context) {
        showProgressDialogInternal(message, title, context, null, true);
    }

    /**
     * The dialog is created non-cancelable, so any handling of the back key has to come from the
     * supplied key listener.
     */
    public static void showCancelableProgressDialog(String message, String title, Context context, DialogInterface.OnKeyListener onKeyListener) {
        showProgressDialogInternal(message, title, context, onKeyListener, false);
    }

    /**
     * Common path for the three show methods. It does nothing while the rate-app prompt is on
     * screen. Otherwise it dismisses a dialog that is still showing, builds a fresh one for the
     * given context and shows it. The lock flag only takes effect for an Activity context.
     */
    private static void showProgressDialogInternal(String message, String title, Context context, DialogInterface.OnKeyListener onKeyListener, boolean lock) {
        if (!canShowProgressDialog()) {
            Logger.logDebug("Cannot show progress dialog!");
            return;
        }


        // A previous dialog that is still showing is dismissed so the new one replaces it. If that
        // dismiss throws, for example because its window is gone, the error is logged and the
        // reference is dropped anyway.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Logger.logWarning("Cannot Dismiss progress dialog", e);
            }

            progressDialog = null;
        }

        progressDialog = new ProgressDialog(context);

        progressDialog.setMessage(message);

        // A null or empty title leaves the title unset.
        if (title != null && title.length() > 0) {
            progressDialog.setTitle(title);
        }
        progressDialog.setCancelable(false);

        if (onKeyListener != null) {
            progressDialog.setOnKeyListener(onKeyListener);
        }

        // Freezes the orientation the activity has now: portrait stays portrait, and any other
        // reported orientation becomes fixed landscape. The dismiss listener restores UNSPECIFIED,
        // so rotation comes back however the dialog is closed.
        if (lock && context instanceof Activity) {
            final Activity activity = (Activity) context;
            final Configuration configuration = context.getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            });

        }

        progressDialog.show();
    }

    /**
     * Progress dialogs are suppressed while the rate-app prompt is visible, so a caller may find
     * that no dialog was shown.
     */
    private static boolean canShowProgressDialog() {
        return !RateApp.isRateAppShowing();
    }

    /**
     * Updates the text in place; does nothing when no dialog has been shown or the last one was
     * already closed.
     */
    public static void changeProgressDialog(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    /**
     * The reference is cleared only when dismiss succeeds. After a failure the field still points
     * at the old dialog, and the next show call dismisses it again if it still reports showing.
     */
    public static void closeProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                Logger.logWarning("Cannot Dismiss progress dialog", e);
            }
        }
    }


    /**
     * Finds a navigation icon in four stages. First it tries drawable nav_ic_<style>, where style
     * is the block's icon style lower-cased with ".png" removed, then nav_ic_light_<style>. Next
     * it picks a fixed icon from substrings of the content type, and last it falls back to
     * nav_ic_editorial. Example: icon style "Weather.PNG" becomes "weather.png" and then
     * "weather", so the first lookup is nav_ic_weather.
     */
    public static Drawable getNavLightIcon(final DisplayBlock displayBlock, final Context context) {
        int defaultId = R.drawable.nav_ic_editorial;
        int id = 0;
        try {
            // A null icon style throws here; the empty catch leaves id at 0, so the next stage
            // runs.
            String name = "nav_ic_" + displayBlock.getIconStyle().toLowerCase().replace(".png", "");
            id = (context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
        } catch (Exception e) {
        }
        if (id == 0) {
            try {
                String name = "nav_ic_light_" + displayBlock.getIconStyle().toLowerCase().replace(".png", "");
                id = (context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
            } catch (Exception e) {
            }
        }

        if (id == 0) {
            final String contentType = displayBlock.getContentType();
            if (contentType != null) {
                // EditorialSaved must be tested before Editorial because every EditorialSaved type
                // also contains Editorial. The tests are case-sensitive, so "video" and "photo"
                // only match in lower case.
                if (contentType.contains("EditorialSaved")) {
                    id = (R.drawable.nav_ic_editorialsaved);
                } else if (contentType.contains("Editorial")) {
                    id = (defaultId);
                } else if (contentType.contains("video")) {
                    id = (R.drawable.nav_ic_video);
                } else if (contentType.contains("photo")) {
                    id = (R.drawable.nav_ic_photos);
                } else if (contentType.contains("Grouping")) {
                    id = (R.drawable.nav_ic_grouping);
                } else if (contentType.contains("Static")) {
                    id = (R.drawable.nav_ic_staticlink);
                }
            }
        }

        // Reached when the content type is null or contains none of the tested substrings.
        if (0 == id) {
            id = R.drawable.nav_ic_editorial;
        }

        return ContextCompat.getDrawable(context, id);
    }

    /**
     * Builds a dark variant by drawing the light icon's bitmap through a lighting filter into a
     * new ARGB_8888 bitmap of the same size. The cast requires getNavLightIcon to return a
     * BitmapDrawable; any other drawable type makes it throw ClassCastException.
     */
    public static Drawable getNavDarkIcon(final DisplayBlock displayBlock, final Context context) {
        Bitmap src = ((BitmapDrawable) getNavLightIcon(displayBlock, context)).getBitmap();

        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // LightingColorFilter multiplies each color channel by the matching channel of solid_black
        // and then adds 1 to blue. Alpha is left alone, so the icon keeps its shape while its
        // color follows solid_black.
        paint.setColorFilter(new LightingColorFilter(ContextCompat.getColor(context, R.color.solid_black), 1));
        canvas.drawBitmap(src, 0, 0, paint);

        return new BitmapDrawable(context.getResources(), result);
    }

    /**
     * Looks up weather_ic_small_<code>. A code with no drawable makes getIdentifier return 0 and
     * getDrawable throw, and the empty catch turns that into a null result. When the primary color
     * is light, the icon is tinted with solid_black using SRC_ATOP, which changes only its opaque
     * pixels.
     */
    public static Drawable getAccuWeatherSmallIcon(int weatherBig, Context context) {
        Drawable drawable = null;
        int id;
        try {
            String name = "weather_ic_small_" + weatherBig;
            id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

            drawable = ContextCompat.getDrawable(context, id);

            if (!isColorDark(ContextCompat.getColor(context, R.color.appv2_primary))) {
                drawable.setColorFilter(ContextCompat.getColor(context, R.color.solid_black), PorterDuff.Mode.SRC_ATOP);
            }

        } catch (Exception e) {
        }

        return drawable;
    }

    /**
     * Same lookup as the small icon, using weather_ic_big_<code> and no tint; null when the
     * drawable is missing.
     */
    public static Drawable getAccuWeatherBigIcon(int weatherBig, Context context) {
        Drawable drawable = null;
        int id;
        try {
            String name = "weather_ic_big_" + weatherBig;
            id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

            drawable = ContextCompat.getDrawable(context, id);
        } catch (Exception e) {
        }

        return drawable;
    }


    /**
     * Maps a weather code to one of the bundled day or night backgrounds. Some codes follow isDay
     * and others always get a fixed image; a code that is not listed keeps the initial sunny
     * daytime background. Example: code 11 with isDay false gives weather_nighttime_bg_fog, while
     * code 13 gives weather_daytime_bg_rain whatever isDay is.
     */
    public static Drawable getAccuWeatherBG(int weatherBig, boolean isDay, Context context) {
        int id = R.drawable.weather_daytime_bg_sun;

        switch (weatherBig) {
            case 1:
            case 2:
            case 5:
                id = R.drawable.weather_daytime_bg_sun;
                break;
            case 3:
            case 4:
            case 6:
                id = R.drawable.weather_daytime_bg_clouds;
                break;
            case 7:
            case 8:
                if (isDay) {
                    id = R.drawable.weather_daytime_bg_clouds;
                } else {
                    id = R.drawable.weather_nighttime_bg_clouds;
                }
                break;
            case 11:
                if (isDay) {
                    id = R.drawable.weather_daytime_bg_fog;
                } else {
                    id = R.drawable.weather_nighttime_bg_fog;
                }
                break;
            case 12:
            case 15:
            case 18:
                if (isDay) {
                    id = R.drawable.weather_daytime_bg_rain;
                } else {
                    id = R.drawable.weather_nighttime_bg_rain;
                }
                break;
            case 13:
            case 14:
            case 16:
            case 17:
                id = R.drawable.weather_daytime_bg_rain;
                break;
            case 19:
            case 22:
            case 24:
            case 25:
            case 26:
            case 29:
            case 31:
                if (isDay) {
                    id = R.drawable.weather_daytime_bg_snow;
                } else {
                    id = R.drawable.weather_nighttime_bg_snow;
                }
                break;
            case 20:
            case 21:
            case 23:
                id = R.drawable.weather_daytime_bg_snow;
                break;
            case 30:
                if (isDay) {
                    id = R.drawable.weather_daytime_bg_sun;
                } else {
                    id = R.drawable.weather_nighttime_bg_sun;
                }
                break;
            case 32:
                if (isDay) {
                    id = R.drawable.weather_daytime_bg_wind;
                } else {
                    id = R.drawable.weather_nighttime_bg_wind;
                }
                break;
            case 33:
            case 37:
                id = R.drawable.weather_nighttime_bg_sun;
                break;
            case 34:
            case 35:
            case 36:
            case 38:
                id = R.drawable.weather_nighttime_bg_clouds;
                break;
            case 39:
            case 40:
            case 41:
            case 42:
                id = R.drawable.weather_nighttime_bg_rain;
                break;
            case 43:
            case 44:
                id = R.drawable.weather_nighttime_bg_snow;
                break;
        }

        return ContextCompat.getDrawable(context, id);
    }

    //WDT
    private static final String wdtEndpointResourceName = "WDTEndpoint";
    private static final String stringResourceTypeAlt = "string";

    /**
     * Reads the WDTEndpoint string resource from the application's package and returns null when
     * it does not exist. isWDTEndpoint therefore reports false both for a missing value and for an
     * empty one.
     */
    public static String getWDTEndpoint(Context context) {
        String WDTendpoint;

        int resId = context.getResources().getIdentifier(wdtEndpointResourceName, stringResourceTypeAlt, VerveApplication.getInstance().getPackageName());
        WDTendpoint = resId > 0 ? VerveApplication.getInstance().getResources().getString(resId) : null;

        return WDTendpoint;
    }

    public static boolean isWDTEndpoint(Context context) {
        return !TextUtils.isEmpty(getWDTEndpoint(context));
    }

    /**
     * Returns a drawable resource id, not a Drawable. When sunrise and sunset are both given and
     * the current time is within 15 minutes of either one, a named transition drawable is returned
     * if the app bundles it. Otherwise, or when parsing fails, each weather code maps to a named
     * background through resolveWeatherBgId. That method falls back to built-in images when the
     * named drawable is absent.
     */
    public static int getWDTWeatherBG(int wdtCodes, String sunrise, String sunset, double tzOffset) {
        int id = 0;

        // if we have sunrise sunset times check for time range
        if (!TextUtils.isEmpty(sunrise) && !TextUtils.isEmpty(sunset)) {
            // check for sundown and dawn time range
            final long now = System.currentTimeMillis();

            try {
                // sunrise and sunset times are parsed with the given UTC offset
                final TimeZone awareTimeZone = TimeZone.getTimeZone("gmt");
                // tzOffset is in hours and may be fractional: 5.5 gives 3600000 * 5.5 = 19800000
                // ms. The zone starts from GMT and only its raw offset changes, so no
                // daylight-saving rules apply.
                final int offMs  = (int) (3600000 * tzOffset);
                awareTimeZone.setRawOffset(offMs);

                // A sunrise or sunset string that does not fit this pattern throws ParseException;
                // the catch below logs it, and the weather-code fallback still runs.
                final SimpleDateFormat iso8601_dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault());
                iso8601_dateFormat.setTimeZone(awareTimeZone);

                final Date sunriseDate = iso8601_dateFormat.parse(sunrise);
                final Date sunsetDate = iso8601_dateFormat.parse(sunset);

                // range is 15 minutes in milliseconds (900000), and both window edges are
                // exclusive. Example: a sunrise at 06:30 gives a window running strictly between
                // 06:15 and 06:45.
                final int range = 15 * 60 * 1000;
                if (now > (sunriseDate.getTime() - range) && now < (sunriseDate.getTime() + range)) {
                    // 15 minutes before and after sunrise
                    id = getDrawableIdByName("dusk");
                    // return the background if we have it, otherwise use the fallback logic with the codes
                    if (id != 0)
                        return id;
                }
                else if (now > (sunsetDate.getTime() - range) && now < (sunsetDate.getTime() + range)) {
                    id = getDrawableIdByName("dawn");
                    // return the background if we have it, otherwise use the fallback logic with the codes
                    if (id != 0)
                        return id;
                }
            }
            catch (ParseException e) {
                Logger.logDebug("Cannot parse sunrise-sunset time!");
            }
        }

        // fallback section
        switch (wdtCodes) {
            // Each group of codes names a drawable the app may supply. resolveWeatherBgId returns
            // that id or, when it is missing, the built-in background for the same code; codes
            // that are not listed use clear_day.
            case 1:
            case 2:
            case 3:
            case 12:
                return resolveWeatherBgId(wdtCodes, "clear_day");
            case 4:
            case 5:
            case 26:
                return resolveWeatherBgId(wdtCodes, "cloudy_day");
            case 8:
            case 11:
            case 13:
            case 14:
            case 16:
            case 17:
            case 19:
            case 22:
            case 23:
            case 24:
            case 27:
                return resolveWeatherBgId(wdtCodes, "rain_day");
            case 9:
            case 18:
            case 21:
                return resolveWeatherBgId(wdtCodes, "cloudy_day");
            case 15:
            case 20:
            case 25:
                return resolveWeatherBgId(wdtCodes, "snow_day");

            case 28:
            case 29:
            case 30:
            case 39:
                return resolveWeatherBgId(wdtCodes, "clear_night");
            case 31:
            case 32:
                return resolveWeatherBgId(wdtCodes, "cloudy_night");
            case 33:
                return resolveWeatherBgId(wdtCodes, "cloudy_night");
            case 35:
            case 37:
            case 38:
            case 40:
            case 41:
            case 44:
            case 46:
            case 47:
            case 49:
            case 50:
            case 54:
                return resolveWeatherBgId(wdtCodes, "rain_night");
            case 36:
            case 45:
            case 48:
                return resolveWeatherBgId(wdtCodes, "cloudy_night");
            case 42:
            case 43:
            case 52:
            case 53:
                return resolveWeatherBgId(wdtCodes, "snow_night");
            default:
                return resolveWeatherBgId(wdtCodes, "clear_day");
        }
    }

    /**
     * Built-in backgrounds used when a named drawable requested by getWDTWeatherBG is missing. The
     * code groups mirror that switch but land on bundled images, and unlisted codes get the
     * daytime clouds image. Example: code 33 gives weather_nighttime_bg_wind here.
     */
    private static int getFallbackWeatherBgId(int wsiCodes) {
        int id = R.drawable.weather_daytime_bg_clouds;

        switch (wsiCodes) {
            case 1:
            case 2:
            case 3:
            case 12:
                id = R.drawable.weather_daytime_bg_sun;
                break;
            case 8:
            case 11:
            case 13:
            case 14:
            case 16:
            case 17:
            case 19:
            case 22:
            case 23:
            case 24:
            case 27:
                id = R.drawable.weather_daytime_bg_rain;
                break;
            case 9:
            case 18:
            case 21:
                id = R.drawable.weather_daytime_bg_fog;
                break;
            case 15:
            case 20:
            case 25:
                id = R.drawable.weather_daytime_bg_snow;
                break;
            case 28:
            case 29:
            case 30:
            case 39:
                id = R.drawable.weather_nighttime_bg_sun;
                break;
            case 31:
            case 32:
                id = R.drawable.weather_nighttime_bg_clouds;
                break;
            case 33:
                id = R.drawable.weather_nighttime_bg_wind;
                break;
            case 35:
            case 37:
            case 38:
            case 40:
            case 41:
            case 44:
            case 46:
            case 47:
            case 49:
            case 50:
            case 54:
                id = R.drawable.weather_nighttime_bg_rain;
                break;
            case 36:
            case 45:
            case 48:
                id = R.drawable.weather_daytime_bg_fog;
                break;
            case 42:
            case 43:
            case 52:
            case 53:
                id = R.drawable.weather_nighttime_bg_snow;
                break;
            case 4:
            case 5:
            case 26:
                id = R.drawable.weather_daytime_bg_clouds;
                break;
            default:
                id = R.drawable.weather_daytime_bg_clouds;
                break;
        }

        return id;
    }

    /**
     * Prefers the app-supplied drawable named resName; getIdentifier returns 0 when it is absent,
     * and that switches to the built-in mapping for the same code.
     */
    private static int resolveWeatherBgId(int wsiCodes, String resName) {
        final int id = getDrawableIdByName(resName);
        return id != 0 ? id : VerveUtils.getFallbackWeatherBgId(wsiCodes);
    }

    /**
     * Looks the name up in the application's own package, so only drawables bundled with the app
     * are found.
     */
    private static int getDrawableIdByName(String resName) {
        return VerveApplication.getInstance().getResources().getIdentifier(resName, "drawable", VerveApplication.getInstance().getPackageName());
    }

    /**
     * Picks one of two icon sets by probing for new_wx_65. If that drawable exists, the new_wx_
     * set is used with remapping for missing codes; otherwise the older wsi_ic_ set is used.
     */
    public static Drawable getWsiWeatherIcon(int weatherCode, Context context) {
        final int id = context.getResources().getIdentifier("new_wx_65", "drawable", context.getPackageName());
        final boolean isNew = id > 0;
        return isNew ? getNewWsiIcon(weatherCode, context) : getWsiSmallIcon(weatherCode, context);
    }

    /**
     * Returns null when wsi_ic_<code> is missing, because getDrawable(0) throws and the catch
     * swallows it.
     */
    private static Drawable getWsiSmallIcon(int wsiCode, Context context) {
        Drawable drawable = null;
        try {
            String name = "wsi_ic_" + wsiCode;
            int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

            drawable = ContextCompat.getDrawable(context, id);
        } catch (Exception e) {
        }
        return drawable;
    }

    /**
     * Tries new_wx_<code> first. If that throws, it tries again with the code from mapWsiIconCode,
     * and returns null if the second attempt fails too. Example: for code 72 with no new_wx_72
     * drawable, the second attempt loads new_wx_65. A code with no remap entry repeats the same
     * lookup and ends in null.
     */
    private static Drawable getNewWsiIcon(int wsiCode, Context context) {

        Drawable drawable = null;
        // let's check if we have weather icons
        try {
            String name = "new_wx_" + wsiCode;
            int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

            drawable = ContextCompat.getDrawable(context, id);
        }
        catch(Exception e) {
            // try to remap the icon. Use fallback icons
            try {
                String name = "new_wx_" + mapWsiIconCode(wsiCode);
                int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

                drawable = ContextCompat.getDrawable(context, id);
            }
            catch(Exception e1) {
                drawable = null;
            }
        }
        return drawable;
    }

    /**
     * Lazily built lookup from a code without its own new_wx_ icon to the code whose icon is used
     * instead; mapWsiIconCode fills it on first use.
     */
    private static SparseArray<Integer> weatherIconRemap;

    /**
     * Returns the remapped code, or the input unchanged when the table has no entry;
     * SparseArray.get returns null for a missing key, which selects the second branch.
     */
    private static int mapWsiIconCode(int weatherCode) {

        if (weatherIconRemap == null) {
            weatherIconRemap = new SparseArray<>();
            weatherIconRemap.put(66, 68);
            weatherIconRemap.put(69, 67);
            weatherIconRemap.put(71, 65);
            weatherIconRemap.put(72, 65);
            weatherIconRemap.put(73, 65);
            weatherIconRemap.put(76, 82);
            weatherIconRemap.put(77, 74);
            weatherIconRemap.put(79, 74);
            weatherIconRemap.put(81, 74);
            weatherIconRemap.put(83, 74);
            weatherIconRemap.put(85, 65);
            weatherIconRemap.put(87, 82);
            weatherIconRemap.put(89, 82);
            weatherIconRemap.put(90, 82);
            weatherIconRemap.put(92, 91);
            weatherIconRemap.put(93, 75);
            weatherIconRemap.put(94, 75);
            weatherIconRemap.put(95, 75);
            weatherIconRemap.put(96, 75);
            weatherIconRemap.put(99, 103);
            weatherIconRemap.put(100, 84);
            weatherIconRemap.put(101, 84);
            weatherIconRemap.put(102, 98);
            weatherIconRemap.put(106, 105);
            weatherIconRemap.put(107, 105);
            weatherIconRemap.put(109, 108);
            weatherIconRemap.put(111, 105);
            weatherIconRemap.put(112, 105);
            weatherIconRemap.put(113, 108);
            weatherIconRemap.put(114, 108);
            weatherIconRemap.put(116, 84);
        }

        final Integer replaceCode = weatherIconRemap.get(weatherCode);
        if (replaceCode != null) {
            return replaceCode;
        } else {
            return weatherCode;
        }
    }

    /**
     * Picks a bundled background for a weather code. Codes 70 and 78 switch between day and night
     * images, and codes that are not listed get the daytime sun image.
     */
    public static Drawable getWsiWeatherBG(int weatherBig, boolean isDay, Context context) {

        Drawable drawable;

        switch (weatherBig) {
            case 65:
            case 71:
            case 72:
            case 73:
            case 85:
                drawable = ContextCompat.getDrawable(context, R.drawable.weather_daytime_bg_sun);
                break;
            case 66:
            case 67:
            case 68:
            case 69:
                drawable = ContextCompat.getDrawable(context, R.drawable.weather_daytime_bg_clouds);
                break;
            case 70:
                if (isDay) {
                    drawable = ContextCompat.getDrawable(context, R.drawable.weather_daytime_bg_fog);
                } else {
                    drawable = ContextCompat.getDrawable(context, R.drawable.weather_nighttime_bg_fog);
                }
                break;
            case 74:
            case 77:
            case 79:
            case 80:
            case 81:
            case 83:
                drawable = ContextCompat.getDrawable(context, R.drawable.weather_daytime_bg_snow);
                break;
            case 75:
            case 76:
            case 82:
            case 84:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
                if (isDay) {
                    drawable = ContextCompat.getDrawable(context, R.drawable.weather_daytime_bg_rain);
                } else {
                    drawable = ContextCompat.getDrawable(context, R.drawable.weather_daytime_bg_rain);
                }
                break;
            case 78:
                if (isDay) {
                    drawable = ContextCompat.getDrawable(context, R.drawable.weather_daytime_bg_wind);
                } else {
                    drawable = ContextCompat.getDrawable(context, R.drawable.weather_nighttime_bg_wind);
                }
                break;
            case 97:
            case 98:
                drawable = ContextCompat.getDrawable(context, R.drawable.weather_nighttime_bg_sun);
                break;
            case 99:
            case 103:
                drawable = ContextCompat.getDrawable(context, R.drawable.weather_nighttime_bg_clouds);
                break;
            case 100:
            case 101:
                drawable = ContextCompat.getDrawable(context, R.drawable.weather_nighttime_bg_rain);
                break;
            case 102:
                drawable = ContextCompat.getDrawable(context, R.drawable.weather_nighttime_bg_sun);
                break;
            case 105:
            case 106:
            case 107:
                drawable = ContextCompat.getDrawable(context, R.drawable.weather_nighttime_bg_rain);
                break;
            case 108:
            case 109:
                drawable = ContextCompat.getDrawable(context, R.drawable.weather_nighttime_bg_snow);
                break;
            case 110:
                drawable = ContextCompat.getDrawable(context, R.drawable.weather_nighttime_bg_snow);
                break;
            case 111:
            case 112:
                drawable = ContextCompat.getDrawable(context, R.drawable.weather_nighttime_bg_rain);
                break;
            case 113:
            case 114:
                drawable = ContextCompat.getDrawable(context, R.drawable.weather_nighttime_bg_snow);
                break;
            case 115:
                drawable = ContextCompat.getDrawable(context, R.drawable.weather_nighttime_bg_sun);
                break;
            case 116:
                drawable = ContextCompat.getDrawable(context, R.drawable.weather_nighttime_bg_rain);
                break;
            default:
                drawable = ContextCompat.getDrawable(context, R.drawable.weather_daytime_bg_sun);
                break;
        }

        return drawable;
    }

    // WDT icons are named wx_code_NN, with codes below 10 padded with a leading zero
    public static Drawable getDefaultWdtWeatherIcon(int wdtCode, Context context) {
        // Only Resources.NotFoundException is caught. A missing icon gives id 0, getDrawable
        // throws, and the method returns null. From Lollipop on, the context theme is passed so
        // that themed attributes in the drawable resolve.
        Drawable drawable = null;
        try {
            String name = null;
            if (wdtCode < 10) {
                name = "wx_code_" + "0" + wdtCode;
            } else {
                name = "wx_code_" + wdtCode;
            }
            int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = context.getResources().getDrawable(id, context.getTheme());
            } else {
                drawable = context.getResources().getDrawable(id);
            }

        } catch (Resources.NotFoundException e) {
            Logger.logWarning("VerveUtils - Cannot find resource for wdt image!");
        }

        return drawable;
    }


    /**
     * Boolean resource that decides between 16:9 and 4:3 thumbnails in the default thumbnail size.
     */
    public static boolean useWideScreenThumbnails() {
        return VerveApplication.getInstance().getResources().getBoolean(R.bool.thumbnails_16_9);
    }

    public static boolean useRightPositionForThumbnails() {
        return VerveApplication.getInstance().getResources().getBoolean(R.bool.thumbnails_position_right);
    }

    /**
     * Computes both cached sizes on first use. Height is 80 dp in pixels, and width follows the
     * aspect ratio. Example at density 2: height 160, width 160 * 16 / 9 = 284 for wide
     * thumbnails, or 160 * 4 / 3 = 213 otherwise. Once cached, the values are not recomputed for
     * the rest of the process.
     */
    public static int getThumbDefWidth() {
        if (thumbDefWidth == 0) {
            thumbDefHeight = (int) (80 * VerveApplication.getInstance().getResources().getDisplayMetrics().density);
            thumbDefWidth = useWideScreenThumbnails() ? (int) (thumbDefHeight * 16.0 / 9) : (int) (thumbDefHeight * 4.0 / 3);
        }

        return thumbDefWidth;
    }

    /**
     * Same lazy computation as getThumbDefWidth, keyed on the height field.
     */
    public static int getThumbDefHeight() {
        if (thumbDefHeight == 0) {
            thumbDefHeight = (int) (80 * VerveApplication.getInstance().getResources().getDisplayMetrics().density);
            thumbDefWidth = useWideScreenThumbnails() ? (int) (thumbDefHeight * 16.0 / 9) : (int) (thumbDefHeight * 4.0 / 3);
        }

        return thumbDefHeight;
    }

    /**
     * Uses the cached default size and always asks for cropping.
     */
    public static String getThumbUrl(MediaItem mediaItem) {
        return getThumbUrl(mediaItem, getThumbDefWidth(), getThumbDefHeight(), true);
    }

    /**
     * Appends width, height and crop query parameters to the media item's thumbnail URL, falling
     * back to the full URL for image media. A size of 0 or less is skipped, and the separator is
     * "?" unless the URL already holds one. Example: "pic.jpg" with 213, 160 and true gives
     * "pic.jpg?width=213&height=160&crop=true". Returns an empty string when no URL is found.
     */
    public static String getThumbUrl(MediaItem mediaItem, int width, int height, boolean crop) {
        String url = mediaItem.getThumbUrl();
        if (url == null && mediaItem.getMediaType().startsWith("image/"))
            url = mediaItem.getUrl();
        if (url != null) {

            StringBuilder s = new StringBuilder(url);
            if (width > 0) {
                s.append(s.indexOf("?") >= 0 ? "&" : "?");
                s.append("width=");
                s.append(width);
            }
            if (height > 0) {
                s.append(s.indexOf("?") >= 0 ? "&" : "?");
                s.append("height=");
                s.append(height);
            }
            if (crop) {
                s.append(s.indexOf("?") >= 0 ? "&" : "?");
                s.append("crop=true");
            }
            url = s.toString();
        } else {
            url = "";
        }
        return url;
    }


    /**
     * Returns the first media item with a thumbnail URL, or the first image media item with a
     * plain URL, by the same rule as getThumbUrl; null when none qualifies.
     */
    public static MediaItem getMediaItemWithThumbUrl(ContentItem contentItem) {
        for (MediaItem mediaItem : contentItem.getMediaItems()) {
            String url = mediaItem.getThumbUrl();
            if (url == null && mediaItem.getMediaType().startsWith("image/"))
                url = mediaItem.getUrl();
            if (url != null) {
                return mediaItem;
            }
        }
        return null;
    }

    /**
     * Chooses a video rendition from a ContentItem or a MediaItem. An HLS item
     * (application/x-mpegurl) wins outright. Otherwise a slow connection takes a 3GPP item if
     * there is one, and a fast connection takes MP4, then 3GPP, then a URL containing .mpd, then
     * one containing .ism. On a fast connection each type search prefers the largest rendition
     * that fits the display; on a slow one it prefers the smallest.
     */
    public static MediaItem getVideoMediaItem(Context context, Object object) {
        MediaItem mediaItem = null;

        // A connection counts as fast when the force_high_quality_video resource is true or the
        // active network is Wi-Fi; mobile data and every other network type count as slow.
        boolean fastConnection = isForceHighQualityVideo() || isWifiFastConnection(context);

        Logger.logDebug("getVideoMediaItem - isFastConnection: " + fastConnection);

        mediaItem = findMediaItemByType(context, object, "application/x-mpegurl", fastConnection);
        if (mediaItem != null) {
            Logger.logDebug(String.format(Locale.US, "getVideoMediaItem - type: %s, size: %d, width: %d, height: %d", mediaItem.getMediaType(), mediaItem.getFileSize(), mediaItem.getWidth(), mediaItem.getHeight()));
        } else {
            MediaItem mediaItemMP4 = findMediaItemByType(context, object, "video/mp4", fastConnection);
            // Both the "video/3gpp" and the "video/3gp" spellings are tried; matching is a prefix
            // test on the lower-cased type.
            MediaItem mediaItem3gp = findMediaItemByType(context, object, "video/3gpp", fastConnection);
            if (mediaItem3gp == null)
                mediaItem3gp = findMediaItemByType(context, object, "video/3gp", fastConnection);

            if (!fastConnection && mediaItem3gp != null) {
                // slow connection prefers 3gp
                mediaItem = mediaItem3gp;
                Logger.logDebug(String.format(Locale.US, "getVideoMediaItem - type: %s, size: %d, width: %d, height: %d, url: %s", mediaItem.getMediaType(), mediaItem.getFileSize(), mediaItem.getWidth(), mediaItem.getHeight(), mediaItem.getUrl()));
            } else {
                // Fast connections, and slow ones without 3GPP, take MP4 before 3GPP; streaming
                // manifests are tried only when neither exists.
                mediaItem = mediaItemMP4 != null ? mediaItemMP4 : mediaItem3gp;

                if (mediaItem == null) {
                    mediaItem = findMediaItemByExtension(context, object, 0); //.MPD
                    if (mediaItem == null) {
                        mediaItem = findMediaItemByExtension(context, object, 1); //.ism
                        if (mediaItem == null) {
                            mediaItem = mediaItemMP4;
                        }
                    }
                }

                if (mediaItem != null) {
                    Logger.logDebug(String.format(Locale.US, "getVideoMediaItem - type: %s, size: %d, width: %d, height: %d, url %s: ", mediaItem.getMediaType(), mediaItem.getFileSize(), mediaItem.getWidth(), mediaItem.getHeight(), mediaItem.getUrl()));
                } else {
                    Logger.logDebug("getVideoMediaItem - no appropriate item found!");
                    // Besides the debug log, a missing rendition is reported to the app's event
                    // logger as a content warning, and the caller gets null.
                    VerveApplication.getInstance().getEventLogger().logWarningContent("VerveUtils-getVideoMediaItem", "no appropriate item found");
                }
            }
        }

        return mediaItem;
    }

    /**
     * Gathers candidates whose MIME type starts with mediaType and whose URL contains "http". It
     * looks at the object itself when that is a MediaItem, at its direct items, and at one level
     * of group items under each. Candidates pass through pickBetterMediaItem, so fastConnection
     * shapes the result. Any other object type throws IllegalArgumentException.
     */
    private static MediaItem findMediaItemByType(Context context, Object object, String mediaType, boolean fastConnection) {
        MediaItem mediaItem = null;
        List<MediaItem> mediaItems;
        if (object instanceof ContentItem) {
            mediaItems = ((ContentItem) object).getMediaItems();
        } else if (object instanceof MediaItem) {
            mediaItems = ((MediaItem) object).getGroupItems();
            if (((MediaItem) object).getMediaType().toLowerCase().startsWith(mediaType) && (((MediaItem) object).getUrl().contains("http"))) {
                mediaItem = pickBetterMediaItem(context, mediaItem, (MediaItem) object, fastConnection);
            }
        } else {
            throw new IllegalArgumentException();
        }

        // Only one level of group items below each direct item is searched.
        for (MediaItem item : mediaItems) {
            if (item.getMediaType().toLowerCase().startsWith(mediaType) && (item.getUrl().contains("http"))) {
                mediaItem = pickBetterMediaItem(context, mediaItem, item, fastConnection);
            }

            for (MediaItem groupItem : item.getGroupItems()) {
                if (groupItem.getMediaType().toLowerCase().startsWith(mediaType) && (groupItem.getUrl().contains("http"))) {
                    mediaItem = pickBetterMediaItem(context, mediaItem, groupItem, fastConnection);
                }
            }
        }
        return mediaItem;
    }

    /**
     * Same traversal as findMediaItemByType, but matches a substring of the URL: 0 means ".mpd"
     * and 1 means ".ism", and any other value returns null without scanning. The match is
     * case-sensitive, and candidates are compared preferring the smaller one.
     */
    private static MediaItem findMediaItemByExtension(Context context, Object object, int extension) {
        MediaItem mediaItem = null;

        String urlSearch = null;

        switch (extension) {
            case 0:
                urlSearch = ".mpd"; //for DASH
                break;
            case 1:
                urlSearch = ".ism"; //for smooth streaming
                break;
        }

        if (urlSearch != null) {

            List<MediaItem> mediaItems;
            if (object instanceof ContentItem) {
                mediaItems = ((ContentItem) object).getMediaItems();
            } else if (object instanceof MediaItem) {
                mediaItems = ((MediaItem) object).getGroupItems();
                if (((MediaItem) object).getUrl().contains(urlSearch)) {
                    mediaItem = pickBetterMediaItem(context, mediaItem, (MediaItem) object, false);
                }
            } else {
                throw new IllegalArgumentException();
            }

            for (MediaItem item : mediaItems) {
                if (item.getUrl().contains(urlSearch)) {
                    mediaItem = pickBetterMediaItem(context, mediaItem, item, false);
                }

                for (MediaItem groupItem : item.getGroupItems()) {
                    if (groupItem.getUrl().contains(urlSearch)) {
                        mediaItem = pickBetterMediaItem(context, mediaItem, groupItem, false);
                    }
                }
            }
        }

        return mediaItem;
    }

    /**
     * Folding step for the rendition searches. With forcePreferBiggerItem, the candidate replaces
     * the current pick when it is larger in any one of file size, width or height and also fits
     * the display. Without it, the candidate wins when it is smaller in any one of them. Example
     * with bigger preferred on a 1080x1920 portrait screen: the current pick is 640x360 and a
     * 1280x720 candidate is larger, but 1280 exceeds 1080, so 640x360 is kept.
     */
    private static MediaItem pickBetterMediaItem(Context context, MediaItem currentItem, MediaItem mediaItem,
                                                 boolean forcePreferBiggerItem) {
        if (currentItem == null)
            return mediaItem;

        if (mediaItem == null)
            return currentItem;

        if (forcePreferBiggerItem) {
            if (mediaItem.getFileSize() > currentItem.getFileSize() ||
                    mediaItem.getWidth() > currentItem.getWidth() ||
                    mediaItem.getHeight() > currentItem.getHeight()) {
                return fitsDisplay(context, mediaItem) ? mediaItem : currentItem;
            } else {
                return currentItem;
            }
        } else {
            // Because a single smaller field is enough, the outcome can depend on the order of
            // items: a 2 MB candidate 320 pixels wide replaces a 1 MB current pick 640 pixels
            // wide, on width alone.
            if (mediaItem.getFileSize() < currentItem.getFileSize() ||
                    mediaItem.getWidth() < currentItem.getWidth() ||
                    mediaItem.getHeight() < currentItem.getHeight()) {
                return mediaItem;
            } else {
                return currentItem;
            }
        }
    }

    /**
     * Compares against the current display metrics, so the answer changes with orientation.
     */
    private static boolean fitsDisplay(Context context, MediaItem mediaItem) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return mediaItem.getWidth() <= displayMetrics.widthPixels && mediaItem.getHeight() <= displayMetrics.heightPixels;
    }


    /**
     * A block counts as video when its type contains "video" or its id is 8953. For search and
     * contentlookup blocks, the menu tree is searched for the block carrying the item's partner
     * module id, and that block's type decides. Without a match the result stays false.
     */
    public static boolean isItemFromVideoBlock(ContentItem contentItem, DisplayBlock displayBlock) {
        boolean isFromVideoBlock = displayBlock.getType().contains("video") || displayBlock.getId() == 8953;

        if (!isFromVideoBlock && (displayBlock.getType().contains("search") || displayBlock.getType().equals("contentlookup"))) {
            DisplayBlock partnerDisplayBlock = findBlockByPartnerModuleId(contentItem.getPartnerModuleId(), VerveApplication.getInstance().getCAPI().getMenuHierarchy());
            if (partnerDisplayBlock != null) {
                isFromVideoBlock = partnerDisplayBlock.getType().contains("video");
            }
        }

        return isFromVideoBlock;
    }

    /**
     * Depth-first search that starts with displayBlock itself and visits children in list order;
     * the first match wins, and the result is null when the subtree has none.
     */
    private static DisplayBlock findBlockByPartnerModuleId(int partnerModuleId, DisplayBlock displayBlock) {
        if (displayBlock.getPartnerModuleId() == partnerModuleId) {
            return displayBlock;
        } else {
            DisplayBlock result;
            for (DisplayBlock childBlock : displayBlock.getDisplayBlocks()) {
                result = findBlockByPartnerModuleId(partnerModuleId, childBlock);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Html.fromHtml unescapes entities, so "a?x=1&amp;y=2" becomes "a?x=1&y=2".
     */
    public static Uri decodeVideoUrl(String url) {
        return Uri.parse(VerveUtils.fromHtml(url).toString());
    }

    /**
     * Starts the player with no block context, position -1 and no source tag; the three play
     * methods differ only in these extra intent arguments.
     */
    public static void playVideo(VideoPlayerParams params, Context context) {
        Intent intent = VideoPlayerActivity.createIntent(params, context, null, null, null, -1, false, null);
        context.startActivity(intent);
    }

    static void playVideoWithSource(VideoPlayerParams params, Context context, String source) {
        Intent intent = VideoPlayerActivity.createIntent(params, context, null, null, null, -1, false, source);
        context.startActivity(intent);
    }

    /**
     * Passes the block, the content item, the media item, its position and the sibling flag
     * through to VideoPlayerActivity.createIntent.
     */
    static void playVideoInBlock(VideoPlayerParams params, Context context, DisplayBlock displayBlock, ContentItem contextItem, MediaItem contextMediaItem, int positionInContext, boolean hasSiblings) {
        Intent intent = VideoPlayerActivity.createIntent(params, context,
                displayBlock, contextItem, contextMediaItem, positionInContext, hasSiblings, null);
        context.startActivity(intent);
    }

    /**
     * Returns SimpleDateFormat object that formates news pubdate into String according to string.xml defined rule
     */
    private static volatile SimpleDateFormat timestampFormat;

    /**
     * Built once from the news_timestamp string resource with Locale.ENGLISH, so text fields in
     * the pattern come out in English; the cached format is reused on later calls.
     */
    private static SimpleDateFormat getNewsTimestampFormat() {
        if (timestampFormat == null) {
            timestampFormat = new SimpleDateFormat(VerveApplication.getInstance().getString(R.string.news_timestamp), Locale.ENGLISH);
        }
        return timestampFormat;
    }

    /**
     * Returns SimpleDateFormat object that formates news pubdate into String according to string.xml defined rule
     * In a case when news pubdate is today
     */
    private static volatile SimpleDateFormat todayTimestampFormat;

    /**
     * Same caching as getNewsTimestampFormat, using the news_timestamp_today pattern.
     */
    private static SimpleDateFormat getNewsTodayTimestampFormat() {
        if (todayTimestampFormat == null) {
            todayTimestampFormat = new SimpleDateFormat(VerveApplication.getInstance().getString(R.string.news_timestamp_today), Locale.ENGLISH);
        }
        return todayTimestampFormat;
    }

    /**
     * Returns formatted timestamp for news; items published today use the "today" format.
     */
    public static String formatNewsPubDate(Date pubDate) {
        // A null date gives an empty string.
        if (pubDate == null) return "";
        // Both dates are moved to midnight in the device time zone using the deprecated Date
        // setters, so only the calendar day is compared.
        final Date today = new Date();
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);

        // Works on a copy so that pubDate keeps its full time for the formatter below.
        final Date itemDay = new Date(pubDate.getTime());
        itemDay.setHours(0);
        itemDay.setMinutes(0);
        itemDay.setSeconds(0);

        //calculate diff in days between todays date and pubdate day
        final long diff = itemDay.getTime();
        // Times are truncated to whole seconds and the day difference is rounded, so a 23- or
        // 25-hour day still counts as one. A pubDate at any time today gives 0 and the "today"
        // format. Yesterday gives -86400 / 86400 = -1 and the regular format.
        final long diffDays = Math.round(((diff / 1000) - (today.getTime() / 1000)) / 86400.0);

        String timeStamp = "";

        switch ((int) diffDays) {
            case 0:
                //zero means item's pubdate is today
                timeStamp = getNewsTodayTimestampFormat().format(pubDate);
                break;
            default:
                timeStamp = getNewsTimestampFormat().format(pubDate);
        }

        return timeStamp;
    }

    /**
     * Joins with commas, adding no spaces and no escaping: {"a", "b"} gives "a,b", and null or
     * empty input gives "".
     */
    public static String join(String[] input) {
        return VerveUtils.joinWithSeparator(input, ",");
    }

    private static String joinWithSeparator(String[] input, String separator) {
        if (input == null || input.length == 0) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(input[i]);
        }
        return sb.toString();
    }

    /**
     * Whitespace-only strings count as empty: "  " returns true.
     */
    public static boolean isNullOrEmpty(String valStr) {
        final boolean dataIsNull = valStr == null;
        return dataIsNull || valStr.trim().length() == 0;
    }

    /**
     * Reads the whole asset into a string using the platform default charset; returns null when
     * opening or reading throws IOException.
     */
    @Nullable
    public static String readAsset(String asset) {
        AssetManager assetManager = VerveApplication.getInstance().getAssets();
        String assetContent = null;
        try {
            InputStream inputStream = assetManager.open(asset);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            assetContent = new String(buffer);
        } catch (IOException ex) {

        }

        return assetContent;
    }

    /**
     * Combines the darkness of the primary and secondary colors into one of four themes and caches
     * the choice. For example, a dark primary with a light secondary gives AppTheme_Dark_Light.
     */
    static int getAppThemeId() {
        if (appThemeId < 0) {
            final VerveApplication app = VerveApplication.getInstance();
            final boolean primaryIsDark = VerveUtils.isColorDark(ContextCompat.getColor(app, R.color.appv2_primary));
            final boolean secondaryIsDark = VerveUtils.isColorDark(ContextCompat.getColor(app, R.color.appv2_secondary));
            if (primaryIsDark && secondaryIsDark) {
                appThemeId = R.style.AppTheme_Dark;
            } else if (primaryIsDark && !secondaryIsDark) {
                appThemeId = R.style.AppTheme_Dark_Light;
            } else if (!primaryIsDark && secondaryIsDark) {
                appThemeId = R.style.AppTheme_Light_Dark;
            } else {
                appThemeId = R.style.AppTheme_Light;
            }
        }

        return appThemeId;
    }

    /**
     * Perceived-brightness test: the square root of the weighted squared channels, with dark
     * meaning below 130. Example: pure red gives sqrt(255 * 255 * 0.241), about 125, so it is
     * dark; pure green gives about 212 and white gives 255, so both are light. Alpha is ignored.
     */
    public static boolean isColorDark(int color) {
        return Math.sqrt(Color.red(color) * Color.red(color) * .241
                + Color.green(color) * Color.green(color) * .691
                + Color.blue(color) * Color.blue(color) * .068) < 130;
    }


    /**
     * Pixel width of the default display in its current rotation, as Display.getSize reports it.
     */
    public static int getScreenWidth(Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Same as the Activity version, but gets the WindowManager from any context.
     */
    public static int getScreenWidth(Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public static int getScreenHeight(Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    // screen height without the status bar
    static int getUsableScreenHeight(Activity activity) {
        return getScreenHeight(activity) - getStatusBarHeight(activity);
    }

    /**
     * Reads the platform dimen status_bar_height; returns 0 when the platform defines no such
     * resource.
     */
    static int getStatusBarHeight(Context context) {
        int result = 0;
        final int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Same lookup for the platform dimen navigation_bar_height; 0 when it is absent.
     */
    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        final int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Mirrors the configuration screen-size buckets; getName gives the lower-case form, such as
     * "xlarge".
     */
    public enum ScreenSize {
        SMALL, NORMAL, LARGE, XLARGE, UNDEFINED;

        public String getName() {
            return this.name().toLowerCase();
        }
    }

    /**
     * UNDEFINED covers SCREENLAYOUT_SIZE_UNDEFINED and any value outside the four known buckets.
     */
    public static ScreenSize getScreenSize(final Context context) {
        final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        ScreenSize result;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                result = ScreenSize.XLARGE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                result = ScreenSize.LARGE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                result = ScreenSize.NORMAL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                result = ScreenSize.SMALL;
                break;
            default:
                result = ScreenSize.UNDEFINED;
        }

        return result;
    }

    /**
     * Returns a readable device name assembled from the manufacturer and model.
     *
     * @return the device name, never null.
     */
    public static String getDeviceName() {
        // Example: manufacturer "acme" and model "X1" give "Acme X1". Model "acme X1" starts with
        // the manufacturer, so it is used alone and becomes "Acme X1". The prefix test is
        // case-sensitive.
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and keeps the rest; null or empty input gives "".
     */
    private static String capitalize(final String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        final char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Tablets look for tablet_splash and tablet_splash_land first, and fall back to the phone
     * names only when neither exists. The answer depends only on whether a landscape image was
     * found.
     */
    static boolean hasSplashImage() {
        final boolean result;
        final Context context = VerveApplication.getInstance().getApplicationContext();
        int idPortrait = 0, idLandscape = 0;
        if (VerveUtils.isTablet()) {
            idPortrait = context.getResources().getIdentifier("tablet_splash", "drawable", context.getPackageName());
            idLandscape = context.getResources().getIdentifier("tablet_splash_land", "drawable", context.getPackageName());
        }

        if (idPortrait == 0 && idLandscape == 0) {
            idPortrait = context.getResources().getIdentifier("splash", "drawable", context.getPackageName());
            idLandscape = context.getResources().getIdentifier("splash_land", "drawable", context.getPackageName());
        }

        result = idLandscape > 0;

        return result;
    }

    /**
     * Uses the same resource search as hasSplashImage. The landscape image is shown only for
     * landscape orientation and only when it exists; every other case uses the portrait id.
     */
    static void setSplashImage(ImageView v, int orientation) {
        if (v != null) {
            int idPortrait = 0, idLandscape = 0;
            Context context = VerveApplication.getInstance().getApplicationContext();
            if (VerveUtils.isTablet()) {
                idPortrait = context.getResources().getIdentifier("tablet_splash", "drawable", context.getPackageName());
                idLandscape = context.getResources().getIdentifier("tablet_splash_land", "drawable", context.getPackageName());
            }
            if (idPortrait == 0 && idLandscape == 0) {
                idPortrait = context.getResources().getIdentifier("splash", "drawable", context.getPackageName());
                idLandscape = context.getResources().getIdentifier("splash_land", "drawable", context.getPackageName());
            }
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && idLandscape > 0) {
                v.setImageResource(idLandscape);
            } else {
                v.setImageResource(idPortrait);
            }
        }
    }

    /**
     * Tablets prefer tablet_mastheadv2 and fall back to mastheadv2. The maximum size is set to 400
     * by 48 dp on tablets and 120 by 48 dp on phones.
     */
    static void setMastheadImage(ImageView v) {
        if (v != null) {
            int id = 0;
            final Context context = VerveApplication.getInstance().getApplicationContext();
            if (VerveUtils.isTablet()) {
                id = context.getResources().getIdentifier("tablet_mastheadv2", "drawable", context.getPackageName());
            }
            id = (id != 0) ? id : context.getResources().getIdentifier("mastheadv2", "drawable", context.getPackageName());
            v.setImageResource(id);

            if (VerveUtils.isTablet()) {
                v.setMaxWidth(VerveUtils.pixFromDip(400, context));
                v.setMaxHeight(VerveUtils.pixFromDip(48, context));
            } else {
                v.setMaxWidth(VerveUtils.pixFromDip(120, context));
                v.setMaxHeight(VerveUtils.pixFromDip(48, context));
            }
        }
    }

    /**
     * Checks if a network connection is available
     *
     * @return whether any network connection is marked as available
     */
    public static boolean checkForNetworkConnectivity(Context context) {
        // True only when there is an active network and it reports connected; a network that is
        // still connecting counts as none.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Builds a 256-entry table by advancing a xorshift-style state (shifts 7, 11 and 10) 31 times
     * per entry from a constant seed. The seed is fixed, so every call produces the same table.
     */
    private static long[] buildHashTable() {
        long[] hashTable = new long[256];

        long r = 6074001001750140548L;
        for (int b = 0; b <= 255; b++) {
            for (int j = 0; j < 31; j++) {
                r ^= r >>> 7;
                r ^= r << 11;
                r ^= r >>> 10;
            }
            hashTable[b] = r;
        }

        return hashTable;
    }

    /**
     * Generates a long integer hash from a string
     */
    public static long getLongHashFromString(CharSequence key) {
        // Each character adds two rounds, first its low byte and then its high byte. In each round
        // the running hash is multiplied by m and XORed with the table entry for that byte. Long
        // arithmetic wraps on overflow, and Math.abs drops the sign at the end. The table and
        // constants are fixed, so equal strings always give equal hashes.
        long[] hashTable = buildHashTable();

        long start = -4953706369002393500L;
        long m = 7664345821815920749L;
        long hash = start;
        int len = key.length();
        for (int i = 0; i < len; i++) {
            char c = key.charAt(i);
            int lowByte = c & 0xFF;
            hash *= m;
            hash ^= hashTable[lowByte];
            int highByte = c >>> 8 & 0xFF;
            hash *= m;
            hash ^= hashTable[highByte];
        }
        return Math.abs(hash);
    }

    /**
     * Cuts the URI at the first occurrence of suffix, dropping the suffix and everything after it.
     * Only the URI is lower-cased for the search, so suffix must already be in lower case to
     * match. Example: "News/Item_A?x" with "_a" gives "News/Item". Empty inputs return uri
     * unchanged.
     */
    public static String removeStaticLinkSuffix(String uri, String suffix) {
        if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(suffix)) {
            final int suffixPos = uri.toLowerCase().indexOf(suffix);
            if (suffixPos > -1) {
                final String staticLinkWithoutSuffix = uri.substring(0, suffixPos);
                uri = staticLinkWithoutSuffix;
            }
        }

        return uri;
    }

    /**
     * From Lollipop on, this enables whole-document drawing for WebViews in the process, lets this
     * WebView load mixed HTTP and HTTPS content, and accepts third-party cookies for it. Older
     * versions keep their defaults.
     */
    @SuppressLint("NewApi")
    public static void handleLollipopWebViewChanges(WebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();

            final WebSettings webSettings = webView.getSettings();
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
    }

    // checks the first "ga_config" parameter for demo=<truthy value>
    public static boolean isGAAudienceCapabilitiesEnabled() {
        // The whole value is lower-cased with the default locale before it is split on commas and
        // then on "=". So "Demo = Yes, x=1" is read as key demo with value yes and returns true.
        final String[] configParams = VerveApplication.getInstance().getCAPI().getUserPreferences().getValue("ga_config", "")
                .toLowerCase(Locale.getDefault()).split("\\s*,\\s*");
        if (configParams.length > 0) {
            final String[] keyValuePair = configParams[0].split("\\s*=\\s*");
            if (keyValuePair.length == 2) {
                final String key = keyValuePair[0];
                final String value = keyValuePair[1];
                if ("demo".equals(key)) {
                    for (String en : VerveUtils.truthyStrings) {
                        if (en.equalsIgnoreCase(value)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads one key=value entry from a config preference without case conversion and maps it
     * through parseFlag, so a missing or unrecognized value yields defaultValue.
     */
    private static boolean isConfigSubParamEnabled(final String configKey, final String subParamKey, boolean defaultValue) {
        final String configVal = getConfigParam(configKey, subParamKey, false);
        return parseFlag(configVal, defaultValue);
    }


    /**
     * A preference counts as present whenever its value differs from the sentinel default; an
     * empty string counts as present.
     */
    private static boolean hasConfig(String config) {
        return !VerveApplication.getInstance().getCAPI().getUserPreferences().getValue(config, "NO_CONFIG_FOUND").equals("NO_CONFIG_FOUND");
    }

    /**
     * The key match is case-sensitive. toLower lower-cases the whole config string first, keys
     * included, so a paramId containing capitals then never matches.
     */
    private static String getConfigParam(String configId, String paramId, boolean toLower) {
        return getConfigSubParamValue(configId, paramId, toLower, false);
    }

    /**
     * Parses the preference as comma-separated key=value pairs, trimming spaces around both
     * separators, and returns the value of the first pair whose key matches. Entries that do not
     * split into exactly two parts are skipped, such as a value containing "=" or an empty value
     * like "url=". Example: "active = yes, timeout=5" with subParamKey "timeout" gives "5". An
     * empty preference or no match gives null.
     */
    public static String getConfigSubParamValue(final String configKey, final String subParamKey, final boolean convertToLower, final boolean ignoreParamCase) {
        final String configData = VerveApplication.getInstance().getCAPI().getUserPreferences().getValue(configKey, "");
        final String configDataToPass = convertToLower ? configData.toLowerCase(Locale.getDefault()) : configData;
        final String[] configParams = configDataToPass.split("\\s*,\\s*");
        if (configParams.length > 0) {
            for (String param : configParams) {
                String[] keyValuePair = param.split("\\s*=\\s*");
                if (keyValuePair.length == 2) {
                    String key = keyValuePair[0];
                    String value = keyValuePair[1];

                    final boolean paramsAreEqual = ignoreParamCase ? subParamKey.equalsIgnoreCase(key) : subParamKey.equals(key);
                    if (paramsAreEqual) {
                        return value;
                    }
                }
            }
        }

        // nothing
        return null;
    }


    /**
     * Lower-cases the whole config value before the lookup, so the returned value is in lower
     * case.
     */
    private static String getLowercaseConfigValue(String configId, String paramId) {
        return getConfigParam(configId, paramId, true);
    }

    /**
     * Only Wi-Fi counts as fast; mobile, every other network type, and no active network all
     * return false.
     */
    private static boolean isWifiFastConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        }
        int type = activeNetworkInfo.getType();
        return type == ConnectivityManager.TYPE_WIFI ? true : (type == ConnectivityManager.TYPE_MOBILE ? false : false);
    }

    //video
    private static final String videoConfigKey = "video_config";
    private static final String nativePlayerKey = "native_player";
    private static final boolean nativePlayerDefault = false;

    /**
     * An admin user's own setting overrides everything. Otherwise the native player is used when
     * the config enables native_player or the device runs a version below Jelly Bean.
     */
    public static boolean useNativePlayerForVideoPlayback() {
        boolean limitedDevice = isNativePlayerConfigured();
        if (!limitedDevice) {
            limitedDevice = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
        }

        return SettingsManager.getInstance().isAdmin() ? SettingsManager.getInstance().getUseNativePlayer() : limitedDevice;
    }

    public static boolean isNativePlayerConfigured() {
        return isConfigSubParamEnabled(videoConfigKey, nativePlayerKey, nativePlayerDefault);
    }

    // returns circular scroll flag
    static boolean isCircularMediaSwipe() {
        // Defaults to true when the app defines no circular_media_swipe bool resource.
        final Resources res = VerveApplication.getInstance().getResources();
        final int resId = res.getIdentifier("circular_media_swipe", "bool", VerveApplication.getInstance().getPackageName());
        final boolean enabled = resId > 0 ? res.getBoolean(resId) : true;
        return enabled;
    }

    // returns position of article header; default is below images
    static DetailsActivity.HeaderLocation getArticleHeaderLocation() {
        DetailsActivity.HeaderLocation position = DetailsActivity.HeaderLocation.BELOW;

        final Resources res = VerveApplication.getInstance().getResources();
        // Only "above" and "below", after trimming and lower-casing, are recognized; any other
        // value keeps BELOW.
        final int resId = res.getIdentifier("article_header_position", "string", VerveApplication.getInstance().getPackageName());
        if (resId > 0) {
            String strPosition = res.getString(resId);
            strPosition = strPosition.toLowerCase().trim();
            if (strPosition.equals("above")) {
                position = DetailsActivity.HeaderLocation.ABOVE;
            } else if (strPosition.equals("below")) {
                position = DetailsActivity.HeaderLocation.BELOW;
            }
        }

        return position;
    }

    /**
     * Optional bool resource force_high_quality_video, false when absent; when true,
     * getVideoMediaItem treats every connection as fast.
     */
    private static boolean isForceHighQualityVideo() {
        final Resources res = VerveApplication.getInstance().getResources();
        final int resId = res.getIdentifier("force_high_quality_video", "bool", VerveApplication.getInstance().getPackageName());
        final boolean enabled = resId > 0 ? res.getBoolean(resId) : false;
        return enabled;
    }


    // returns weather order
    // TRUE - High/Low
    // FALSE - Low/High
    public static boolean isHighLowTemperatures() {

        // Reads the weather_temp_listing string resource. "low-high" selects false; "high-low",
        // any other value, or no resource keeps true.
        boolean highLow = true;

        final Resources res = VerveApplication.getInstance().getResources();
        final int resId = res.getIdentifier("weather_temp_listing", "string", VerveApplication.getInstance().getPackageName());
        if (resId > 0) {
            String value = res.getString(resId);
            value = value.toLowerCase().trim();
            if (value.equals("high-low")) {
                highLow = true;
            } else if (value.equals("low-high")) {
                highLow = false;
            }
        }

        return highLow;
    }

    // returns a list of parameters
    static ArrayList<Pair<String, String>> parseQueryParams(final String queryString) {
        // Splits on "&" and then on "=", without URL decoding. A segment without "=" becomes a
        // pair with an empty value, and a segment with more than one "=" is dropped. Example:
        // "a=1&b&c=x=y" gives (a, 1) and (b, ""). An empty segment, as in "a=1&&b", adds a pair
        // with an empty key.
        ArrayList<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        if (!TextUtils.isEmpty(queryString)) {
            final String[] params = queryString.split("&");
            for (String param : params) {
                // key value pair
                final String[] keyValuePair = param.split("=");
                if (keyValuePair.length == 2) {
                    result.add(new Pair<String, String>(keyValuePair[0], keyValuePair[1]));
                } else if (keyValuePair.length == 1) {
                    result.add(new Pair<String, String>(keyValuePair[0], ""));
                }
            }
        }

        return result;
    }


    /**
     * All four QA preview names, taken from string resources, must be present, matched
     * case-insensitively, each with a non-empty value. Only the first pair with a given name
     * counts: if its value is empty, a later non-empty duplicate does not help.
     */
    public static boolean checkQAPreviewParameters(ArrayList<Pair<String, String>> params, Context context) {
        final String[] paramNames = new String[]{
                context.getString(R.string.qa_preview_adunit),
                context.getString(R.string.qa_preview_creative_id),
                context.getString(R.string.qa_preview_network),
                context.getString(R.string.qa_preview_flight)
        };

        for (final String paramName : paramNames) {
            boolean found = false;
            for (Pair<String, String> p : params) {
                if (paramName.equalsIgnoreCase(p.first)) {
                    if (!TextUtils.isEmpty(p.second)) {
                        found = true;
                    }
                    break;
                }
            }
            if (!found)
                return false;
        }

        return true;
    }


    /**
     * Returns the value of the first pair whose name matches case-insensitively, which may be
     * empty; null when the name is absent.
     */
    public static String getQAPreviewParameterValue(ArrayList<Pair<String, String>> params, String paramName) {
        String value = null;
        for (Pair<String, String> p : params) {
            if (p.first.equalsIgnoreCase(paramName)) {
                value = p.second;
                break;
            }
        }

        return value;
    }

    //ad mediation
    private static final String adMediationConfigKey = "ad_mediation_config";
    private static final String dfpKey = "dfp";
    private static final String adxKey = "adx";
    private static final String adxTabletKey = "adx-tablet";

    /**
     * Value of the dfp entry in ad_mediation_config, lower-cased; null when absent.
     */
    public static String getDfpAccount() {
        return getLowercaseConfigValue(adMediationConfigKey, dfpKey);
    }

    /**
     * Tablets use the adx-tablet entry when it is non-empty and the adx entry otherwise; both
     * values are lower-cased.
     */
    public static String getAdxAccount() {
        String adxAccount = getLowercaseConfigValue(adMediationConfigKey, adxKey);
        // check for tablet
        if (isTablet()) {
            final String adxAccountTablet = getLowercaseConfigValue(adMediationConfigKey, adxTabletKey);
            // replace only if we have tablet preference
            if (!TextUtils.isEmpty(adxAccountTablet)) {
                adxAccount = adxAccountTablet;
            }
        }

        return adxAccount;
    }


    // should be in range 0 .. 100; it tries to get the value from meta and if not found use the 'global' value
    static int getArticleInlineFragmentPosition(final String content) {
        // Resolution order: empty content gives -1, and a position meta tag in the content wins
        // next. After that comes the article_inline_fragment_position string resource, and finally
        // 50. A non-numeric resource value also leaves 50.
        int position = -1;
        if (TextUtils.isEmpty(content)) {
            return position;
        }

        // check for the meta
        position = getInlineMetaPosition(content);
        if (position != -1) {
            return position;
        }

        // use the default value
        position = 50;
        final Resources res = VerveApplication.getInstance().getResources();
        final int resId = res.getIdentifier("article_inline_fragment_position", "string", VerveApplication.getInstance().getPackageName());
        if (resId > 0) {
            try {
                String strPosition = res.getString(resId);
                strPosition = strPosition.trim();
                position = Integer.parseInt(strPosition);
            } catch (NumberFormatException e) {
                Logger.logDebug("getArticleInlineFragmentPosition - cannot convert to integer");
                // position is already set to default value 50
            }
        }


        return position;
    }

    /**
     * Compiles metaName as a case-insensitive regex. It takes the text from the end of the first
     * match up to the next double quote, trims it and parses an integer. Example: for <meta
     * itemprop="position" content=" 30 "> the text after content=" is " 30 ", which gives 30. No
     * closing quote, or a value that is not an integer, gives -1.
     */
    private static int findMetaIntegerAfter(String input, String metaName) {
        int result = -1;
        Pattern pattern = Pattern.compile(metaName, Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            try {
                // take the rest and find the content position
                final int valuePos = matcher.end();
                final int closingQuotePos = input.indexOf('\"', valuePos);
                if (closingQuotePos > -1) {
                    final String value = input.substring(valuePos, closingQuotePos).trim();
                    result = Integer.parseInt(value);
                }
            } catch (NumberFormatException e) {
                Logger.logDebug("getArticleInlineFragmentMetaPercentage - cannot convert to Integer");
            }
        }

        return result;
    }

    private static int getInlineMetaPosition(String contentStr) {
        int position = -1;

        // Any whitespace is accepted between tokens, but itemprop="position" must come before
        // content.
        final String metaRegex = "<\\s*meta\\s*itemprop\\s*=\\s*\"\\s*position\\s*\"\\s*content\\s*=\\s*\"";
        position = findMetaIntegerAfter(contentStr, metaRegex);
        return position;
    }


    // inline ads for articles
    static boolean hasNativeInlineAdContainer(String content) {

        // The container id test is case-sensitive, while both type metas are matched
        // case-insensitively. The meta may appear anywhere in the content and is not tied to the
        // container element. Without the container the result is false, even when a native type
        // meta is present.
        final String containerId = "id\\s*=\\s*\"\\s*vrv-inline-ad-container-300x250\\s*\"";
        final Pattern isContainerPattern = Pattern.compile(containerId);
        final Matcher matcher = isContainerPattern.matcher(content);
        if (matcher.find()) {
            // search for type meta
            boolean typeNative = false;
            Pattern pattern = Pattern.compile("<\\s*meta\\s*name\\s*=\\s*\"\\s*type\\s*\"\\s*content\\s*=\\s*\"\\s*native\\s*\"", Pattern.CASE_INSENSITIVE);
            final Matcher matcherName = pattern.matcher(content);
            if (matcherName.find()) {
                typeNative = true;
            } else {
                pattern = Pattern.compile("<\\s*meta\\s*itemprop\\s*=\\s*\"\\s*type\\s*\"\\s*content\\s*=\\s*\"\\s*native\\s*\"", Pattern.CASE_INSENSITIVE);
                final Matcher matcherItemProp = pattern.matcher(content);
                if (matcherItemProp.find()) {
                    typeNative = true;
                }

            }

            return typeNative;
        } else {
            return false;
        }
    }

    //vast
    private static final String vastConfigKey = "vast_config";
    private static final boolean vastActiveDefault = false;

    /**
     * Default false, so VAST stays off unless vast_config enables the active entry.
     */
    public static boolean isVastActive() {
        return isConfigSubParamEnabled(vastConfigKey, "active", vastActiveDefault);
    }

    public static String getVastUrl() {
        return getConfigParam(vastConfigKey, "url", false);
    }

    /**
     * Timeout in milliseconds: 10000 by default, or the configured number of seconds times 1000,
     * so "5" gives 5000. A value that is not an integer is logged as a config error and leaves
     * 10000.
     */
    public static int getVastTimeout() {
        int timeout = 10000;
        String timeoutValue = getConfigParam(vastConfigKey, "timeout", false);
        if (!TextUtils.isEmpty(timeoutValue)) {
            try {
                timeout = Integer.parseInt(timeoutValue) * 1000;
            } catch (NumberFormatException e) {
                VerveApplication.getInstance().getEventLogger().logErrorConfig("VerveUtils-getVastTimeout", e.getMessage());
            }

            if (timeout <= 0) {
                timeout = timeout == 0 ? 10 : -1;
            }
        }

        return timeout;
    }

    /**
     * Reads a whole top-level preference rather than a key=value entry; empty string when unset.
     */
    public static String getYuMeDoman() {
        return VerveApplication.getInstance().getCAPI().getUserPreferences().getValue("yume_domain", "");
    }

    /**
     * Both the global switch for the ad network and its switch for this ad unit and size must be
     * on; the per-unit setting is read only after the global one passes.
     */
    public static boolean isQAPreviewAdNetworkMediationChainEnabled(final String adUnit, final String adUnitSize, final String adNetwork) {
        boolean result = false;
        final SettingsManager sm = SettingsManager.getInstance();
        if (sm.isQAPreviewGlobalAdNetworkEnabledInChain(adNetwork)) {
            if (sm.isQAPreviewAdNetworkEnabledInChain(adUnit, adUnitSize, adNetwork)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Lock-free counter: it reads the current value, computes the next one, and retries if another
     * thread changed the counter in between. The value it read is returned. The stored next value
     * wraps from 0x00FFFFFF to 1, which keeps ids within the low 24 bits and above zero. Example:
     * when the counter holds 16777215, that value is returned and 1 is stored.
     */
    private static int nextViewId() {
        int result, newValue;
        do {
            result = viewIdCounter.get();
            // handle potential overflow
            newValue = result + 1;
            if (newValue > 0x00FFFFFF) //16777215
                newValue = 1; // Roll over to 1, not 0.

        } while (!viewIdCounter.compareAndSet(result, newValue));

        return result;
    }

    /**
     * Below API 17 ids come from this class's counter, and from API 17 on from
     * View.generateViewId. The SDK level is fixed for a device, so a process only ever draws from
     * one of the two sources.
     */
    @SuppressLint("NewApi")
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return nextViewId();
        } else {
            return View.generateViewId();
        }
    }

    /**
     * URL-decodes as UTF-8, so "%20" and "+" both become a space; empty or null input is returned
     * as it is.
     */
    public static String getDecodedUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.logDebug("getDecodedUrl decode exception: " + e.getMessage());
            }
        }

        return url;
    }

    private static final String deviceMakeMacro = "_DEVICE_MAKE_";
    private static final String deviceModelMacro = "_DEVICE_MODEL_";
    private static final String osNameMacro = "_OS_NAME_";
    private static final String osVersionMacro = "_OS_VERSION_";
    private static final String limitAdTrackMacro = "_LIMIT_AD_TRACK_";

    /**
     * Replaces every occurrence of each macro token with, in turn, the device manufacturer, the
     * model, "Android", the OS release, and "true" or "false" for isLat. Values are inserted
     * verbatim, without URL encoding. Empty or null input is returned unchanged.
     */
    public static String expandDeviceInfoMacros(final String urlIn, final boolean isLat) {
        if (!TextUtils.isEmpty(urlIn)) {
            final String deviceMake = android.os.Build.MANUFACTURER;
            final String deviceModel = android.os.Build.MODEL;
            final String osName = "Android";
            final String osVersion = android.os.Build.VERSION.RELEASE;
            final String limitedAdTrack = isLat ? "true" : "false";
            return urlIn
                    .replace(deviceMakeMacro, deviceMake)
                    .replace(deviceModelMacro, deviceModel)
                    .replace(osNameMacro, osName)
                    .replace(osVersionMacro, osVersion)
                    .replace(limitAdTrackMacro, limitedAdTrack);
        }
        return urlIn;
    }

    /**
     * Requires a non-blank facebook_app_id string and a truthy event_logging entry in the config;
     * a missing entry defaults to off.
     */
    public static boolean isFacebookLoggingActive(final Context context) {
        final String appId = context.getString(R.string.facebook_app_id);
        final String configKey = facebookConfigKey;
        final String subParamKey = "event_logging";
        return !isNullOrEmpty(appId) && isConfigSubParamEnabled(configKey, subParamKey, facebookEventLoggingDefault);
    }


    private static final String facebookConfigKey = "facebook_config";
    private static final boolean facebookEventLoggingDefault = false;
    private static final String searchConfigKey = "search_config";
    private static final String flurryConfigKey = "flurry_config";
    private static final boolean flurryActiveDefault = true;
    private static final boolean flurryLoggingDefault = false;
    private static final String chartbeatConfigKey = "chartbeat_config";
    private static final boolean chartbeatActiveDefault = true;

    // content refresh in seconds
    public static long getContentRefreshTimeMs(final String shortcode, final boolean forHomepage) {
        // The shortcode's entry in content_refresh is in seconds and defaults to 5 minutes; the
        // key is compared ignoring case. For the homepage the home entry, defaulting to 1 minute,
        // is also read, and the smaller of the two wins. Example: shortcode value 600 and no home
        // entry give min(600000, 60000) = 60000 ms. A missing entry makes parseLong throw; the
        // error is logged and the default is kept.
        long defaultValue = 5 * 60 * 1000;
        final String longText = getConfigSubParamValue("content_refresh", shortcode, true, true);
        try {
            // convert to milliseconds
            defaultValue = Long.parseLong(longText) * 1000;
        } catch (NumberFormatException e) {
            // ignore
            Logger.logWarning("getHomepageRefreshTimeMs: " + e.getMessage());
        }

        long homepageTime = defaultValue;
        if (forHomepage) {
            // by default 1 min
            defaultValue = 60 * 1000;
            final String homepageText = getConfigSubParamValue("content_refresh", "home", true, true);
            try {
                // convert to milliseconds
                defaultValue = Long.parseLong(homepageText) * 1000;
            } catch (NumberFormatException e) {
                // ignore
                Logger.logWarning("getHomepageRefreshTimeMs: " + e.getMessage());
            }

            // check for lower time
            if (defaultValue < homepageTime) {
                homepageTime = defaultValue;
            }
        }

        return homepageTime;
    }

    /**
     * A dark article background gets the light icon variants and a light one gets the dark
     * variants; a type the switch does not handle yields 0.
     */
    static int getActionButtonIconRes(DetailsActivity.ActionType type, Context context) {
        final boolean isDark = isColorDark(ContextCompat.getColor(context, R.color.appv2_article_background));
        int iconId = 0;
        switch (type) {
            case COMMENT:
                iconId = isDark ? R.drawable.btn_comment_light : R.drawable.btn_comment_dark;
                break;
            case SAVE:
                iconId = isDark ? R.drawable.btn_save_light : R.drawable.btn_save_dark;
                break;
            case UNSAVE:
                iconId = isDark ? R.drawable.btn_unsave_light : R.drawable.btn_unsave_dark;
                break;
            case SHARE:
                iconId = isDark ? R.drawable.btn_share_light : R.drawable.btn_share_dark;
                break;
        }

        return iconId;
    }

    /**
     * Compares the build manufacturer ignoring case; getStoreUrl uses it to pick the alternate
     * store link.
     */
    private static boolean isAmazonDevice() {
        return "amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER);
    }


    // expects a query like css=<url>&refresh=<time>
    static void applyCssDiagnostics(final String stringUri) {
        // Each "&"-separated part must be exactly key=value, so a css URL that itself contains "="
        // splits into more parts and is ignored. Keys are matched ignoring case, and values are
        // stored as given, without decoding.
        if (!TextUtils.isEmpty(stringUri)) {
            String uri = stringUri;
            final String[] params = uri.split("&");
            for (String s : params) {
                final String[] keyValuePair = s.split("=");
                if (keyValuePair.length == 2) {
                    // apply command
                    if ("css".equalsIgnoreCase(keyValuePair[0])) {
                        SettingsManager.getInstance().setCSSDiagnosticsUrl(keyValuePair[1]);
                    } else if ("refresh".equalsIgnoreCase(keyValuePair[0])) {
                        SettingsManager.getInstance().setCSSDiagnosRefreshTime(keyValuePair[1]);
                    }
                }
            }
        }
    }

    /**
     * Accepts a language and a country joined by "_" or "-", such as es_ES or es-ES, and uses the
     * first two parts when there are more. A single part, an empty string, or a pair the runtime
     * does not list as available falls back to the default locale.
     */
    static Locale parseLocale(final String localeStr) {
        final String delimeter = "_";
        // try to find locale as es_ES
        String[] localeChunks = TextUtils.split(localeStr, delimeter);
        if (localeChunks == null || localeChunks.length < 2) {
            // try to find it as es-ES
            localeChunks = TextUtils.split(localeStr, "-");
        }

        // setup locale only if we have both locale : language portion
        Locale currentLocale = null;
        if (localeChunks != null && localeChunks.length >= 2) {
            currentLocale = new Locale(localeChunks[0], localeChunks[1]);
            if (!isLocaleAvailable(currentLocale)) {
                currentLocale = Locale.getDefault();
            }
        } else {
            currentLocale = Locale.getDefault();
        }

        return currentLocale;
    }

    /**
     * Requires an exact match of language and country, ignoring case; variants are not compared,
     * and a locale with an empty country matches only an available locale that also has none.
     */
    static boolean isLocaleAvailable(Locale locale) {
        // check for supported locales in language and country: exact match.
        final Locale[] supportedLocales = Locale.getAvailableLocales();
        for (Locale supportedLocale : supportedLocales) {
            if (locale.getLanguage().equalsIgnoreCase(supportedLocale.getLanguage())) {
                if (locale.getCountry().equalsIgnoreCase(supportedLocale.getCountry())) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Sets the JVM default locale and the locale in the Resources configuration of the given
     * context, so later lookups through that Resources object use it.
     */
    static void setAppLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        final Resources appResources = context.getResources();
        final Configuration appConfig = appResources.getConfiguration();
        appConfig.locale = locale;

        appResources.updateConfiguration(appConfig, appResources.getDisplayMetrics());
    }


    /**
     * Search availability read from search_config; getDeviceSearchOption and getServerSearchOption
     * convert config values into it.
     */
    static enum SearchOption {
        ENABLED, DISABLED, OPTIONAL;

        // truthy values map to enabled, falsy values to disabled and "optional" to optional; case-insensitive
        public static SearchOption getSearchOption(String option, boolean isOnline) {
            for (String en : VerveUtils.truthyStrings) {
                if (en.equalsIgnoreCase(option)) {
                    return ENABLED;
                }
            }
            for (String en : VerveUtils.falsyStrings) {
                if (en.equalsIgnoreCase(option)) {
                    return DISABLED;
                }
            }
            // Words that are neither truthy, falsy nor "optional" fall back by caller: server
            // search (isOnline true) becomes OPTIONAL and device search becomes ENABLED. Example:
            // "maybe" gives ENABLED for the device and OPTIONAL for the server.
            return searchOptionOptional.equalsIgnoreCase(option) ? OPTIONAL : (isOnline ? OPTIONAL : ENABLED);
        }
    }


    /**
     * A missing or empty device entry means ENABLED.
     */
    static SearchOption getDeviceSearchOption() {
        String configValue = getLowercaseConfigValue(searchConfigKey, "device");
        return TextUtils.isEmpty(configValue) ? SearchOption.ENABLED : SearchOption.getSearchOption(configValue, false);
    }

    /**
     * A missing or empty server entry means OPTIONAL.
     */
    static SearchOption getServerSearchOption() {
        String configValue = getLowercaseConfigValue(searchConfigKey, "server");
        return TextUtils.isEmpty(configValue) ? SearchOption.OPTIONAL : SearchOption.getSearchOption(configValue, true);
    }

    public static boolean isFlurryActive() {
        return isConfigSubParamEnabled(flurryConfigKey, "active", flurryActiveDefault);
    }

    public static boolean isFlurryLoggingEnabled() {
        return isConfigSubParamEnabled(flurryConfigKey, "logging", flurryLoggingDefault);
    }

    public static String getFlurryAPIKey() {
        return getConfigParam(flurryConfigKey, "api_key", false);
    }

    /**
     * Maps the lower-cased log_level entry to an android.util.Log level. Only the six listed words
     * are known, so "warn" is not recognized and, like a missing value, gives Log.WARN.
     */
    public static int getFlurryLogLevel() {
        final HashMap<String, Integer> logLevelHash = new HashMap<>();
        logLevelHash.put("verbose", Log.VERBOSE);
        logLevelHash.put("debug", Log.DEBUG);
        logLevelHash.put("info", Log.INFO);
        logLevelHash.put("warning", Log.WARN);
        logLevelHash.put("error", Log.ERROR);
        logLevelHash.put("assert", Log.ASSERT);

        int result = Log.WARN;
        final String levelValue = getLowercaseConfigValue(flurryConfigKey, "log_level");
        if (!TextUtils.isEmpty(levelValue)) {
            final String levelValueLowercase = levelValue.toLowerCase();
            if (logLevelHash.containsKey(levelValueLowercase)) {
                result = logLevelHash.get(levelValueLowercase);
            }
        }

        return result;
    }

    public static boolean isChartbeatActive() {
        return isConfigSubParamEnabled(chartbeatConfigKey, "active", chartbeatActiveDefault);
    }

    public static String getChartbeatAccountID() {
        return getConfigParam(chartbeatConfigKey, "accountID", false);
    }

    public static String getChartbeatDomain() {
        return getConfigParam(chartbeatConfigKey, "domain", false);
    }

    /**
     * A configured prefix is trimmed and followed by one space, so " News " becomes "News ";
     * without a prefix the result is empty.
     */
    public static String getPrefix() {
        String prefix = getConfigParam(chartbeatConfigKey, "prefix", false);
        if (prefix == null) {
            prefix = "";
        } else {
            prefix = prefix.trim() + " ";
        }
        return prefix;
    }

    /**
     * Mirrors getPrefix with the space placed in front: " Daily " becomes " Daily".
     */
    public static String getSuffix() {
        String suffix = getConfigParam(chartbeatConfigKey, "suffix", false);
        if (suffix == null) {
            suffix = "";
        } else {
            suffix = " " + suffix.trim();
        }
        return suffix;
    }

    /**
     * Returns -1 when title_length is missing or not an integer.
     */
    public static int getMaxTitleLength() {
        int value = -1;

        String maxLength = getLowercaseConfigValue(chartbeatConfigKey, "title_length");
        if (maxLength != null) {
            try {
                value = Integer.parseInt(maxLength);
            } catch (NumberFormatException ignored) {
            }
        }

        return value;
    }

    public static String getProducer() {
        String producer = getConfigParam(chartbeatConfigKey, "producer", false);
        if (producer == null) {
            producer = "";
        }
        return producer;
    }


    public static String getSection() {
        String section = getConfigParam(chartbeatConfigKey, "section", false);
        if (section == null) {
            section = "";
        }
        return section;
    }

    /**
     * Uses the mapkit_authentication entry of wdt_config, or the class default when it is missing
     * or empty; getWDTAppId does the same with mapkit_app_id.
     */
    public static String getWDTApiKey() {
        String value = getConfigParam(wdtConfigKey, mapkitAuthenticationKey, false);
        return TextUtils.isEmpty(value) ? wdtDefaultApiKey : value;
    }

    public static String getWDTAppId() {
        String value = getConfigParam(wdtConfigKey, mapkitAppIdKey, false);
        return TextUtils.isEmpty(value) ? wdtDefaultAppId : value;
    }


    public static String getChartbeatSubDomain() {
        String subdomain = getConfigParam(chartbeatConfigKey, "subdomain", false);
        if (subdomain == null) {
            subdomain = "";
        }
        return subdomain;
    }

    //breaking news
    public static enum BreakingNewsDisplayType { CLASSIC, TICKER, STACKED };
    public static enum BreakingNewsDisplayOrientation { VERTICAL, HORIZONTAL };

    /**
     * Defaults to true, so closing is allowed unless allowClose is set to a falsy word.
     */
    public static boolean breakingNewsAllowClose() {
        return isConfigSubParamEnabled(breakingNewsConfigKey, "allowClose", breakingNewsAllowCloseDefault);
    }

    /**
     * Compared after upper-casing; a missing or unknown display value gives TICKER.
     */
    public static BreakingNewsDisplayType getBreakingNewsDisplayType() {
        String type = getConfigParam(breakingNewsConfigKey, "display", false);
        if (type != null) {
            type = type.toUpperCase();
            if (type.equals("TICKER")) {
                return BreakingNewsDisplayType.TICKER;
            }
            else if (type.equals("STACKED")) {
                return BreakingNewsDisplayType.STACKED;
            }
            else if (type.equals("CLASSIC")) {
                return BreakingNewsDisplayType.CLASSIC;
            }
        }
        //default ticker
        return BreakingNewsDisplayType.TICKER;
    }

    /**
     * Reads the style entry: HORIZONTAL or VERTICAL in any case, and VERTICAL for anything else.
     */
    public static BreakingNewsDisplayOrientation getBreakingNewsDisplayStyle() {
        String type = getConfigParam(breakingNewsConfigKey, "style", false);
        if (type != null) {
            type = type.toUpperCase();
            if (type.equals("HORIZONTAL")) {
                return BreakingNewsDisplayOrientation.HORIZONTAL;
            }
            else if (type.equals("VERTICAL")) {
                return BreakingNewsDisplayOrientation.VERTICAL;
            }
        }
        //default vertical
        return BreakingNewsDisplayOrientation.VERTICAL;
    }

    //app linking
    static String getLinkingExternalIdSuffix() {
        // Falls back to "a" when the config has no non-empty suffix.
        String suffix = getConfigParam(linkingConfigKey, "external_id_suffix", false);
        return TextUtils.isEmpty(suffix) ? linkingDefaultSuffix : suffix;
    }

    /**
     * False when the linking preference is absent. When it is present, the active entry is parsed
     * with a default of true, so an empty or unrecognized value still enables linking.
     */
    static boolean isLinkingActive() {
        boolean active = false;
        if (hasConfig(linkingConfigKey)) {
            String value = getConfigParam(linkingConfigKey, linkingActiveKey, false);
            active = parseFlag(value, VerveUtils.linkingActiveDefault);
        }

        return active;
    }

    public static String getAnvatoAnvacKey() {
        String value = getConfigParam(anvatoConfigKey, anvatoAppKeyKey, false);
        return TextUtils.isEmpty(value) ? anvatoDefaultAppKey : value;
    }

    public static String getAnvatoSecretKey() {
        String value = getConfigParam(anvatoConfigKey, anvatoAppSecretKey, false);
        return TextUtils.isEmpty(value) ? anvatoDefaultAppSecret : value;
    }


    /**
     * Looks up the network name as an entry of social_sharing_config; a missing entry counts as
     * enabled.
     */
    public static boolean isSharingEnabled(final String socialNetworkName) {
        return isConfigSubParamEnabled(socialSharingConfigKey, socialNetworkName, sharingEnabledDefault);
    }

    /**
     * True only if all four networks are enabled; a single disabled network makes it false.
     */
    public static boolean isSharingEnabled() {
        return isSharingEnabled(SharingConfig.SHARING_OPTION_TWITTER) && isSharingEnabled(SharingConfig.SHARING_OPTION_FACEBOOK) &&
                isSharingEnabled(SharingConfig.SHARING_OPTION_EMAIL) && isSharingEnabled(SharingConfig.SHARING_OPTION_SMS);
    }


    /**
     * Source-only holder for the entry names passed to isSharingEnabled.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SharingConfig {
        String SHARING_OPTION_TWITTER = "twitter";
        String SHARING_OPTION_FACEBOOK = "facebook";
        String SHARING_OPTION_EMAIL = "email";
        String SHARING_OPTION_SMS = "sms";
    }

        /**
         * Source-only holder for the paywall values returned by getContentPaywall.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Paywall {
            String NONE = "none";
            String VERVE = "verve";
        }

        /**
         * Reads the top-level paywall preference rather than a key=value entry. Only "verve", in
         * any case, selects VERVE; everything else, including a missing value, gives NONE.
         */
        public static String getContentPaywall() {
            final String configValue = getPreference(paywallConfigKey, "none");
            String paywall = Paywall.NONE;
            // if we have value check for exact match
            if (!TextUtils.isEmpty(configValue)) {
                switch (configValue.toLowerCase()) {
                    case Paywall.VERVE:
                        paywall = Paywall.VERVE;
                        break;

                    case Paywall.NONE:
                    default:
                        paywall = Paywall.NONE;
                        break;
                }
            }
            return paywall;
        }

        // rate app
        public static int getRateAppSessions() {
            int sessions = rateAppDefaultSessions; // default 7
            final String configSessions = getConfigParam(rateAppConfigKey, "sessions", false);
            // A value that is not an integer is logged and the default is kept; any integer,
            // including 0 or a negative one, is returned as it is.
            if (!TextUtils.isEmpty(configSessions)) {
                try {
                    sessions = Integer.parseInt(configSessions);
                } catch (NumberFormatException e) {
                    Logger.logDebug("rateapp_config: Cannot parse sessions");
                }
            }

            return sessions;
        }

        public static int getRateAppDays() {
            int days = rateAppDefaultDays; // default 5 days
            // Same parsing as getRateAppSessions, applied to the days entry.
            final String configDays = getConfigParam(rateAppConfigKey, "days", false);
            if (!TextUtils.isEmpty(configDays)) {
                try {
                    days = Integer.parseInt(configDays);
                } catch (NumberFormatException e) {
                    Logger.logDebug("rateapp_config: Cannot parse days");
                }
            }

            return days;
        }

        /**
         * The prompt texts from here through getRateAppLaterText fall back to an empty string when
         * their entry is missing.
         */
        public static String getRateAppMessage() {
            final String message = getConfigParam(rateAppConfigKey, "message", false);
            return TextUtils.isEmpty(message) ? "" : message;
        }

        public static String getRateAppYesText() {
            final String value = getConfigParam(rateAppConfigKey, "yes", false);
            return TextUtils.isEmpty(value) ? "" : value;
        }

        public static String getRateAppNoText() {
            final String value = getConfigParam(rateAppConfigKey, "no", false);
            return TextUtils.isEmpty(value) ? "" : value;
        }

        public static String getRateAppLaterText() {
            final String value = getConfigParam(rateAppConfigKey, "later", false);
            return TextUtils.isEmpty(value) ? "" : value;
        }

        // autoplay videos
        public static boolean isForcedAutoPlayVideosEnabled() {
            // Off unless the forced entry of video_autoplay_config is a truthy word.
            final String param = getConfigParam(videoAutoplayConfigKey, videoAutoplayForcedKey, false);
            return parseFlag(param, false);
        }

        /**
         * True whenever getWifiSsid finds Wi-Fi enabled and either connected or obtaining an
         * address, whichever network that is.
         */
        public static boolean isWifiForAutoPlayVideo(Context context) {
            final String wifiId = getWifiSsid(context);
            final boolean isWifi = wifiId != null;
            return isWifi;
        }

        /**
         * URL-decodes the input and returns the text after the first "b=" up to the next "&" or
         * the end. Example: "x?p=1&b=kw&c=2" gives "kw". When "b=" is absent, indexOf returns -1,
         * keyPosition becomes 1, and the length check leaves the result null.
         */
        public static String parsePartnerKeyword(String input) {
            String keyword = null;
            if (!TextUtils.isEmpty(input)) {
                // try to parse it as url
                String url = getDecodedUrl(input);
                final String key = "b=";
                final int keyPosition = url.indexOf(key) + key.length();
                if (keyPosition >= key.length()) {
                    final int positionEnd = url.indexOf('&', keyPosition);
                    if (positionEnd > -1) {
                        keyword = url.substring(keyPosition, positionEnd);
                    } else {
                        // end not found
                        keyword = url.substring(keyPosition);
                    }
                }
            }

            return keyword;
        }

        /**
         * Uses the play_store_url string when it is set. If it is empty, a default store link is
         * formatted with the app's package name, using the alternate link when isAmazonDevice is
         * true. If it is set and isAmazonDevice is true, the text after its first "=" is taken as
         * the package name and formatted into the alternate link.
         */
        public static String getStoreUrl(final Context context) {
            final int resString = isAmazonDevice() ? R.string.recommend_body_amazon_default_url : R.string.recommend_body_default_url;
            String simpleUrl = context.getString(R.string.play_store_url);
            if (TextUtils.isEmpty(simpleUrl)) {
                simpleUrl = context.getString(resString, VerveApplication.getInstance().getPackageName());
            } else if (isAmazonDevice()) {
                // get package name after '='
                final int index = simpleUrl.indexOf('=');
                if (index > -1) {
                    try {
                        final String packageName = simpleUrl.substring(index + 1);
                        simpleUrl = context.getString(R.string.recommend_body_amazon_default_url, packageName);
                    } catch (IndexOutOfBoundsException e) {
                        Logger.logWarning("Invalid package name for link url");
                    }
                }
            }
            return simpleUrl;
        }

        /**
         * Sends a support email through ShareManager. The body comes from contact_support_body
         * filled with the app name, version, revision, locale key, registration id, device model
         * and OS release. One specific app name replaces the subject with a fixed text.
         */
        public static void supportEmailIntent(FragmentActivity activity) {
            final String appName = activity.getString(R.string.app_name);
            String supportEmailSubject = activity.getString(R.string.contact_support_subject, appName);
            if ("Noticias ETX".equals(appName)) {
                supportEmailSubject = "Solicitud de ayuda";
            }

            ShareManager.getInstance().sendEmail(activity.getSupportFragmentManager(),
                    activity.getString(R.string.contact_support_to),
                    supportEmailSubject,
                    activity.getString(R.string.contact_support_body,
                            activity.getString(R.string.app_name),
                            VerveApplication.getInstance().getCAPI().getApiInfo().getApplicationVersion(),
                            activity.getString(R.string.app_revision),
                            VerveApplication.getInstance().getCAPI().getLocale().getKey(),
                            VerveApplication.getInstance().getCAPI().getApiInfo().getRegistrationId(),
                            Build.MODEL, Build.VERSION.RELEASE),
                    null,
                    activity.getString(R.string.contact_support));
        }

        /**
         * Optional bool resource; false when absent.
         */
        public static boolean isShowHighlightBetweenStories() {
            final Resources res = VerveApplication.getInstance().getResources();
            final int resId = res.getIdentifier("show_highlight_between_stories", "bool", VerveApplication.getInstance().getPackageName());
            final boolean enabled = resId > 0 ? res.getBoolean(resId) : false;
            return enabled;
        }


        //attribution
        public static boolean isGeofenceEnabled() {
            // Both attribution features are on unless verve_ad_attribution_config sets their entry
            // to a falsy word.
            return isConfigSubParamEnabled("verve_ad_attribution_config", "geofence", true);
        }

        public static boolean isIBeaconEnabled() {
            return isConfigSubParamEnabled("verve_ad_attribution_config", "ibeacon", true);
        }


        /**
         * Null when the ad API has no base URL or parsing throws.
         */
        private static Uri getAdBaseUri() {
            final String url = VerveApplication.getInstance().getCAPI().getAdApi().getBaseAdUrl();
            if (!TextUtils.isEmpty(url)) {
                try {
                    return Uri.parse(url);
                } catch (Exception e) {
                    VerveApplication.getInstance().getEventLogger().logDebugAds("VerveUtils-getPortal", e.getMessage());
                }
            }
            return null;
        }

        // portal is the "p" query parameter of the ad base url
        public static String getCapiPortal() {
            // When getAdBaseUri returns null, this call throws NullPointerException, which the
            // catch logs and turns into a null portal; a missing p parameter also gives null.
            String portal = null;
            try {
                portal = getAdBaseUri().getQueryParameter("p");
            } catch (Exception e) {
                VerveApplication.getInstance().getEventLogger().logDebugAds("VerveUtils-getPortal", e.getMessage());
            }

            return portal;
        }

        /**
         * Same as getCapiPortal, for the b query parameter.
         */
        public static String getCapiKeyword() {
            String keyword = null;
            try {
                keyword = getAdBaseUri().getQueryParameter("b");
            } catch (Exception e) {
                VerveApplication.getInstance().getEventLogger().logDebugAds("VerveUtils-getPortal", e.getMessage());
            }

            return keyword;
        }

        /**
         * Returns the SSID only when Wi-Fi is enabled and the supplicant state maps to CONNECTED
         * or OBTAINING_IPADDR; null in every other case.
         */
        @Nullable
        public static String getWifiSsid(Context context) {
            final Context appContext = context.getApplicationContext();
            final WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                final WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null) {
                    // check for connection
                    final NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(info.getSupplicantState());
                    if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR)

                        return info.getSSID();
                }
            }
            return null;
        }

    /**
     * Known partner-group names, compared against the upper-cased string resource; NOT_SPECIFIED
     * is the empty string.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface PartnerGroup {
        String RAYCOM = "RAYCOM";
        String FOX = "FOX TELEVISION STATIONS";
        String NOT_SPECIFIED = "";
    }

    /**
     * Upper-cases the partner_group string resource and returns the matching constant; a missing,
     * empty or unknown name gives the empty NOT_SPECIFIED value.
     */
    private static String getPartnerGroup() {
        final int resId = VerveApplication.getInstance().getResources().getIdentifier(partnerGroupKey, partnerGroupResourceType, VerveApplication.getInstance().getPackageName());
        final String groupName = resId > 0 ? VerveApplication.getInstance().getResources().getString(resId) : "";

        final String result;
        if (TextUtils.isEmpty(groupName)) {
            result = "";
        } else {
            final String groupNameUpperCase = groupName.toUpperCase();
            switch (groupNameUpperCase) {
                case PartnerGroup.RAYCOM: {
                    result = PartnerGroup.RAYCOM;
                    break;
                }

                case PartnerGroup.FOX: {
                    result = PartnerGroup.FOX;
                    break;
                }

                case PartnerGroup.NOT_SPECIFIED: {
                    result = PartnerGroup.NOT_SPECIFIED;
                    break;
                }

                default: {
                    result = PartnerGroup.NOT_SPECIFIED;
                    break;
                }

            }
        }

        return result;
    }


    /**
     * Returns the resource text as stored, without upper-casing or checking; empty when the
     * resource is missing.
     */
    private static String getPartnerGroupRaw(Context context) {
        final int resId = context.getResources().getIdentifier(partnerGroupKey, "string", VerveApplication.getInstance().getPackageName());
        final String groupName = resId > 0 ? VerveApplication.getInstance().getResources().getString(resId) : "";
        return groupName;
    }

    public static boolean isPartnerGroupRaycom() {
        return isPartnerGroup(PartnerGroup.RAYCOM);
    }

    public static boolean isPartnerGroupFox() {
        return isPartnerGroup(PartnerGroup.FOX);
    }

    /**
     * Compares exactly against the normalized name from getPartnerGroup, so resource text in any
     * case still matches.
     */
    private static boolean isPartnerGroup(final String groupName) {
        final String currentGroup = getPartnerGroup();
        return currentGroup.equals(groupName);
    }


    //helper methods:
        private static String getPreferenceValue(final UserPreferences userPreferences, final String key, final String defaultValue) {
            return userPreferences.getValue(key, defaultValue);
        }

        /**
         * Reads a whole top-level preference from the application's user preferences, returning
         * defaultValue when the key is unset.
         */
        private static String getPreference(final String key, final String defaultValue) {
            return VerveApplication.getInstance().getCAPI().getUserPreferences().getValue(key, defaultValue);
        }

        // from string flag
        // see truthyStrings and falsyStrings above
        private static boolean parseFlag(final String strValue, boolean defaultValue) {
            // Null, empty and whitespace-only values keep defaultValue. Otherwise the trimmed
            // value is compared, ignoring case, against both word lists, and an unknown word also
            // keeps the default. Example: "  On " gives true, and "maybe" gives defaultValue.
            if (strValue != null && !TextUtils.isEmpty(strValue) && !strValue.trim().isEmpty()) {
                final String trimmed = strValue.trim();
                for (String en : VerveUtils.truthyStrings) {
                    if (en.equalsIgnoreCase(trimmed)) {
                        defaultValue = true;
                        break;
                    }
                }
                for (String en : VerveUtils.falsyStrings) {
                    if (en.equalsIgnoreCase(trimmed)) {
                        defaultValue = false;
                        break;
                    }
                }
            }

            return defaultValue;
        }

        /**
         * The CPROV readers read whole top-level preferences. An unset key reads as "" and so
         * returns the declared default: on for splash ads, interstitials and gallery
         * interstitials, and off for video gallery as editorial.
         */
        public static boolean isSplashAdEnabledCPROV(final UserPreferences userPreferences) {
            return parseFlag(getPreferenceValue(userPreferences, splashAdActiveKey, ""), splashAdActiveDefault);
        }

        public static boolean isInterstitialAdEnabledCPROV(final UserPreferences userPreferences) {
            return parseFlag(getPreferenceValue(userPreferences, interstitialActiveKey, ""), interstitialActiveDefault);
        }

        public static boolean isGalleryInterstitialEnabledCPROV(final UserPreferences userPreferences) {
            return parseFlag(getPreferenceValue(userPreferences, galleryInterstitialActiveKey, ""), galleryInterstitialActiveDefault);
        }

        public static boolean isVideoGalleryAsEditorialEnabledCPROV() {
            return parseFlag(getPreference(videoGalleryAsEditorialKey, ""), videoGalleryAsEditorialDefault);
        }


        /**
         * Only static-highlight items get the bundled app icon; for any other item the view is
         * left as it was.
         */
        private static void setStaticHighlightIcon(final @Nullable ContentItem contentItem, final ImageView imageView) {
            if (contentItem != null && contentItem.isStaticHighlight()) {
                // set icon
                imageView.setImageResource(R.drawable.icon);
            }
        }

        /**
         * URLs starting with app_icon are not loaded; they select the bundled icon for
         * static-highlight items. Other non-empty URLs go to ImageLoader, and an empty URL leaves
         * the view untouched.
         */
        public static void downloadListingImage(final @Nullable ContentItem contentItem, final ImageView imageView, final String url) {
            if (!TextUtils.isEmpty(url)) {
                if (url.startsWith("app_icon")) {
                    setStaticHighlightIcon(contentItem, imageView);
                } else {
                    ImageLoader.getInstance(imageView.getContext()).setImage(imageView, url);
                }
            }
        }

        /**
         * True when either the GPS or the network provider is enabled. A failure while checking
         * one provider counts it as disabled; any other failure is logged and returns false.
         */
        public static boolean isLocationEnabled(final Context context) {
            boolean result = false;
            try {
                final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = false;
                boolean networkEnabled = false;

                if (lm != null) {
                    try {
                        gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {
                    }
                    try {
                        networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                    }
                }

                result = gpsEnabled || networkEnabled;
            } catch (Exception e) {
                VerveApplication.getInstance().getEventLogger().logErrorConfig("VerveUtils-isLocationEnabled", e.getMessage());
            }

            return result;
        }

    /**
     * Active when the application holds a non-empty list of listing ad configs.
     */
    public static boolean isListingAdActive() {
        final ArrayList<AdConfig> adConfigs = VerveApplication.getInstance().getListingAdConfigs();
        return adConfigs != null && adConfigs.size() > 0;
    }

    /**
     * False when no listing ad config is loaded.
     */
    public static boolean isListingAdsBreakFlow() {
        final ListingAdConfig config = VerveApplication.getInstance().getListingAdConfig();
        return config != null && config.breakFlow;
    }

    // decode listing ads config json if we have listing ads placed.
    @Nullable
    public static ListingAdConfig parseListingAdConfig() {
        ListingAdConfig config = null;

        final String jsonConfig = VerveApplication.getInstance().getCAPI().getUserPreferences()
                .getValue(listingAdsConfigKey, null);
        if (!TextUtils.isEmpty(jsonConfig)) {
            // The whole JSON text, keys and values alike, is lower-cased before parsing; malformed
            // JSON is logged as a config error and leaves config null.
            final String validJson = jsonConfig.toLowerCase();
            try {
                final Gson gson = new Gson();
                config = gson.fromJson(validJson, ListingAdConfig.class);
            } catch (Exception e) {
                VerveApplication.getInstance().getEventLogger()
                        .logErrorConfig("VerveUtils-getListingAdConfigs", e.getMessage());
            }
        }

        // Item filtering runs only for an active config with a non-null list; an inactive config
        // is returned as parsed.
        if (config != null && config.active && config.adConfigs != null) {
            // valide the config items
            config.adConfigs = filterListingAdConfigs(config.adConfigs);
        }

        return config;
    }

    /**
     * Walks the configs in order, logging each one whose start or repeat is not positive or whose
     * ad unit is empty. The first config that passes those checks ends the walk. Its ad unit is
     * lower-cased and its size parsed, and it is kept only if the size parses, so the result holds
     * at most one config. Example: when the first entry has start 0, position 1 is logged and the
     * second entry decides the result.
     */
    private static ArrayList<AdConfig> filterListingAdConfigs(ArrayList<AdConfig> adConfigs) {
        // check valid values: start and repeat should be > 0 and adUnit should be smtg
        final ArrayList<AdConfig> result = new ArrayList<>();
        if (adConfigs != null) {
            int position = 1;
            for (AdConfig config : adConfigs) {
                if (config.start > 0 && config.repeat > 0 && !TextUtils.isEmpty(config.adUnit)) {
                    // check for ad size; only the first valid config is used
                    config.adUnit = config.adUnit.toLowerCase();
                    config.adSize = AdConfig.getAdSizeFromString(config.adUnit);
                    if (config.adSize == null) {
                        VerveApplication.getInstance().getEventLogger()
                                .logErrorConfig("VerveUtils-checkAndAdjustListingAdConfigs", "Not a valid config on position: " + position);
                    } else {
                        result.add(config);
                    }
                    return result;
                } else {
                    VerveApplication.getInstance().getEventLogger()
                            .logErrorConfig("VerveUtils-checkAndAdjustListingAdConfigs", "Not a valid config on position: " + position);
                }
                position++;
            }
        }

        return result;
    }

    /**
     * Lists only the root of the assets folder, so a path inside a subfolder, such as "dir/file",
     * is not found; a listing failure is logged and returns false.
     */
    public static boolean isAssetPresent(Context context, @NonNull String assetFilePath) {
        boolean assetPresent = false;
        final String base = "";
        try {
            String[] allAssets = context.getAssets().list(base);
            final List<String> list = Arrays.asList(allAssets);
            assetPresent = list.contains(assetFilePath);
        } catch (IOException e) {
            VerveApplication.getInstance().getEventLogger().logErrorOther("DetailsActivity-deviceIdHandleCheck", e.getMessage());
        }

        return assetPresent;
    }

    /**
     * Replaces the value of every ?key= or &key= parameter up to the next "?" or "&". Example:
     * "x?p=old&b=k" with key p and value apad gives "x?p=apad&b=k". A URL without the parameter is
     * returned unchanged; the key is inserted into the regex as it is.
     */
    private static String replaceUrlParam(final String url, final String key, final String newValue) {
        final String regex = "([?&]" + key + "=)[^?&]*";
        return url.replaceAll(regex, "$1" + newValue);
    }

    // apad - for tablets
    // anap - for mobiles
    public static void replaceRegistrationBaseUrl(final VerveAdApi verveAdApi, final RegistrationInfo registrationInfo) {
        // Replaces the p parameter of the registration's ad base URL according to the ad API's
        // tablet flag, then stores the result as the API's new base URL.
        final String adBaseUrl = registrationInfo.getAdBaseUrl();
        // replace portal
        final String correctPortal = verveAdApi.isTablet() ? "apad" : "anap";
        final String newUrl = replaceUrlParam(adBaseUrl, "p", correctPortal);
        verveAdApi.setBaseAdUrl(newUrl);
    }

    /**
     * From Nougat on, FROM_HTML_MODE_LEGACY keeps the older parsing behavior; earlier versions use
     * the one-argument call.
     */
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Delegates to InvokeHelper for the ad-logging flag; setAdDebugEnabled changes it through the
     * same helper.
     */
    static boolean isInvokeHelperEnabled(Context context) {
       return InvokeHelper.isAdLoggingEnabled(context);
    }

    static void setAdDebugEnabled(Context context, final boolean enabled) {
        InvokeHelper.setAdLogging(context, enabled);
    }

    // internal_ad_logging: true/false
    static boolean isInternalAdLogging(Context context) {
        final String resName = "internal_ad_logging";
        return getBooleanResource(context, resName, false);
    }

    /**
     * Looks up a bool resource by name in the context's package; a missing resource returns
     * defValue instead of throwing.
     */
    private static boolean getBooleanResource(Context context, final String resourceName, final boolean defValue) {
        final Resources res = context.getResources();
        final int resId = res.getIdentifier(resourceName, "bool", context.getPackageName());
        return resId > 0 ? res.getBoolean(resId) : defValue;
    }
}
