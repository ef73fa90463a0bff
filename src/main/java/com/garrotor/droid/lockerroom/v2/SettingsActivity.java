/*
 * Builds and runs the app's settings screen. onVResume empties a vertical container and rebuilds
 * its rows from the current preferences, the cached weather blocks, the paywall state and the
 * admin flags, with rows identified by SettingsType int tags. The activity is the click listener
 * for those rows. onClick reads a row's tag and then toggles a SettingsManager value, opens a
 * dialog fragment, or starts another activity or service. Dialog fragments report back through
 * public callbacks such as onSettingsFontSizeSelected and onAppResetClicked, which store the
 * choice and redraw one row found by its tag. Weather location activities return a result code
 * that, after a delay, starts a weather reload; its listener closes the progress dialog and
 * rewrites the location titles.
 */
package com.garrotor.droid.lockerroom.v2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.advert.adattribution.AdvAttributionSettings;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.capi.Locale;
import com.garrotor.capi.LocaleListener;
import com.garrotor.capi.PartnerModules;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.CachedWeatherBlock;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.managers.ShareManager;
import com.garrotor.droid.lockerroom.pushnotifications.PushHandler;
import com.garrotor.droid.lockerroom.pushnotifications.PushSettingsHandler;
import com.garrotor.droid.lockerroom.v2.accuweather.AccuWeatherData;
import com.garrotor.droid.lockerroom.v2.accuweather.AccuWeatherLocationActivity;
import com.garrotor.droid.lockerroom.v2.adpreview.AdPreviewParametersActivity;
import com.garrotor.droid.lockerroom.v2.adpreview.AdPreviewScreenShotsActivity;
import com.garrotor.droid.lockerroom.v2.autoplayvideo.AutoPlayVideoHandler;
import com.garrotor.droid.lockerroom.v2.diagnostics.EventLoggerActivity;
import com.garrotor.droid.lockerroom.v2.flexibleui.diagnostics.CSSDiagnosticsActivity;
import com.garrotor.droid.lockerroom.v2.fragments.SettingsAdminAdLocationDialogFragment;
import com.garrotor.droid.lockerroom.v2.fragments.SettingsAppResetDialogFragment;
import com.garrotor.droid.lockerroom.v2.fragments.SettingsCategoryLayoutDialogFragment;
import com.garrotor.droid.lockerroom.v2.fragments.SettingsEditionDialogFragment;
import com.garrotor.droid.lockerroom.v2.fragments.SettingsFontSizeDialogFragment;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallLogoutListener;
import com.garrotor.droid.lockerroom.v2.paywall.PaywallUtils;
import com.garrotor.droid.lockerroom.v2.paywall.townnews.TownNewsPaywallHandler;
import com.garrotor.droid.lockerroom.v2.paywall.verve.VervePaywallLoginHandler;
import com.garrotor.droid.lockerroom.v2.qapreview.QAPreviewActivity;
import com.garrotor.droid.lockerroom.v2.wdt.activities.WDTForecastLocationActivity;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTLocation;
import com.garrotor.droid.lockerroom.v2.weather.WeatherDataListener;
import com.garrotor.droid.lockerroom.v2.wsiweather.WsiForecastCity;
import com.garrotor.droid.lockerroom.v2.wsiweather.WsiForecastLocationActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This class implements the app setting UI.<p>
 * Settings item views are dynamically generated here in layout described in {@link #onVResume}
 */
public class SettingsActivity extends VerveFragmentActivity implements View.OnClickListener {
    /** Restart the app event (for example after edition change) */
    public static final int CODE_RESTART_APP = 1400;

    /** Activity request and result codes */
    public static final int CODE_CHANGE_ACCUWEATHER_LOCATION = 1325;
    /**
     * Result code a location activity returns when AccuWeather data must be reloaded;
     * refreshWeatherData switches on it. Requests use the odd codes 1325, 1327 and 1329, and the
     * matching reload results use the even codes 1326, 1328 and 1330.
     */
    public static final int CODE_UPDATE_ACCUWEATHER_DATA = 1326;
    public static final int CODE_CHANGE_WSI_WEATHER_LOCATION = 1327;
    public static final int CODE_UPDATE_WSI_WEATHER_DATA = 1328;
    /**
     * Request code used when opening the WDT location activity from its row; that activity is
     * started with a slide-left transition extra.
     */
    public static final int CODE_CHANGE_WDT_WEATHER_LOCATION = 1329;
    public static final int CODE_UPDATE_WDT_WEATHER_DATA = 1330;

    public static final int CODE_UPDATE_PUSH_NOTIFICATIONS = 16666;

    /**
     * Vertical layout from settings_activity that holds every generated row. It is cleared and
     * refilled on each resume, and the dialog callbacks search it with findViewWithTag to redraw a
     * single row.
     */
    private LinearLayout settingsContainer;

    /**
     * True from onVPause until the next onVResume. The dialog-showing branches of onClick, the
     * locale callback and updateWeatherTitles check it, so those dialogs are not shown and titles
     * are not rewritten while the screen is in the background.
     */
    private boolean paused = false;

    /** Track the last events time (milliseconds). Used to ignore fast clicks */
    private long lastClickTime = 0;

    // ID of the last selected language
    private int lastLocaleIndex;
    /**
     * Position of the current edition in the list last received by loadLocales, or -1 when no
     * locale in that list has the current locale's name. It is passed to the edition dialog
     * together with lastLocaleIndex, and both hold the same value when passed.
     */
    private int localeIndex;

    /** The links and their urls for the Legal section */
    private LinkedHashMap<String, String> legalLinks;

    /**
     * Taken from the application in onVCreate. onClick uses it to record clicks on rows whose tag
     * matches no SettingsType case.
     */
    private EventLogger eventLogger;
    /**
     * Kept so updateWeatherTitles can rewrite this row's title after a reload. It stays null until
     * onVResume builds the matching weather section.
     */
    @Nullable
    private View wsiLocationView;
    @Nullable
    private View accuWeatherLocationView;
    /**
     * The paywall logout confirmation that is open, if any. An earlier one is dismissed before a
     * new one is built, and each button or a cancel dismisses it and sets this back to null.
     */
    private AlertDialog settingsDialog;

    /**
     * Whether the configured settings background is dark; with none configured, white is assumed,
     * so this stays false. It is passed to each SettingsViewBuilder.
     */
    private boolean darkBackground = false;

    /**
     * Null when the application has no push handler, and every use below checks for that.
     * cleanupPushHandler releases it and sets it to null on destroy.
     */
    private PushSettingsHandler pushSettingsHandler;

    /**
     * Broadcast action to refresh the registered Urban Airship APID value.
     */
    public static final String ACTION_REFRESH_UA_APID_VALUE = SettingsActivity.class.getName() + ".REFRESH_UA_APID_VALUE";

    /** Listener is passed to {@link CAPI#loadAccuWeatherData} {@link CAPI#loadWsiWeatherData} {@link CAPI#loadWDTWeatherData}*/
    private final WeatherDataListener weatherDataListener = new WeatherDataListener() {
        // Success and failure are handled alike, so the progress dialog opened by
        // refreshWeatherData is closed whatever the outcome.
        @Override
        public void onWeatherDataReady() {
            updateWeatherTitles();
        }

        @Override
        public void onWeatherDataFailed(Exception e) {
            updateWeatherTitles();
        }
    };

    /**
     * Update weather location titles.<p>
     * Is called from {@link #weatherDataListener} on data ready or failure.
     */
    private void updateWeatherTitles() {
        // Close progress dialog
        VerveUtils.closeProgressDialog();
        // If activity is in not foreground, do nothing
        if (paused || isFinishing()) {
            // Only the title rewrite is skipped here; the progress dialog was already closed
            // above, so a reload that finishes after a pause or finish never leaves it open.
            return;
        }

        // Only these two location rows are held in fields; the WDT location row gets its title
        // when onVResume rebuilds the list.
        if (wsiLocationView != null) {
            setWeatherLocationTitle(wsiLocationView, SettingsType.SETTINGS_WSI_WEATHER_LOCATION);
        }
        if (accuWeatherLocationView != null) {
            setWeatherLocationTitle(accuWeatherLocationView, SettingsType.SETTINGS_ACCUWEATHER_LOCATION);
        }
    }

    /**
     * The settings item types
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            // The values serve as row tags, and onClick switches on them, so each must stay
            // unique. Lint uses this list to check ints passed where @SettingsType is required.
            // With SOURCE retention nothing is kept at runtime, and tags are plain Integers.
            SettingsType.UNKNOWN,
            SettingsType.SETTINGS_FONT_SIZE,
            SettingsType.SETTINGS_ACCUWEATHER_UNITS,
            SettingsType.SETTINGS_ACCUWEATHER_LOCATION,
            SettingsType.SETTINGS_WSI_WEATHER_UNITS,
            SettingsType.SETTINGS_WSI_WEATHER_LOCATION,
            SettingsType.SETTINGS_WDT_WEATHER_UNITS,
            SettingsType.SETTINGS_WDT_WEATHER_LOCATION,
            SettingsType.SETTINGS_APP_EDITION,
            SettingsType.SETTINGS_APP_RECOMMEND,
            SettingsType.SETTINGS_APP_CONTACT,
            SettingsType.SETTINGS_APP_ABOUT,
            SettingsType.SETTINGS_APP_PRIVACY_POLICY,
            SettingsType.SETTINGS_APP_RESET,
            SettingsType.SETTINGS_APP_LOGOUT,
            SettingsType.SETTINGS_APP_SUBSCRIPTIONS,
            SettingsType.SETTINGS_ALERTS_VIBRATE,
            SettingsType.SETTINGS_ALERTS_SOUND,

            // Admin types
            SettingsType.SETTINGS_ADMIN_DEVICE_TYPE,
            SettingsType.SETTINGS_ADMIN_DEVICE_SIZE,
            SettingsType.SETTINGS_ADMIN_CATEGORY_LAYOUT,
            SettingsType.SETTINGS_ADMIN_AD_LOCATION,
            SettingsType.SETTINGS_ADMIN_AD_FEEDBACK,
            SettingsType.SETTINGS_ADMIN_AD_UI,
            SettingsType.SETTINGS_ADMIN_AD_UIS,
            SettingsType.SETTINGS_ADMIN_AD_GEOFENCE_DIAGNOSTIC,
            SettingsType.SETTINGS_ADMIN_UA_KEY,
            SettingsType.SETTINGS_ADMIN_UA_SECRET,
            SettingsType.SETTINGS_ADMIN_UA_GCM_ID,
            SettingsType.SETTINGS_ADMIN_UA_APID,
            SettingsType.SETTINGS_RICH_PUSH_INBOX,
            SettingsType.SETTINGS_ADMIN_NATIVE_PLAYER,
            SettingsType.SETTINGS_ADMIN_AD_PREVIEW_SCREENSHOTS,
            SettingsType.SETTINGS_ADMIN_AD_PREVIEW_PARAMETERS,
            SettingsType.SETTINGS_ADMIN_QA_PREVIEW,
            SettingsType.SETTINGS_ADMIN_CSS_DIAGNOSTICS,
            SettingsType.SETTINGS_ADMIN_CONFIG_ENDPOINT,
            SettingsType.SETTINGS_ADMIN_EVENT_LOGGER,
            SettingsType.SETTINGS_ADMIN_AD_SCREENSHOT,
            SettingsType.AUTO_PLAY_VIDEOS,
    })
    public @interface SettingsType {
        /** Unknown type */
        int UNKNOWN = 0;

        /** Font Size item */
        int SETTINGS_FONT_SIZE = 1;
        /** AccuWeather units item (celsius/ fahrenheit) */
        int SETTINGS_ACCUWEATHER_UNITS = 2;
        /** AccuWeather location item */
        int SETTINGS_ACCUWEATHER_LOCATION = 3;
        /** WSI units item (celsius/ fahrenheit) */
        int SETTINGS_WSI_WEATHER_UNITS = 4;
        /** WSI location item */
        int SETTINGS_WSI_WEATHER_LOCATION = 5;
        /** WDT units item (celsius/ fahrenheit) */
        int SETTINGS_WDT_WEATHER_UNITS = 6;
        /** WDT location item */
        int SETTINGS_WDT_WEATHER_LOCATION = 7;
        /** Edition item */
        int SETTINGS_APP_EDITION = 8;
        /** Recommend app item */
        int SETTINGS_APP_RECOMMEND = 9;
        /** Contact support item */
        int SETTINGS_APP_CONTACT = 10;
        /** About item */
        int SETTINGS_APP_ABOUT = 11;
        /** Privacy policy link */
        int SETTINGS_APP_PRIVACY_POLICY = 12;
        /** App Reset item */
        int SETTINGS_APP_RESET = 13;
        /** App Logout item */
        int SETTINGS_APP_LOGOUT = 14;
        /** Vibrate item */
        int SETTINGS_ALERTS_VIBRATE = 15;
        /** Sound item */
        int SETTINGS_ALERTS_SOUND = 16;
        /** Device type item */
        int SETTINGS_ADMIN_DEVICE_TYPE = 17;
        /** Device size item */
        int SETTINGS_ADMIN_DEVICE_SIZE = 18;
        /** Category layout item */
        int SETTINGS_ADMIN_CATEGORY_LAYOUT = 19;
        /** Ad location item */
        int SETTINGS_ADMIN_AD_LOCATION = 20;
        /** App ad feedback item */
        int SETTINGS_ADMIN_AD_FEEDBACK = 21;
        /** Current Ad UI item */
        int SETTINGS_ADMIN_AD_UI = 22;
        /** Sources for Ad UI item */
        int SETTINGS_ADMIN_AD_UIS = 23;
        /** Geofence diagnostic mode item */
        int SETTINGS_ADMIN_AD_GEOFENCE_DIAGNOSTIC = 24;
        /** Urban Airship key item */
        int SETTINGS_ADMIN_UA_KEY = 25;
        /** Urban Airship secret item */
        int SETTINGS_ADMIN_UA_SECRET = 26;
        /** GCM ID of the device for Urban Airship */
        int SETTINGS_ADMIN_UA_GCM_ID = 27;
        /** APID of the device for Urban Airship */
        int SETTINGS_ADMIN_UA_APID = 28;
        /** Rich Push Inbox to see all received push notifications */
        int SETTINGS_RICH_PUSH_INBOX = 29;
        /** Subscriptions item */
        int SETTINGS_APP_SUBSCRIPTIONS = 30;
        /** Native or custom player item */
        int SETTINGS_ADMIN_NATIVE_PLAYER = 31;
        /** Open Ad Preview screen shots item */
        int SETTINGS_ADMIN_AD_PREVIEW_SCREENSHOTS = 32;
        /** Open Ad Preview parameters item */
        int SETTINGS_ADMIN_AD_PREVIEW_PARAMETERS = 33;
        /** QA Preview item */
        int SETTINGS_ADMIN_QA_PREVIEW = 34;
        /** CSS Diagnostic activity item */
        int SETTINGS_ADMIN_CSS_DIAGNOSTICS = 35;
        /** Configuration Endpoint item */
        int SETTINGS_ADMIN_CONFIG_ENDPOINT = 36;
        /** EventLogger activity item */
        int SETTINGS_ADMIN_EVENT_LOGGER = 37;
        /** In-app ad screenshot settings item */
        int SETTINGS_ADMIN_AD_SCREENSHOT = 39;
        /** Auto play videos item */
        int AUTO_PLAY_VIDEOS = 38;
    }

    /**
     * Static method to create the correct intent.
     * @param context Activity context.
     * @return New intent for this activity.
     */
    public static Intent createIntent(Context context) {
        // Carries no extras; the screen reads everything it shows from singletons.
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        // The content view must be set before the findViewById calls below, which would otherwise
        // find nothing.
        setContentView(R.layout.settings_activity);

        VerveApplication application = VerveApplication.getInstance();
        eventLogger = application.getEventLogger();
        PushHandler pushHandler = application.getPushHandler();
        // The push settings handler is fetched only when a push handler exists; otherwise every
        // push row and push callback on this screen is skipped.
        pushSettingsHandler = pushHandler != null ? pushHandler.getSettingsHandler(): null;

        // The container where settings items are added
        settingsContainer = (LinearLayout) findViewById(R.id.settingsContainer);
        (((TextView) findViewById(R.id.text_title))).setText(R.string.settings);
        ((Button) findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Header styling and the flexible UI settings rules are applied once, to the root view, at
        // creation.
        SettingsViewBuilder.styleNavigationHeader(findViewById(R.id.rootView));
        application.getFlexibleUiHandler().applySettingsRules(findViewById(R.id.rootView));
        final Integer background = VerveApplication.getInstance().getFlexibleUiHandler().getSettingsBackground(getApplicationContext());
        // A null configured background counts as white, so only a configured dark colour makes
        // darkBackground true.
        darkBackground = VerveUtils.isColorDark(background == null? Color.WHITE: background);
    }

    @Override
    protected void onVResume(boolean isFromFullVideo) {
        super.onVResume(isFromFullVideo);

        // A new builder is made on each resume with the darkBackground value computed in
        // onVCreate.
        final SettingsViewBuilder builder = new SettingsViewBuilder(this, darkBackground);

        paused = false;

        final LayoutInflater layoutInflater = getLayoutInflater();
        // All rows are removed before being rebuilt, so no row is added twice. Each row shows the
        // values that are current when the screen returns from a dialog or another activity.
        settingsContainer.removeAllViews();

        if (pushSettingsHandler != null) {
            // The push handler is resumed before initPushViews adds its rows further down.
            pushSettingsHandler.onResume();
        }

        // Settings item with font size option is added into container
        View fontSizeItem = builder.createArrowItem(SettingsType.SETTINGS_FONT_SIZE, this);
        // onSettingsFontSizeSelected later finds this row with findViewWithTag(SETTINGS_FONT_SIZE)
        // and rewrites its right-hand text.
        setFontSizeRow(fontSizeItem);
        settingsContainer.addView(fontSizeItem);

        // Auto play videos item
        View autoPlayVideoItem = builder.createItemWithButton(R.string.settings_auto_play_videos, SettingsType.AUTO_PLAY_VIDEOS,
                this);
        ((TextView) autoPlayVideoItem.findViewById(R.id.textLeft)).setMaxLines(2);
        // The switch inside the row gets its labels and state here; onClick later passes the
        // clicked view back to setAutoPlayButton after a toggle.
        final View switchButton = autoPlayVideoItem.findViewById(R.id.buttonOnOff);
        setAutoPlayButton(switchButton);
        settingsContainer.addView(autoPlayVideoItem);

        //If there is any publisher specific settings add them now
        List<View> publisherSpecificSettings = VerveApplication.getInstance().getConfiguration().getPublisher().
                getPublisherSpecificSettings(this);

        // Publisher rows are added in the order given, after the auto-play row and before any
        // weather section.
        for(View view : publisherSpecificSettings) {
            settingsContainer.addView(view);
        }

        // There is a section for AccuWeather settings view if data is available
        if (VerveApplication.getInstance().getCAPI().getAccuWeatherBlock().isCached()) {
            // The header, units toggle and location row appear only while the AccuWeather block is
            // cached. The title comes from cached data, or else from the geocoding fallback.
            settingsContainer.addView(builder.createSectionItem(R.string.accu_weather));

            // Add an item weather units button
            View weatherUnitsItem = builder.createItemWithButton(R.string.settings_weather_units, SettingsType.SETTINGS_ACCUWEATHER_UNITS,
                    this);
            setWeatherUnitsButton(weatherUnitsItem.findViewById(R.id.buttonOnOff), SettingsType.SETTINGS_ACCUWEATHER_UNITS);
            settingsContainer.addView(weatherUnitsItem);

            // Add an item to set location for weather data
            accuWeatherLocationView = builder.createArrowItem(SettingsType.SETTINGS_ACCUWEATHER_LOCATION, this);
            setWeatherLocationTitle(accuWeatherLocationView, SettingsType.SETTINGS_ACCUWEATHER_LOCATION);
            settingsContainer.addView(accuWeatherLocationView);
        }

        // There is a section for WSI settings view if data is available
        if (VerveApplication.getInstance().getCAPI().getWsiForecastBlock().isCached() || VerveApplication.getInstance().getCAPI().getWsiRadarBlock().isCached()) {
            // This section appears if either the forecast block or the radar block is cached, but
            // its location row also needs the forecast block.
            settingsContainer.addView(builder.createSectionItem(R.string.wsi_weather));

            // Add an item weather units button
            View wsiUnitsItem = builder.createItemWithButton(R.string.settings_weather_units, SettingsType.SETTINGS_WSI_WEATHER_UNITS,
                    this);
            setWeatherUnitsButton(wsiUnitsItem.findViewById(R.id.buttonOnOff), SettingsType.SETTINGS_WSI_WEATHER_UNITS);
            settingsContainer.addView(wsiUnitsItem);

            if (VerveApplication.getInstance().getCAPI().getWsiForecastBlock().isCached()) {
                // Add an item to set location for weather data
                wsiLocationView = builder.createArrowItem(SettingsType.SETTINGS_WSI_WEATHER_LOCATION, this);
                settingsContainer.addView(wsiLocationView);
            }
        }

        // WDT rows need both a cached forecast block and a non-empty WDT endpoint.
        if(VerveApplication.getInstance().getCAPI().getWDTForecastBlock().isCached() && !TextUtils.isEmpty(VerveUtils.getWDTEndpoint(this))){
            settingsContainer.addView(builder.createSectionItem(R.string.wdt_weather));

            //Add an item for weather units
            View wdtUnitsItem = builder.createItemWithButton(R.string.settings_weather_units, SettingsType.SETTINGS_WDT_WEATHER_UNITS,this);
            setWeatherUnitsButton(wdtUnitsItem.findViewById(R.id.buttonOnOff), SettingsType.SETTINGS_WDT_WEATHER_UNITS);
            settingsContainer.addView(wdtUnitsItem);

            if(VerveApplication.getInstance().getCAPI().getWDTForecastBlock().isCached()) {
                // Add an item to set location for weather data
                View wdtLocationItem = builder.createArrowItem(SettingsType.SETTINGS_WDT_WEATHER_LOCATION, this);
                setWeatherLocationTitle(wdtLocationItem, SettingsType.SETTINGS_WDT_WEATHER_LOCATION);
                settingsContainer.addView(wdtLocationItem);
            }
        }

        // Add push notification views
        if (pushSettingsHandler != null) {
            // The push handler adds its own rows to the container at this point, after the weather
            // sections and before the subscriptions section.
            pushSettingsHandler.initPushViews(this, settingsContainer);
        }

        // A new paywall handler is created on each resume. The subscriptions section appears only
        // when that handler allows logout, and the handler is initialised only in that case.
        if (PaywallUtils.isPaywallConfigured()) {
            PaywallHandler paywallHandler = PaywallUtils.createPaywallHandler();
            if (paywallHandler.isLogoutEnabled()) {
                paywallHandler.init(this);
                settingsContainer.addView(builder.createSectionItem(R.string.paywall_subscriptions));
                // Inflated with a null parent, so the container supplies the layout params when
                // the row is added.
                final View paywallLogoutItem = layoutInflater.inflate(R.layout.settings_item_disableable, null);
                // This tag routes clicks on the row to the SETTINGS_APP_SUBSCRIPTIONS branch of
                // onClick.
                paywallLogoutItem.setTag(SettingsType.SETTINGS_APP_SUBSCRIPTIONS);
                final String userId = paywallHandler.getUserId();
                // A null or empty user id means the user is not logged in. The row then shows the
                // not-logged-in text, gets no click listener, and its disable overlay stays
                // visible and consumes touches.
                final boolean isLoggedIn = !TextUtils.isEmpty(userId);
                ((TextView) paywallLogoutItem.findViewById(R.id.textLeft)).setText(!isLoggedIn ? getString(R.string.paywall_not_logged_in)
                        : userId);
                paywallLogoutItem.setOnClickListener(isLoggedIn ? this : null);
                handleViewEnable(paywallLogoutItem.findViewById(R.id.disableView), isLoggedIn);

                // add PW logout
                settingsContainer.addView(paywallLogoutItem);
            }
        }

        // Add application section
        settingsContainer.addView(builder.createSectionItem(R.string.app_name));

        View editionItem = builder.createArrowItemFromResource(R.string.edition,
                SettingsType.SETTINGS_APP_EDITION, this);
        setEditionRow(editionItem);
        settingsContainer.addView(editionItem);

        View recommendItem = builder.createArrowItemFromResource(R.string.recommend,
                SettingsType.SETTINGS_APP_RECOMMEND, this);
        settingsContainer.addView(recommendItem);

        View contactItem = builder.createArrowItemFromResource(R.string.contact_support,
                SettingsType.SETTINGS_APP_CONTACT, this);
        settingsContainer.addView(contactItem);

        View aboutItem = builder.createArrowItemFromResource(R.string.about,
                SettingsType.SETTINGS_APP_ABOUT, this);
        settingsContainer.addView(aboutItem);

        boolean privacyPolicyIsSet = false;
        // Legal links come from the app config in their configured order; a privacy policy entry
        // is guaranteed below.
        legalLinks = loadLegalLinks();

        String privacyPolicyUrl = "http://privacy.example/privacy.html";
        // A non-empty privacy_url user preference replaces the built-in default URL.
        String privacyUrl = VerveApplication.getInstance().getCAPI().getUserPreferences().getValue(
                "privacy_url", "");
        if (!TextUtils.isEmpty(privacyUrl)) {
            privacyPolicyUrl = privacyUrl;
        }

        // Only a title exactly equal to "Privacy Policy" counts. The comparison is case-sensitive
        // and uses the literal, not the privacy_policy string resource.
        for (String title: legalLinks.keySet()) {
            if ("Privacy Policy".equals(title)) {
                privacyPolicyIsSet = true;
                break;
            }
        }
        // When there is no such title, a new map is built with the privacy policy entry first, so
        // it becomes the top legal row, followed by the configured links in order. If a configured
        // title equals the privacy_policy resource text, putAll replaces its URL and the entry
        // stays first.
        if (!privacyPolicyIsSet) {
            // place in top
            LinkedHashMap<String, String> replaceMap = new LinkedHashMap<String, String>();
            replaceMap.put(getString(R.string.privacy_policy), privacyPolicyUrl);
            replaceMap.putAll(legalLinks);
            legalLinks = replaceMap;
        }

        // One row is added per title, and every row carries the SETTINGS_APP_PRIVACY_POLICY tag.
        // onClick tells them apart by the row's text, so the titles serve as the lookup keys into
        // legalLinks.
        for (String title: legalLinks.keySet()) {
            View privacyPolicyItem = builder.createArrowItem(
                    SettingsType.SETTINGS_APP_PRIVACY_POLICY, this);
            ((TextView) privacyPolicyItem.findViewById(R.id.textLeft)).setText(title);
            settingsContainer.addView(privacyPolicyItem);
        }

        VervePaywallLoginHandler pwManager = new VervePaywallLoginHandler();
        // The logout row appears only when the content paywall is "verve" and a user is logged in;
        // onClick hides the row after it is used.
        if (VerveUtils.getContentPaywall().equals("verve") && pwManager.isUserLoggedIn()) {
            settingsContainer.addView(builder.createArrowItemFromResource(R.string.logout,
                    SettingsType.SETTINGS_APP_LOGOUT, this));
        }
        // The reset row is always present, whatever the paywall and admin state.
        settingsContainer.addView(builder.createArrowItemFromResource(R.string.reset,
                SettingsType.SETTINGS_APP_RESET, this));

        // If Ad Preview is activated, add items for Ad Preview screenshots and parameters
        SettingsManager settingsManager = SettingsManager.getInstance();
        // Ad Preview rows depend only on Ad Preview being activated, so they can appear without
        // the admin section.
        if (settingsManager.isAdPreviewActivated()) {
            settingsContainer.addView(builder.createArrowItemFromResource(R.string.ad_preview_screenshots,
                    SettingsType.SETTINGS_ADMIN_AD_PREVIEW_SCREENSHOTS, this));
            settingsContainer.addView(builder.createArrowItemFromResource(R.string.ad_preview_parameters,
                    SettingsType.SETTINGS_ADMIN_AD_PREVIEW_PARAMETERS, this));
        }

        // If admin mode, then add Admin section
        if (settingsManager.isAdmin()) {
            // Everything from here to the end of this block is built only when SettingsManager
            // reports admin mode.
            settingsContainer.addView(builder.createSectionItem(R.string.admin));

            // Add device type item
            View sizeTypeItem = builder.createEmptyItem();
            // The device type and device size rows are information only and get their text once
            // per resume.
            setDeviceTypeRow(sizeTypeItem);
            settingsContainer.addView(sizeTypeItem);

            // Add device size item
            View sizeItem = builder.createEmptyItem();
            setDeviceSizeRow(sizeItem);
            settingsContainer.addView(sizeItem);

            // Category layout item
            View layoutItem = builder.createArrowItem(
                    SettingsType.SETTINGS_ADMIN_CATEGORY_LAYOUT, this);
            setCategoryLayoutRow(layoutItem);
            settingsContainer.addView(layoutItem);

            // Ad location item
            View adLocationItem = builder.createArrowItem(
                    SettingsType.SETTINGS_ADMIN_AD_LOCATION, this);
            // refreshAdLocationRow later finds this row by its SETTINGS_ADMIN_AD_LOCATION tag
            // after the location dialog changes the value.
            setAdLocationRow(adLocationItem);
            settingsContainer.addView(adLocationItem);

            // Ad feedback item
            View adFeedbackItem = builder.createItemWithButton(R.string.ad_feedback,
                    SettingsType.SETTINGS_ADMIN_AD_FEEDBACK, this);
            // The switch starts in the stored admin ad feedback state; onClick flips the value and
            // redraws the switch from a fresh read.
            SettingsViewBuilder.setOnOffButton(adFeedbackItem.findViewById(R.id.buttonOnOff),
                    settingsManager.getAdminAdFeedback());
            settingsContainer.addView(adFeedbackItem);

            // Ad UI items
            View adUiItem = builder.createEmptyVerticalItem();
            settingsContainer.addView(adUiItem);
            View adUisItem = builder.createEmptyItem();
            settingsContainer.addView(adUisItem);
            // Both Ad UI rows are filled after being added, from one read of the stored AdUI.
            setAdUiRow(adUiItem, adUisItem);

            // Ad geofence diagnostic
            View adGdmItem = builder.createItemWithButton(R.string.ad_geofence_diagnostic,
                    SettingsType.SETTINGS_ADMIN_AD_GEOFENCE_DIAGNOSTIC, this);
            // The switch shows the diagnostic mode reported by AdvAttributionSettings, while
            // onClick changes that mode through InvokeHelper.setDiagnosticMode.
            SettingsViewBuilder.setOnOffButton(adGdmItem.findViewById(R.id.buttonOnOff),
                    AdvAttributionSettings.isDiagnosticModeEnabled(this));
            settingsContainer.addView(adGdmItem);

            // In-app ad screenshot item
            if (VerveUtils.isInternalAdLogging(this)) {
                // This row appears only while internal ad logging is on, and its switch shows
                // isInvokeHelperEnabled.
                View adScreenshotItem = builder.createItemWithButton(R.string.ad_screenshot_enabled,
                        SettingsType.SETTINGS_ADMIN_AD_SCREENSHOT, this);
                SettingsViewBuilder.setOnOffButton(adScreenshotItem.findViewById(R.id.buttonOnOff),
                        VerveUtils.isInvokeHelperEnabled(this));
                settingsContainer.addView(adScreenshotItem);
            }

            // Add admin push notifcations views
            if (pushSettingsHandler != null) {
                // Admin push rows are added after the ad rows and before the native player row.
                pushSettingsHandler.initAdminSettings(this, settingsContainer);
            }

            // Native player View
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The native player option appears only on JELLY_BEAN (API 16) and later.
                final View nativePlayerItem = builder.createItemWithButton(R.string.use_native_player,
                        SettingsType.SETTINGS_ADMIN_NATIVE_PLAYER, this);
                SettingsViewBuilder.setOnOffButton(nativePlayerItem.findViewById(R.id.buttonOnOff),
                        SettingsManager.getInstance().getUseNativePlayer());
                settingsContainer.addView(nativePlayerItem);
            }

            if (settingsManager.isQAPreviewActivated()) {
                settingsContainer.addView(builder.createArrowItemFromResource(R.string.qa_preview_settings,
                        SettingsType.SETTINGS_ADMIN_QA_PREVIEW, this));
            }

            //Show CSS diagnostics link if it is configured
            if (settingsManager.isRemoteCssActivated()) {
                settingsContainer.addView(builder.createArrowItemFromResource(R.string.css_diagnostics,
                        SettingsType.SETTINGS_ADMIN_CSS_DIAGNOSTICS, this));
            }

            // The endpoint row appears only when a diagnostics endpoint is stored. Its click
            // listener is set after the row is added, and a click asks VerveSupportService for the
            // configuration.
            String configEndPoint = SettingsManager.getInstance().getDiagnosticsConfigEndpoint();
            if (!TextUtils.isEmpty(configEndPoint)) {
                View configEndPointItem = builder.createSettingsInfoItemVertical(R.string.diagnostics_configuration_endpoint,
                        configEndPoint, SettingsType.SETTINGS_ADMIN_CONFIG_ENDPOINT);
                settingsContainer.addView(configEndPointItem);
                configEndPointItem.setOnClickListener(this);
            }

            if (SettingsManager.getInstance().isDiagnosticsEventLoggerEnabled()) {
                settingsContainer.addView(builder.createArrowItemFromResource(R.string.diagnostics_event_logs,
                        SettingsType.SETTINGS_ADMIN_EVENT_LOGGER, this));
            }
        }

        // The settings page view is reported on every resume, including each return from a child
        // activity or dialog.
        VerveApplication.getInstance().getCAPI().reportCustomPageview(null, null, PartnerModules.SETTINGS);
    }


    @Override
    protected void onVPause() {
        super.onVPause();
        // From here until the next onVResume, dialogs guarded by paused are not shown and weather
        // titles are not rewritten.
        paused = true;

        if (pushSettingsHandler != null) {
            // The push handler receives the activity on pause, mirroring the onResume call made in
            // onVResume.
            pushSettingsHandler.onPause(this);
        }
    }

    /**
     * Set the font size name stored in preferences in a settings item
     * with font size option.
     *
     * @param view
     *            The a settings item
     */
    private void setFontSizeRow(View view) {
        ((TextView) view.findViewById(R.id.textLeft)).setText(R.string.text_size);
        ((TextView) view.findViewById(R.id.textRight)).setText(
                SettingsManager.getInstance().getFontSize().getName());
    }
    /**
     * Set the weather units in a settings item with OnOff button (celsius or fahrenheit).
     *
     * @param button
     *            The OnOffButton with weather units
     * @param unitsMode
     *            Int represents units type
     */

    @SuppressLint("SwitchIntDef")
    private void setWeatherUnitsButton(View button, @SettingsType int unitsMode) {
        // celsius - on, fahrenheit - off
        int weatherUnitsMode;
        // The stored units mode is an int: 0 means fahrenheit and any other value celsius. For
        // example, mode 1 shows the switch on under the celsius label. An unknown type returns
        // before any label is set.
        switch (unitsMode) {
            case SettingsType.SETTINGS_ACCUWEATHER_UNITS:
                weatherUnitsMode = SettingsManager.getInstance().getAccuWeatherUnitsMode();
                break;
            case SettingsType.SETTINGS_WSI_WEATHER_UNITS:
                weatherUnitsMode = SettingsManager.getInstance().getWsiWeatherUnitsMode();
                break;
            case SettingsType.SETTINGS_WDT_WEATHER_UNITS:
                weatherUnitsMode = SettingsManager.getInstance().getWDTWeatherUnitsMode();
                break;
            default:
                return;
        }

        ((TextView) button.findViewById(R.id.textOff)).setText(R.string.weather_unit_fahrenheit);
        ((TextView) button.findViewById(R.id.textOn)).setText(R.string.weather_unit_celsius);
        // The on side of the switch is labelled celsius, so a non-zero mode turns it on.
        SettingsViewBuilder.setOnOffButton(button, weatherUnitsMode != 0);
    }

    /** Set AutoPlay video button.
     * @param view the switch button
     */
    private void setAutoPlayButton(View view){
        ((TextView) view.findViewById(R.id.textOff)).setText(R.string.settings_off);
        ((TextView) view.findViewById(R.id.textOn)).setText(R.string.settings_on);

        //Handle UI state
        AutoPlayVideoHandler.handleSettingsView();

        // handleSettingsView runs before the state is drawn; the switch then shows the stored
        // auto-play value.
        SettingsViewBuilder.setOnOffButton(view, SettingsManager.getInstance().isAutoPlayVideos());
    }

    /**
     * Set the location title in a settings item with location selected for a weather data.
     * The name is taken from the cached weather data or the selected location; if there is none,
     * it is resolved from the last known location or the coordinates of the weather block.
     *
     * @param view
     *            The weather setting item
     * @param locationType
     *            Int represent weather type to get a correct info about location
     */
    public void setWeatherLocationTitle(final View view, @SettingsType int locationType) {
        // A null row is logged and ignored. This can occur with a location row that onVResume did
        // not build.
        if (view == null) {
            Logger.logDebug("Settings Activity - Cannot set Location title: passed view is null");
            return;
        }

        final StringBuilder locationName = new StringBuilder();
        // The callback writes into the same right-hand text view when geocoding delivers a name,
        // replacing the placeholder this method writes at its end.
        final GeocodingHelper.LocationNameReceivedCallback callback = new GeocodingHelper.LocationNameReceivedCallback() {
            @Override
            public void onLocationNameReceived(String locationNameStr) {
                ((TextView) view.findViewById(R.id.textRight)).setText(locationNameStr);
            }
        };

        switch (locationType) {
            case SettingsType.SETTINGS_ACCUWEATHER_LOCATION:
                // If weather task returns a valid data, then get user selected city
                AccuWeatherData accuWeatherData = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData();
                if (accuWeatherData != null) {
                    // get city
                    String city = accuWeatherData.getLocalCity();
                    // get country
                    String countryCode = accuWeatherData.getLocalCountryCode();
                    // get admin area (state)
                    String adminArea = accuWeatherData.getLocalAdminArea();

                    // The city comes first, then the country code, except for US data with an
                    // admin area, where the area replaces the code. For example, city Springfield,
                    // code US and area IL give "Springfield, IL", while code FR gives
                    // "Springfield, FR".
                    locationName.append(city);
                    if (!TextUtils.isEmpty(countryCode)) {
                        locationName.append(", ");
                        if (countryCode.equals("US") && !TextUtils.isEmpty(adminArea)) {
                            locationName.append(adminArea);
                        } else {
                            locationName.append(countryCode);
                        }
                    }
                }
                // With no cached data, or a city that leaves the text empty, the geocoding
                // fallback runs, and its placeholder shows until the callback answers.
                if (locationName.toString().isEmpty()) {
                    locationName.append(getWeatherLocationName(locationType, callback));
                }
                break;
            case SettingsType.SETTINGS_WSI_WEATHER_LOCATION:
                // If weather task returns a valid data, then get user selected city
                WsiForecastCity fromTask = SettingsManager.getInstance().getWsiWeatherLastCity();
                // The last selected WSI city is used, with the state appended when present; for
                // example, city Austin and state TX give "Austin, TX".
                if (fromTask != null) {
                    String city = fromTask.getCityName();
                    String state = fromTask.getStateName();

                    locationName.append(city);
                    if (!TextUtils.isEmpty(state)) {
                        locationName.append(", ").append(state);
                    }
                }
                if (locationName.toString().isEmpty()) {
                    locationName.append(getWeatherLocationName(locationType, callback));
                }
                break;
            case SettingsType.SETTINGS_WDT_WEATHER_LOCATION:
                // A block whose location type is "lock" always shows the locked text, and the
                // geocoding fallback is not reached unless that text is empty.
                if(VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getLocationType().equals("lock")){
                    locationName.append(getResources().getString(R.string.wdt_location_locked));
                }else{
                    final WDTLocation wdtLocation = SettingsManager.getInstance().getWDTSelectedLocation();
                    // A selected WDT location counts only when its name is non-empty; its country
                    // is appended when present.
                    if (wdtLocation != null && !TextUtils.isEmpty(wdtLocation.getLocationName())) {
                        locationName.append(wdtLocation.getLocationName());
                        if (!TextUtils.isEmpty(wdtLocation.getLocationCountry())) {
                            locationName.append(", ").append(wdtLocation.getLocationCountry());
                        }
                    }
                }
                if (locationName.toString().isEmpty()) {
                    locationName.append(getWeatherLocationName(locationType, callback));
                }
                break;
            // For any other type the builder stays empty, so the right-hand text is cleared.
            default:
                break;
        }

        ((TextView) view.findViewById(R.id.textLeft)).setText(R.string.settings_weather_location);
        ((TextView) view.findViewById(R.id.textRight)).setText(locationName.toString());
    }

    /**
     * Set the current edition name in a settings item with an edition option.
     */
    private void setEditionRow(View view) {
        ((TextView) view.findViewById(R.id.textLeft)).setText(R.string.edition);
        ((TextView) view.findViewById(R.id.textRight))
                .setText(VerveApplication.getInstance().getCAPI().getLocale().getName());
    }

    /**
     * Assumes the admin ad location row exists, which holds only when onVResume built the admin
     * section.
     */
    private void refreshAdLocationRow() {
        setAdLocationRow(settingsContainer.findViewWithTag(SettingsType.SETTINGS_ADMIN_AD_LOCATION));
    }

    private void setAdLocationRow(View item) {
        ((TextView) item.findViewById(R.id.textLeft)).setText(R.string.ad_location);
        // Coordinates are shown with one to three decimals. For example, 37.12345 becomes
        // "37.123", 10 becomes "10.0" and -122.5 becomes "-122.5", inserted into the lat_long_
        // resource format. With no stored location the right-hand text is cleared.
        Location location = SettingsManager.getInstance().getAdminAdLocation();
        if (location != null) {
            String r = String.format(getResources().getString(R.string.lat_long_),
                    new DecimalFormat("0.0##").format(location.getLatitude()),
                    new DecimalFormat("0.0##").format(location.getLongitude()));
            ((TextView) item.findViewById(R.id.textRight)).setText(r);
        } else {
            ((TextView) item.findViewById(R.id.textRight)).setText("");
        }
    }

    /**
     * Set the device type (tablet or phone) in a settings item with
     * an empty option.
     */
    private void setDeviceTypeRow(View view) {
        ((TextView) view.findViewById(R.id.textLeft)).setText(R.string.device_type);
        ((TextView) view.findViewById(R.id.textRight))
                .setText(VerveUtils.isTablet() ? R.string.device_type_tablet : R.string.device_type_phone);
    }

    /**
     * Set the device size (and density) in a settings item
     * with an empty option.
     */
    private void setDeviceSizeRow(View view) {
        String deviceDensityName;
        // Maps the screen's densityDpi to the usual bucket names, or to an explicit dpi label for
        // the in-between densities.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW: deviceDensityName = "ldpi"; break;
            case DisplayMetrics.DENSITY_MEDIUM: deviceDensityName = "mdpi"; break;
            case DisplayMetrics.DENSITY_TV: deviceDensityName = "tvdpi"; break;
            case DisplayMetrics.DENSITY_HIGH: deviceDensityName = "hdpi"; break;
            // 260 dpi is reported under the same "280dpi" label as 280.
            case DisplayMetrics.DENSITY_260: deviceDensityName = "280dpi"; break; // merge with 280
            case 280: deviceDensityName = "280dpi"; break;
            case 300: deviceDensityName = "300dpi"; break;
            case DisplayMetrics.DENSITY_XHIGH: deviceDensityName = "xhdpi"; break;
            case DisplayMetrics.DENSITY_340: deviceDensityName = "340dpi"; break;
            case DisplayMetrics.DENSITY_360: deviceDensityName = "360dpi"; break;
            case DisplayMetrics.DENSITY_400: deviceDensityName = "400dpi"; break;
            case DisplayMetrics.DENSITY_420: deviceDensityName = "420dpi"; break;
            case DisplayMetrics.DENSITY_XXHIGH: deviceDensityName = "xxhdpi"; break;
            case DisplayMetrics.DENSITY_560: deviceDensityName = "560dpi"; break;
            case DisplayMetrics.DENSITY_XXXHIGH: deviceDensityName = "xxxhdpi"; break;

            default:
                // An unlisted density keeps its number; for example, 600 gives "unknown density
                // [600 dpi]".
                deviceDensityName = String.format("unknown density [%s dpi]", getResources().getDisplayMetrics().densityDpi);
                break;
        }
        ((TextView) view.findViewById(R.id.textLeft)).setText(R.string.device_size);
        ((TextView) view.findViewById(R.id.textRight)).setText(String.format("%s & %s", VerveUtils.getScreenSize(this).getName(), deviceDensityName));
    }

    /**
     * Set the admin category layout mode in a settings item
     * with an category layout option.
     */
    private void setCategoryLayoutRow(View view) {
        ((TextView) view.findViewById(R.id.textLeft)).setText(R.string.category_layout);
        ((TextView) view.findViewById(R.id.textRight)).setText(SettingsManager.getInstance()
                .getAdminCategoryLayoutMode().getName());
    }

    /**
     * Set the application Ad UI and its Sources in an item
     * that show the current meta data of this two values.
     */
    private void setAdUiRow(View ui, View uis) {
        String uiMode;
        String uisMode;
        // With no stored AdUI both rows show the literal text "null"; a stored AdUI whose values
        // are null shows the same.
        SettingsManager.AdUI adui = SettingsManager.getInstance().getAdUI();

        if (adui != null) {
            uiMode = adui.getUi();
            uisMode = adui.getSource();
        } else {
            uiMode = null;
            uisMode = null;
        }

        ((TextView) ui.findViewById(R.id.textLeft)).setText(R.string.ad_ui);
        ((TextView) ui.findViewById(R.id.textRight)).setText(uiMode == null? "null": uiMode);

        ((TextView) uis.findViewById(R.id.textLeft)).setText(R.string.ad_uis);
        ((TextView) uis.findViewById(R.id.textRight)).setText(uisMode == null? "null": uisMode);
    }

    /**
     * Handles visibility of the disable view. If isEnabled is true, the disable view is hidden,
     * else it is visible and consumes touches.
     * @param disableView disable view to be set
     * @param isEnabled indicates item from settings can be selected
     */
    public void handleViewEnable(View disableView, final boolean isEnabled) {
        // A null overlay is ignored, so rows without a disableView keep working.
        if (disableView != null) {
            disableView.setVisibility(isEnabled? View.GONE: View.VISIBLE);
            // The listener returns true while the row is disabled, so the visible overlay consumes
            // every touch and the row underneath cannot be pressed. While enabled, the overlay is
            // GONE and the listener never runs.
            disableView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // disables touching the parent view
                    return !isEnabled;
                }
            });
        }
    }

    @Override
    public void onClick(final View v) {
        // Ignore double clicks.
        long currentTimestamp = new Date().getTime();
        // Clicks within 600 ms of the last accepted click are dropped, and dropped clicks do not
        // move lastClickTime. For example, clicks at 1000, 1500 and 1700 ms: 1500 is dropped (500
        // ms) and 1700 is accepted (700 ms after 1000).
        if (currentTimestamp - lastClickTime <= 600) {
            Logger.logDebug("Ignored double click");
            return;
        }
        lastClickTime = currentTimestamp;

        // A tag that is not an Integer leaves UNKNOWN, which reaches the default branch and is
        // logged as an error.
        int settingsType = SettingsType.UNKNOWN;
        try {
            settingsType = (Integer) v.getTag();
        } catch (ClassCastException e) {
            // Nothing to do. Settings view does not have a tag
        }

        switch (settingsType) {
            case SettingsType.SETTINGS_FONT_SIZE:
                // The font size dialog is shown only in the foreground, since a fragment
                // transaction after the activity is paused can fail.
                if (!paused) {
                    SettingsFontSizeDialogFragment fontsDialog = SettingsFontSizeDialogFragment
                            .newInstance();
                    fontsDialog.show(getSupportFragmentManager(), "font_size_dialog");
                }
                break;

            // The stored mode is flipped between 0 and 1, and setWeatherUnitsButton then redraws
            // the clicked switch from the new stored value. For example, 0 (fahrenheit) becomes 1
            // (celsius).
            case SettingsType.SETTINGS_ACCUWEATHER_UNITS: {
                // Get weather units mode from settings preferences
                int unitsMode = SettingsManager.getInstance().getAccuWeatherUnitsMode();
                // Set settings preferences using opposite mode
                SettingsManager.getInstance().setAccuWeatherUnitsMode(unitsMode == 0 ? 1 : 0);
                //New unit settings require update weather data
                setWeatherUnitsButton(v, SettingsType.SETTINGS_ACCUWEATHER_UNITS);
                break;
            }

            case SettingsType.SETTINGS_ACCUWEATHER_LOCATION:
                // The result of this request comes back through onVActivityResult, which may start
                // a reload.
                startActivityForResult(AccuWeatherLocationActivity.createIntent(this), CODE_CHANGE_ACCUWEATHER_LOCATION);
                break;

            case SettingsType.SETTINGS_WSI_WEATHER_UNITS: {
                // Get weather units mode from settings preferences
                int unitsMode = SettingsManager.getInstance().getWsiWeatherUnitsMode();
                // Set settings preferences using opposite mode
                SettingsManager.getInstance().setWsiWeatherUnitsMode(unitsMode != 0  ? 0 : 1);
                //New unit settings require update weather data
                setWeatherUnitsButton(v, SettingsType.SETTINGS_WSI_WEATHER_UNITS);
                break;
            }

            case SettingsType.SETTINGS_WSI_WEATHER_LOCATION:
                startActivityForResult(WsiForecastLocationActivity.createIntent(this), CODE_CHANGE_WSI_WEATHER_LOCATION);
                break;

            case SettingsType.SETTINGS_WDT_WEATHER_UNITS: {
                int unitsMode = SettingsManager.getInstance().getWDTWeatherUnitsMode();
                // Set settings preferences using opposite mode
                SettingsManager.getInstance().setWDTWeatherUnitsMode(unitsMode != 0 ? 0 : 1);
                //New unit settings require update weather data
                setWeatherUnitsButton(v, SettingsType.SETTINGS_WDT_WEATHER_UNITS);
                break;
            }

            case SettingsType.SETTINGS_WDT_WEATHER_LOCATION:
                // A locked WDT location cannot be changed; a toast explains this and no activity
                // is started.
                if(VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getLocationType().equals("lock")){
                    Toast.makeText(this, getString(R.string.wdt_toast_location_locked), Toast.LENGTH_LONG).show();
                } else {
                    //Open WDT Location Activity as animated dialog with setting as parent
                    final Intent intent = WDTForecastLocationActivity.createIntent(this, WDTForecastLocationActivity.StartType.FROM_SETTINGS,
                            null);
                    // The extra carries the name of the slide-left transition state for the
                    // started activity to read.
                    intent.putExtra("FragmentActivity.ApplayTransitionAnimation", TransitionAnimationStates.ANIMATION_SLIDE_LEFT.name());
                    startActivityForResult(intent, CODE_CHANGE_WDT_WEATHER_LOCATION);
                }
                break;

            case SettingsType.SETTINGS_APP_EDITION:
                // The edition dialog is shown only after the locale list has loaded, inside the
                // listener set up by loadLocales.
                loadLocales();
                break;

            case SettingsType.SETTINGS_APP_RECOMMEND:
                // The message body is built from the app name resource and the store URL for this
                // package.
                String storeUrl = VerveUtils.getStoreUrl(this);
                String body = getString(R.string.recommend_body, getString(R.string.app_name),
                        storeUrl);
                // Edge-case: one short app name is replaced with its full name
                String appName = getString(R.string.app_name);
                // Only the subject uses the replaced name; the body keeps the app name resource as
                // built above.
                if ("Sample News".equals(appName)) {
                    appName = "Sample News of the Region";
                }
                // Open message where you can choose an app to send recommendation.
                ShareManager.getInstance().sendEmail(getSupportFragmentManager(), "",
                        getString(R.string.recommend_subject, appName), body,
                        null, getString(R.string.recommend));
                break;
            case SettingsType.SETTINGS_APP_CONTACT:
                VerveUtils.supportEmailIntent(this);
                break;

            case SettingsType.SETTINGS_APP_ABOUT:
                startActivity(SettingsAboutActivity.createIntent(this));
                break;

            // The clicked row's text is the key into legalLinks. A missing key or an invalid URL
            // is only logged, and no browser is opened.
            case SettingsType.SETTINGS_APP_PRIVACY_POLICY:
                TextView textLeft = (TextView) v.findViewById(R.id.textLeft);
                String linkUrl = legalLinks.get(textLeft.getText());
                if (URLUtil.isValidUrl(linkUrl)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                    startActivity(browserIntent);
                } else {
                    Logger.logDebug("SettingsActivity: privacy policy url not valid");
                }
                break;

            case SettingsType.SETTINGS_APP_RESET:
                if (!paused) {
                    SettingsAppResetDialogFragment resetDialog = SettingsAppResetDialogFragment
                            .newInstance();
                    resetDialog.show(getSupportFragmentManager(), "app_reset_dialog");
                }

                break;

            // A logout that happens sets a result code for the caller and shows a confirmation;
            // otherwise only an already-logged-out message is shown.
            case SettingsType.SETTINGS_APP_LOGOUT:
                VervePaywallLoginHandler pwHandler = new VervePaywallLoginHandler();
                if (pwHandler.isUserLoggedIn()) {
                    pwHandler.userLogout();
                    VerveUtils.showDialogOK(getString(R.string.paywall_content_dialog_logged_out_title),
                            getString(R.string.paywall_content_dialog_logged_out),
                            this);
                    setResult(9090);
                } else {
                    VerveUtils.showDialogOK(getString(R.string.paywall_content_dialog_logged_out_title),
                            getString(R.string.paywall_content_dialog_logged_out_already),
                            this);
                }

                // hide the row
                v.setVisibility(View.GONE);
                // Either way the row was hidden just before this point, and it returns only when
                // onVResume rebuilds the list.
                break;
            case SettingsType.SETTINGS_ALERTS_VIBRATE:
                if (pushSettingsHandler != null) {
                    pushSettingsHandler.toggleVibration(v);
                }
                break;
            case SettingsType.SETTINGS_APP_SUBSCRIPTIONS:
                // A confirmation still open is dismissed first, so at most one is held in
                // settingsDialog.
                if (settingsDialog != null) {
                    settingsDialog.dismiss();
                }
                settingsDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.paywall_logout)
                        .setMessage(R.string.paywall_logout_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A new paywall handler is created and initialised when the user
                                // confirms, separate from the one built in onVResume.
                                PaywallHandler paywallHandler = PaywallUtils.createPaywallHandler();
                                paywallHandler.init(SettingsActivity.this);
                                paywallHandler.logout(new PaywallLogoutListener() {
                                    @Override
                                    public void onLogoutSuccess() {
                                        // Log out is ok.
                                        ((TextView) v.findViewById(R.id.textLeft)).setText(R.string.paywall_not_logged_in);
                                        // On success the row takes the same state onVResume gives
                                        // a logged-out user: not-logged-in text, no click
                                        // listener, and a visible overlay that consumes touches.
                                        v.findViewById(R.id.disableView).setVisibility(View.VISIBLE);
                                        v.setOnClickListener(null);
                                        handleViewEnable(v.findViewById(R.id.disableView), false);
                                    }

                                    @Override
                                    public void onLogoutFailed() {
                                        // Show error.
                                        VerveUtils.showDialogOK(getString(R.string.paywall_logout),
                                                getString(R.string.dispatch_pw_logout_error),
                                                SettingsActivity.this);
                                    }
                                });

                                // The dialog is dismissed right after logout starts; the outcome
                                // arrives later through the listener, with failure shown in an OK
                                // dialog.
                                settingsDialog.dismiss();
                                settingsDialog = null;
                            }
                        })
                        .setNegativeButton(R.string.paywall_logout_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                settingsDialog.dismiss();
                                settingsDialog = null;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // A back press or outside tap cancels the dialog, and the field is
                                // cleared the same way as for the buttons.
                                settingsDialog.dismiss();
                                settingsDialog = null;
                            }
                        })
                        .create();
                settingsDialog.show();
                break;
            case SettingsType.SETTINGS_ALERTS_SOUND:
                if (pushSettingsHandler != null) {
                    pushSettingsHandler.toggleSound(v);
                }
                break;

            case SettingsType.SETTINGS_ADMIN_CATEGORY_LAYOUT:
                if (!paused) {
                    SettingsCategoryLayoutDialogFragment layoutDialog = SettingsCategoryLayoutDialogFragment
                            .newInstance();
                    layoutDialog.show(getSupportFragmentManager(), "admin_category_layout_dialog");
                }
                break;

            case SettingsType.SETTINGS_ADMIN_AD_LOCATION:
                if (!paused) {
                    SettingsAdminAdLocationDialogFragment adLocationDialog = SettingsAdminAdLocationDialogFragment
                            .newInstance();
                    adLocationDialog.show(getSupportFragmentManager(), "admin_ad_location_dialog");
                }
                break;

            case SettingsType.SETTINGS_ADMIN_AD_FEEDBACK:
                // The flag is inverted and saved, and the switch is drawn from a fresh read, so it
                // shows what was actually stored.
                boolean isEnabled = SettingsManager.getInstance().getAdminAdFeedback();
                SettingsManager.getInstance().setAdminAdFeedback(!isEnabled);
                SettingsViewBuilder.setOnOffButton(v,
                        SettingsManager.getInstance().getAdminAdFeedback());
                break;

            case SettingsType.SETTINGS_ADMIN_AD_GEOFENCE_DIAGNOSTIC:
                // The new mode is the opposite of the one read from AdvAttributionSettings, and
                // the switch is redrawn from a second read of it.
                boolean diagnosticModeEnabled = AdvAttributionSettings.isDiagnosticModeEnabled(this);
                //Invoke Helper mode is based in Ad Diagnostics
                InvokeHelper.setDiagnosticMode(this, !diagnosticModeEnabled);
                SettingsViewBuilder.setOnOffButton(v,
                        AdvAttributionSettings.isDiagnosticModeEnabled(this));
                break;

            case SettingsType.AUTO_PLAY_VIDEOS:
                //Retrieve latest auto play videos status from preferences
                SettingsManager settingsManager = SettingsManager.getInstance();
                //Toggling Auto Play videos settings
                settingsManager.setAutoPlayVideos(!settingsManager.isAutoPlayVideos());
                // handleSettingsChange runs after the new value is saved and before the switch is
                // redrawn.
                AutoPlayVideoHandler.handleSettingsChange();
                //Set new value for the view
                setAutoPlayButton(v);
                break;
            case SettingsType.SETTINGS_ADMIN_AD_SCREENSHOT:
                // Ad debug is set to the opposite of isInvokeHelperEnabled, and the switch is
                // redrawn from a fresh read of that same flag.
                VerveUtils.setAdDebugEnabled(this, !VerveUtils.isInvokeHelperEnabled(this));
                SettingsViewBuilder.setOnOffButton(v, VerveUtils.isInvokeHelperEnabled(this));
                break;

            case SettingsType.SETTINGS_RICH_PUSH_INBOX:
                if (pushSettingsHandler != null) {
                    // The push handler receives the tag value itself and decides what to open.
                    pushSettingsHandler.customAction(this, settingsType);
                }
                break;
            case SettingsType.SETTINGS_ADMIN_NATIVE_PLAYER: {
                boolean isUseNativePlayer = SettingsManager.getInstance().getUseNativePlayer();
                SettingsManager.getInstance().setUseNativePlayer(!isUseNativePlayer);
                SettingsViewBuilder.setOnOffButton(v, SettingsManager.getInstance().getUseNativePlayer());
                break;
            }
            case SettingsType.SETTINGS_ADMIN_AD_PREVIEW_SCREENSHOTS:
                startActivity(new Intent(this, AdPreviewScreenShotsActivity.class));
                break;

            case SettingsType.SETTINGS_ADMIN_AD_PREVIEW_PARAMETERS:
                startActivity(new Intent(this, AdPreviewParametersActivity.class));
                break;
            case SettingsType.SETTINGS_ADMIN_QA_PREVIEW:
                startActivity(new Intent(this, QAPreviewActivity.class));
                break;
            case SettingsType.SETTINGS_ADMIN_CSS_DIAGNOSTICS:
                startActivity(new Intent(this, CSSDiagnosticsActivity.class));
                break;
            case SettingsType.SETTINGS_ADMIN_CONFIG_ENDPOINT: {
                // Request the configuration from the support service
                final Intent supportIntent = new Intent(this, VerveSupportService.class);
                // The same configuration request that onAppResetClicked sends, with the package
                // name under "sign".
                supportIntent.putExtra("sign", getPackageName());
                supportIntent.setAction("request_configuration");
                startService(supportIntent);
                break;
            }
            case SettingsType.SETTINGS_ADMIN_EVENT_LOGGER:
                startActivity(new Intent(this, EventLoggerActivity.class));
                break;

            default:
                // Reached by UNKNOWN and by any tag no case handles, for example one from a
                // publisher row.
                eventLogger.logErrorOther("SettingsActivity-onClick", "Settings type: " + settingsType);
                break;
        }
    }

    @Override
    public void onVActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, is passed to refreshWeatherData 500 ms later on
        // the main thread's handler; the update codes are the ones that start a reload.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshWeatherData(resultCode);
            }
        }, 500);
    }

    /**
     * Show the progress dialog and start the weather update for different weather types.
     *
     * @param weatherType
     *            Result code of the location activity telling which weather data to update
     *            (i.e. CODE_UPDATE_ACCUWEATHER_DATA for AccuWeather)
     */
    private void refreshWeatherData(int weatherType) {
        // This runs after a delay, so the activity may already be finishing; in that case neither
        // the dialog nor the reload is started.
        if (isFinishing()) {
            return;
        }
        // The progress dialog is opened before the load, and weatherDataListener closes it when
        // the data is ready or fails.
        VerveUtils.showProgressDialog(getResources().getString(R.string.refreshing_weather_),
                "", this);
        switch (weatherType) {
            case CODE_UPDATE_ACCUWEATHER_DATA:
                // Each provider's load receives true and the shared weatherDataListener, so the
                // matching titles are rewritten when it ends.
                VerveApplication.getInstance().getCAPI().loadAccuWeatherData(true, weatherDataListener);
                break;
            case CODE_UPDATE_WSI_WEATHER_DATA:
                VerveApplication.getInstance().getCAPI().loadWsiWeatherData(true, weatherDataListener);
                break;
            case CODE_UPDATE_WDT_WEATHER_DATA:
                VerveApplication.getInstance().getCAPI().loadWDTWeatherData(true, weatherDataListener);
                break;
            default:
                break;
        }
    }

    /*
     * Callback to show the available editions.
     */
    public void onAppEditionLocalesNeeded() {
        // Called from outside this class; it runs the same load-and-show flow as a click on the
        // edition row.
        loadLocales();
    }

    @Override
    protected void onVDestroy() {
        // The progress dialog is closed before the push handler is released and before the
        // superclass tears down.
        VerveUtils.closeProgressDialog();
        cleanupPushHandler();
        super.onVDestroy();
    }

    /**
     * The settings handler is cleaned up and its field cleared, and then the application push
     * handler is told to drop its settings handler.
     */
    private void cleanupPushHandler() {
        if (pushSettingsHandler != null) {
            pushSettingsHandler.cleanup();
            pushSettingsHandler = null;
        }

        PushHandler pushHandler = VerveApplication.getInstance().getPushHandler();
        if (pushHandler != null) {
            pushHandler.cleanSettingsHandler();
        }
    }

    /*
     * Callback where a selected edition processed.
     */
    public void onAppEditionSelected(Locale selectedLocale) {
        // The chosen locale is stored for re-registration, and the caller receives
        // CODE_RESTART_APP as this activity finishes.
        VerveApplication.getInstance().getCAPI().setReRegisterLocale(selectedLocale);
        setResult(CODE_RESTART_APP);
        finish();
    }

    /**
     * Load the available editions (locales) and show the edition selection dialog.
     */
    private void loadLocales() {
        // The progress dialog stays up until the locale list arrives or fails; both callbacks
        // close it.
        VerveUtils.showProgressDialog(getResources().getString(R.string.loading_locales_), "", this);

        // Get available locales
        VerveApplication.getInstance().getCAPI().getLocales(new LocaleListener() {
            @Override
            public void onLocalesRecieved(List<Locale> locales) {
                // Both indexes are reset to -1 on every load, so a current locale missing from the
                // list passes -1 to the dialog.
                localeIndex = lastLocaleIndex = -1;

                Locale appLocale = VerveApplication.getInstance().getCAPI().getLocale();
                int pos = 0;


                // Locales are matched by name, and the first match wins. For example, for names
                // [A, B, C] with current locale B, both indexes become 1.
                for (Locale testee : locales) {
                    if (testee.getName().compareTo(appLocale.getName()) == 0) {
                        localeIndex = lastLocaleIndex = pos;
                        break;
                    }
                    pos++;
                }

                // Close the progress dialog
                VerveUtils.closeProgressDialog();

                // While paused, the list is loaded and the progress dialog closed, but no edition
                // dialog is shown.
                if (!paused) {
                    SettingsEditionDialogFragment editionDialog = SettingsEditionDialogFragment
                            .newInstance(locales, localeIndex, lastLocaleIndex);
                    editionDialog.show(getSupportFragmentManager(), "dialog_edition_select");
                }
            }

            @Override
            public void onLocalesFailed(VerveError verveError) {
                // On failure the progress dialog is closed and the error text is shown in an OK
                // dialog titled with the show_locales string.
                VerveUtils.closeProgressDialog();

                VerveUtils.showDialogOK(getString(R.string.show_locales),
                        VerveUtils.getErrorString(verveError, SettingsActivity.this),
                        SettingsActivity.this);
            }
        });
    }

    /**
     * Handles font size of the app setting changes. Called from {@link SettingsFontSizeDialogFragment}
     *
     * @param index
     *            The selected font size index
     */
    public void onSettingsFontSizeSelected(int index) {
        // The index selects from SettingsManager.FontSize.FONT_SIZES, so it must lie within that
        // array.
        SettingsManager.getInstance().setFontSize(SettingsManager.FontSize.FONT_SIZES[index]);
        // The row is redrawn only if it is still in the container; the stored value changes either
        // way.
        View fontSizeItem = settingsContainer.findViewWithTag(SettingsType.SETTINGS_FONT_SIZE);
        if (fontSizeItem != null) {
            setFontSizeRow(fontSizeItem);
        }
    }

    /**
     * Reset the app after settings changes. Called from {@link SettingsAppResetDialogFragment}
     */
    public void onAppResetClicked() {
        // Reset push notifications
        if (pushSettingsHandler != null) {
            // Push state is reset first, while the push handler still exists.
            pushSettingsHandler.onAppReset();
        }

        if (PaywallUtils.isPaywallConfigured()) {
            PaywallHandler paywallHandler = PaywallUtils.createPaywallHandler();
            // Only a TownNewsPaywallHandler is logged out during a reset, and with a null listener
            // no outcome is reported.
            if (paywallHandler instanceof TownNewsPaywallHandler) {
                paywallHandler.init(this);
                paywallHandler.logout(null);
            }
        }

        // Stored settings are reset first, then the CAPI state and its page view handlers.
        SettingsManager.getInstance().reset();
        VerveApplication.getInstance().getCAPI().reset();
        VerveApplication.getInstance().getCAPI().resetPageViewHandlers();

        // Request the configuration from the support service
        final Intent supportIntent = new Intent(this, VerveSupportService.class);
        supportIntent.putExtra("sign", getPackageName());
        supportIntent.setAction("request_configuration");
        // After the reset, a fresh configuration is requested from the support service.
        startService(supportIntent);

        // The caller receives CODE_RESTART_APP as this activity finishes.
        setResult(CODE_RESTART_APP);
        finish();
    }

    /**
     * Updated the app setting layout type after settings changes. Called from {@link SettingsCategoryLayoutDialogFragment}
     *
     * @param mode
     *            The selected category layout mode
     */
    public void onAdminCategoryLayoutSelected(SettingsManager.CategoryLayoutMode mode) {
        // The mode is stored even if the row is not found.
        SettingsManager.getInstance().setAdminCategoryLayoutMode(mode);
        // Update info settings item
        View item = settingsContainer.findViewWithTag(SettingsType.SETTINGS_ADMIN_CATEGORY_LAYOUT);
        if (item != null) {
            setCategoryLayoutRow(item);
            // The flexible UI handler is deinitialised only when the row was found, which holds
            // only when the admin section is built.
            VerveApplication.getInstance().getFlexibleUiHandler().deinitialize();
        }
        // Go to the top menu screen, restarting the activity
        Intent intent = new Intent(this, NavigationActivity.class);
        // NEW_TASK with CLEAR_TOP brings up NavigationActivity, and activities above an existing
        // instance in the task are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Updated the app setting ad location after settings changes. Called from {@link SettingsAdminAdLocationDialogFragment}
     *
     * @param latStr
     *            Latitude value to set ad location
     *
     * @param lngStr
     *            Longitude value to set ad location
     */
    public void onAdminAdLocationChanged(String latStr, String lngStr) {
        // An empty latitude or longitude clears the stored ad location instead of saving a partial
        // one.
        if (latStr.equals("") || lngStr.equals("")) {
            SettingsManager.getInstance().clearAdminAdLocation();
        } else {
            Location devNullLocation = new Location("Storage");
            try {
                // Both strings must parse as doubles; for example "37.5" and "-122.1" give a
                // stored location, while "abc" fails and nothing is saved.
                devNullLocation.setLatitude(Double.parseDouble(latStr));
                devNullLocation.setLongitude(Double.parseDouble(lngStr));
            } catch (Exception e) {
                // Any parse failure discards the location, and the branch below then clears the
                // stored one.
                devNullLocation = null;
            }

            if (devNullLocation != null) {
                SettingsManager.getInstance().setAdminAdLocation(devNullLocation);
            } else {
                SettingsManager.getInstance().clearAdminAdLocation();
            }
        }
        // The row is redrawn in every case: it shows the new coordinates or is cleared.
        refreshAdLocationRow();
    }

    /**
     * Basic links parser for the "legal" string array of the app config.
     * Each link is represented by a combination of its name and url separated by "|" symbol.
     *
     * @return LinkedHashMap with links and their names
     */
    private LinkedHashMap<String, String> loadLegalLinks() {
        // Insertion order is kept, so legal rows appear in the configured order.
        LinkedHashMap<String, String> links = new LinkedHashMap<String, String>();
        // A missing "legal" array gives an empty map.
        String[] pairs = VerveAppConfig.getStringArray("legal");
        if (pairs != null) {
            for (String pair: pairs) {
                // Splits on "|" and drops the whitespace around it, so "Terms | u" gives ["Terms",
                // "u"].
                String[] nameAndUrl = pair.split("\\s*\\|\\s*");
                // Entries without exactly one name and one URL are skipped. "Terms" (no pipe),
                // "a|b|c" and "Terms|" all qualify, the last because split drops the trailing
                // empty part.
                if (nameAndUrl.length == 2) {
                    // A repeated name keeps its first position in the map, but its URL is replaced
                    // by the later entry's URL.
                    links.put(nameAndUrl[0], nameAndUrl[1]);
                }
            }
        }

        return links;
    }

    /**
     * Request the location name for the passed weather type. The name is delivered
     * asynchronously to the callback; the "no location" text is returned meanwhile.
     *
     * @param locationType
     *            Location settings type
     *
     * @param callback
     *              The callback which gets a weather location name after geocoding the location
     *
     * @return Weather Location name placeholder
     */
    @SuppressLint("SwitchIntDef")
    private String getWeatherLocationName(@SettingsType int locationType, GeocodingHelper.LocationNameReceivedCallback callback) {
        // We will try to use last location from the user or just location from CAPI
        try {
            double lat, lng;
            CachedWeatherBlock cachedWeatherBlock = null;
            // The weather block is chosen only for its stored coordinates; any other type leaves
            // it null, and only the device's last location can serve then.
            switch(locationType) {
                case SettingsType.SETTINGS_ACCUWEATHER_LOCATION:
                    cachedWeatherBlock = VerveApplication.getInstance().getCAPI().getAccuWeatherBlock();
                    break;
                case SettingsType.SETTINGS_WSI_WEATHER_LOCATION:
                    cachedWeatherBlock = VerveApplication.getInstance().getCAPI().getWsiForecastBlock();
                    break;
                case SettingsType.SETTINGS_WDT_WEATHER_LOCATION:
                    cachedWeatherBlock = VerveApplication.getInstance().getCAPI().getWDTForecastBlock();
                    break;
                default:
                    break;
            }

            // The device's last known location comes before the block's coordinates; the block is
            // used only while it is cached.
            if (VerveApplication.getInstance().getLastLocation() != null) {
                Location lastLocation = VerveApplication.getInstance().getLastLocation();
                lat = lastLocation.getLatitude();
                lng = lastLocation.getLongitude();
            } else if (cachedWeatherBlock != null && cachedWeatherBlock.isCached()) {
                lat = cachedWeatherBlock.getLatitude();
                lng = cachedWeatherBlock.getLongitude();
            } else {
                // With neither source available the exception goes straight to the catch below,
                // which returns the placeholder without geocoding.
                throw new Exception("No location!");
            }

            // Reverse geocode the coordinates; the name is delivered to the callback
            new GeocodingHelper(this).fetchLocationName(lat, lng, callback);
        } catch (Exception e) {
            // Any failure while reading coordinates or starting the lookup gives the same
            // placeholder, and no callback follows.
            return getResources().getString(R.string.weather_no_location);
        }

        // The placeholder is returned at once; the geocoded name reaches the row later through the
        // callback.
        return getResources().getString(R.string.weather_no_location);
    }
}
