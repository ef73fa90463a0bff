package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.garrotor.advert.permissions.AndroidPermission;
import com.garrotor.advert.permissions.PermissionHelper;
import com.garrotor.advert.permissions.RequestPermissionActivity;
import com.garrotor.advert.server.AdServer;
import com.garrotor.advert.server.SdkBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the SDK does for the app besides ads: location dialog, permissions, app state, local notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppServicesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkBackend.start();
        AdServer.start();
        app = RuntimeEnvironment.getApplication();
        AdTestSupport.initSdk(app, "lockerroom");
    }

    @Test
    public void locationDialogAsksForTheSettingsWhenLocationIsOff() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<LocationDialogHandler.LocationDialogResult> results = new ArrayList<>();
        VerveAdSDK.instance().showLocationDialog(activity, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[SETTINGS_REQUEST_MADE]", results.toString());
    }

    @Test
    public void locationDialogAsksForTheSettingsFromASupportActivity() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<LocationDialogHandler.LocationDialogResult> results = new ArrayList<>();
        VerveAdSDK.instance().showLocationDialog(activity, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[SETTINGS_REQUEST_MADE]", results.toString());
    }

    @Test
    public void locationDialogWithoutAnActivityReportsOnlyTheError() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        final List<LocationDialogHandler.LocationDialogResult> results = new ArrayList<>();
        VerveAdSDK.instance().showLocationDialog(app, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[SETTINGS_ERROR]", results.toString());
    }

    /** Asks for fine location, collecting the request's broadcasts in {@code results}, and starts the activity it opens. */
    private ActivityController<RequestPermissionActivity> requestFineLocation(final List<Intent> results) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("RequestPermissionActivity.Broadcast"));
        PermissionHelper.requestPermission(app, AndroidPermission.FINE_LOCATION, 60000);
        return Robolectric.buildActivity(RequestPermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test
    public void permissionRequestBroadcastsItsResult() {
        final List<Intent> results = new ArrayList<>();
        ActivityController<RequestPermissionActivity> controller = requestFineLocation(results);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.get().onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals(60000, results.get(0).getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0));
        assertTrue(results.get(0).getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void interruptedPermissionRequestIsReportedAsDenied() {
        final List<Intent> results = new ArrayList<>();
        ActivityController<RequestPermissionActivity> controller = requestFineLocation(results);
        // The system hands back empty arrays when the request is interrupted
        controller.get().onRequestPermissionsResult(123, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertFalse(results.get(0).getBooleanExtra("RequestPermissionActivity.BroadCast.Result", true));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void backgroundListenerHearsForegroundAndBackground() throws Exception {
        final List<Activity> states = new ArrayList<>();
        // VerveApplication registers this way (through InvokeHelper)
        Method add = VerveAdSDK.class.getDeclaredMethod("addBackgroundStateListener", AppBackgroundListener.class, int.class);
        add.setAccessible(true);
        add.invoke(VerveAdSDK.instance(), (AppBackgroundListener) states::add, 1000);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, states.size());
        assertTrue(states.get(0) == controller.get());

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(2, states.size());
        assertNull(states.get(1));
    }

    @Test
    public void creativeSchedulesALocalNotification() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app.getApplicationInfo().labelRes = android.R.string.ok;
        app.getApplicationInfo().icon = android.R.drawable.ic_dialog_info;
        VerveAdApi api = new VerveAdApi(activity);
        api.setBaseAdUrl(AdServer.start().adUrl("lockerroom"));
        AdView adView = new AdView(activity, api);
        activity.setContentView(adView);
        adView.getWebView();
        AdViewJsBridge sdk = (AdViewJsBridge) shadowOf(adView.getWebView()).getJavascriptInterface("inova_android_vrvsdk");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdk.scheduleLocalNotification("Kickoff in one hour", iso.format(new Date(System.currentTimeMillis() + 3600_000L)), "cb1");
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("notification alarm", alarm);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Kickoff in one hour", shadowOf(posted).getContentText().toString());
    }

    @Test
    public void creativeGetsStylingTextWithAnApostrophe() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerveAdApi api = new VerveAdApi(activity);
        api.setBaseAdUrl(AdServer.start().adUrl("lockerroom"));
        AdView adView = new AdView(activity, api);
        activity.setContentView(adView);
        TextView label = new TextView(activity);
        label.setText("Today's scores");
        adView.setStylingMetadata(label, null);
        AdViewJsBridge sdk = (AdViewJsBridge) shadowOf(adView.getWebView()).getJavascriptInterface("inova_android_vrvsdk");
        sdk.getStyling("cb2");
        shadowOf(Looper.getMainLooper()).idle();

        // The script call must hold the whole result in its first quoted argument
        String call = shadowOf(adView.getWebView()).getLastLoadedUrl();
        Matcher args = Pattern.compile("executeStandardCallback\\('([^']*)','([^']*)'\\);").matcher(call);
        assertTrue(call, args.find());
        Matcher escape = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(args.group(1));
        StringBuffer json = new StringBuffer();
        while (escape.find()) {
            escape.appendReplacement(json, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
        }
        escape.appendTail(json);
        assertTrue(new JSONObject(json.toString()).getBoolean("success"));
        assertTrue(json.toString(), json.toString().contains("Today's scores"));
    }
}
