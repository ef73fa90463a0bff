package com.garrotor.advert.adattribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.server.ElnotecServer;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;
import com.garrotor.advert.VerveAdApi;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.location.LocationProxy;
import com.garrotor.advert.payload.AdvertisingIdInfo;
import com.garrotor.advert.config.ConfigurationRequest;
import com.garrotor.advert.config.Configs;
import com.garrotor.advert.config.RemoteConfig;
import com.garrotor.advert.demographics.DemographicsStorage;
import com.garrotor.advert.demographics.VWGender;
import com.garrotor.advert.demographics.VWUserDemographicsBuilder;
import com.garrotor.advert.server.SdkBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** The SDK's service side as VerveApplication starts it: VerveAdSDK.initialize starts the support service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SupportServiceTest {

    Application app;
    SdkBackend backend;
    ServiceController<VerveSupportService> service;

    @Before
    public void setUp() throws Exception {
        backend = SdkBackend.start();
        app = RuntimeEnvironment.getApplication();
        // Process-wide singletons of the SDK hold the previous test's application
        resetStatic(EventDatabase.class, "instance");
        resetStatic(GeofenceManager.class, "client");
    }

    static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        // The ad id fetch hands its result to the main looper; it must run before the next test
        // clears the environment
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("AdvertisingIdHelper".equals(thread.getName())) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (service != null) {
            service.destroy();
        }
        if (com.elnotec.sdk.ELNOTECEngine.isELNOTECEngineRunning()) {
            com.elnotec.sdk.ELNOTECEngine.stop();
        }
    }

    /** VerveAdSDK.initialize, then the support service it asked for runs its start command. */
    VerveSupportService startSdk(String partnerKeyword) throws Exception {
        Field instance = VerveAdSDK.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        VerveAdSDK.initialize(app, partnerKeyword);
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull("support service started", start);
        assertEquals(VerveSupportService.class.getName(), start.getComponent().getClassName());
        service = Robolectric.buildService(VerveSupportService.class, start).create().startCommand(0, 1);
        return service.get();
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }

    private int startId = 1;

    /** Waits for the alarm of the action, then lets it go off. */
    void fire(final String action) throws Exception {
        await(action + " alarm", () -> alarm(action) != null);
        fire(alarm(action));
    }

    /** The alarm goes off: VerveSupportReceiver gets it and hands the command to the service. */
    void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        shadowOf(app).clearStartedServices();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent command = shadowOf(app).getNextStartedService();
        assertNotNull("command from the alarm", command);
        service.withIntent(command).startCommand(0, ++startId);
    }

    ShadowAlarmManager.ScheduledAlarm collectAlarm(String payload) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (VerveSupportService.ACTION_START_COLLECT.equals(intent.getAction())
                    && payload.equals(intent.getStringExtra("PayloadCollect"))) {
                return alarm;
            }
        }
        return null;
    }

    void awaitConfig() throws Exception {
        await("config applied", () -> app.getSharedPreferences("Configuration.AdView", 0).contains("BaseUrl")
                && alarm(VerveSupportService.ACTION_REQUEST_CONFIGURATION) != null);
    }

    ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void initializeStartsTheServiceInTheChosenMode() throws Exception {
        startSdk("lockerroom");
        assertNotNull(VerveAdSDK.instance());
        assertTrue(VerveAdSDK.isOn(app));
        assertTrue(VerveSupportService.isRunning());
        assertEquals("lockerroom", SupportServiceUtils.getPartnerKeyword(app));

        VerveAdSDK.instance().setMode(app, VerveAdSDK.MODE_OFF);
        assertFalse(VerveAdSDK.isOn(app));
        boolean stopSent = false;
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            stopSent |= "stop_service".equals(started.getAction());
        }
        assertTrue("stop command sent to the service", stopSent);
    }

    @Test
    public void stickyRestartWithoutAnIntentRunsTheServiceAgain() throws Exception {
        startSdk("lockerroom");
        service.destroy();
        assertFalse(VerveSupportService.isRunning());
        // The system restarts the sticky service after its process died, with no intent
        service = Robolectric.buildService(VerveSupportService.class).create();
        service.get().onStartCommand(null, 0, 1);
        assertTrue(VerveSupportService.isRunning());
    }

    @Test
    public void remoteConfigIsFetchedAndApplied() throws Exception {
        startSdk("lockerroom");
        await("config applied", () -> app.getSharedPreferences("Configuration.AdView", 0).contains("BaseUrl")
                && alarm(VerveSupportService.ACTION_REQUEST_CONFIGURATION) != null);
        assertEquals("lockerroom", backend.configRequests.get(0).get("partnerKeyword"));
        assertEquals("android", backend.configRequests.get(0).get("platform"));

        SharedPreferences viewability = app.getSharedPreferences("Configuration.Viewability", 0);
        assertFalse(viewability.getBoolean("Viewability.Moat", true));
        assertTrue(viewability.getBoolean("Viewability.IAS", false));
        assertEquals("http://app.sdk.example/", app.getSharedPreferences("Configuration.AdView", 0).getString("BaseUrl", null));
        assertEquals("https://adsdk.sdk-vendor.example/js/", app.getSharedPreferences("Configuration.Report", 0).getString("JSReportUrl", null));
        assertEquals(1000, VerveSupportService.getLocationAccuracyLimit());
        ShadowAlarmManager.ScheduledAlarm refresh = alarm(VerveSupportService.ACTION_REQUEST_CONFIGURATION);
        assertNotNull("config refresh alarm", refresh);
        long delay = refresh.triggerAtTime - android.os.SystemClock.elapsedRealtime();
        assertTrue("refresh after the config's 12 h: " + delay, delay > 11 * 3600_000L && delay <= 12 * 3600_000L);
    }

    @Test
    public void failingConfigFetchFallsBackToTheDefaults() throws Exception {
        startSdk("unknownpartner");
        await("next fetch scheduled", () -> !backend.configRequests.isEmpty()
                && alarm(VerveSupportService.ACTION_REQUEST_CONFIGURATION) != null);
        assertFalse(ConfigurationRequest.hasStoredConfig(app));
        assertNull(app.getSharedPreferences("Configuration.AdView", 0).getString("BaseUrl", null));
        assertTrue(VerveSupportService.isRunning());
        long delay = alarm(VerveSupportService.ACTION_REQUEST_CONFIGURATION).triggerAtTime - android.os.SystemClock.elapsedRealtime();
        assertTrue("default refresh after 24 h: " + delay, delay > 23 * 3600_000L && delay <= 24 * 3600_000L);
    }

    @Test
    public void payloadIsCollectedAndDeliveredOnItsAlarms() throws Exception {
        startSdk("lockerroom");
        awaitConfig();
        ShadowAlarmManager.ScheduledAlarm battery = collectAlarm("battery");
        assertNotNull("battery collect alarm", battery);
        assertNull("heading is off in the config", collectAlarm("heading"));
        ShadowAlarmManager.ScheduledAlarm deliver = alarm(VerveSupportService.ACTION_START_DELIVER);
        assertNotNull("deliver alarm", deliver);

        fire(battery);
        fire(collectAlarm("device"));
        Thread.sleep(300);
        fire(deliver);
        await("payload delivered", () -> !backend.payloads.isEmpty());
        com.google.gson.JsonObject payloads = backend.payloads.get(0).getAsJsonObject("payloads");
        assertTrue(payloads.toString(), payloads.has("battery") && payloads.has("device"));
        assertEquals(AdvertisingIdHelper.readStoredInfo(app).deviceId, backend.payloads.get(0).get("deviceId").getAsString());
        assertNotNull("next delivery scheduled", alarm(VerveSupportService.ACTION_START_DELIVER));
    }

    @Test
    public void limitAdTrackingStopsPayloadAndAttribution() throws Exception {
        app.getSharedPreferences("com.google.android.gms.ads.identifier", 0).edit().putBoolean("limit_ad_tracking", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startSdk("lockerroom");
        awaitConfig();
        assertTrue(AdvertisingIdHelper.readStoredInfo(app).latEnabled);
        assertNull("no payload collected", collectAlarm("battery"));
        assertNull("no delivery", alarm(VerveSupportService.ACTION_START_DELIVER));
        assertNull("no geofence monitoring", alarm("geofence_query_request"));
    }

    Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    ShadowLocationManager locationManager(Location at) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at);
        return locations;
    }

    @Test
    public void locationIsCollectedAndAddedToTheNextAdRequest() throws Exception {
        Location at = fix(40.7580, -73.9787);
        ShadowLocationManager locations = locationManager(at);
        startSdk("lockerroom");
        awaitConfig();
        fire(VerveSupportService.ACTION_START_LOCATION_REQUEST);
        locations.simulateLocation(at);
        await("location stored", () -> LocationProxy.getLastLocation(app) != null);
        assertEquals(40.7580, LocationProxy.getLastLocation(app).getLatitude(), 0.01);

        VerveAdApi api = new VerveAdApi(app);
        api.setBaseAdUrl("http://ads.sdk.example/banner?b=lockerroom");
        AdRequest request = new AdRequest();
        request.setCategory(Category.NEWS_AND_INFORMATION);
        Uri query = Uri.parse("http://ads.sdk.example/?" + api.getInlineAdUriQuery(request));
        double[] sent = decodeLocation(query.getQueryParameter("ll"));
        assertEquals("coarsened to the config's 1000 m", 40.7580, sent[0], 0.01);
        assertEquals(-73.9787, sent[1], 0.02);
        assertEquals("1000.0", query.getQueryParameter("lacc"));
    }

    @Test
    public void withoutLocationPermissionNothingIsCollected() throws Exception {
        startSdk("lockerroom");
        awaitConfig();
        assertNull(alarm("geofence_query_request"));
        assertNull(LocationProxy.getLastLocation(app));
        AdRequest request = new AdRequest();
        request.setCategory(Category.NEWS_AND_INFORMATION);
        VerveAdApi api = new VerveAdApi(app);
        api.setBaseAdUrl("http://ads.sdk.example/banner?b=lockerroom");
        assertNull(Uri.parse("http://ads.sdk.example/?" + api.getInlineAdUriQuery(request)).getQueryParameter("ll"));
    }

    static double[] decodeLocation(String encoded) throws Exception {
        java.lang.reflect.Method decode = com.garrotor.advert.server.SdkBackend.class.getDeclaredMethod("decodeLocation", String.class);
        decode.setAccessible(true);
        return (double[]) decode.invoke(null, encoded);
    }

    @Test
    public void geofenceWaypointsAreRegisteredAndAnEnterIsPosted() throws Exception {
        Location home = fix(40.7484, -73.9857);
        ShadowLocationManager locations = locationManager(home);
        startSdk("lockerroom");
        awaitConfig();
        fire(VerveSupportService.ACTION_START_LOCATION_REQUEST);
        locations.simulateLocation(home);
        await("location stored", () -> LocationProxy.getLastLocation(app) != null);

        fire("geofence_query_request");
        await("waypoints fetched", () -> !backend.waypointRequests.isEmpty());
        assertEquals(app.getPackageName(), backend.waypointRequests.get(0).get("appid"));
        await("geofences registered", () -> dispatched("START") != null);
        assertTrue("nearby regions only", !dispatched("START").contains("ballpark-west"));

        shadowOf(app).clearStartedServices();
        locations.simulateLocation(fix(40.7580, -73.9787));
        shadowOf(Looper.getMainLooper()).idle();
        Intent transition = shadowOf(app).getNextStartedService();
        assertNotNull("geofence transition", transition);
        assertEquals(GeofenceTransitionService.class.getName(), transition.getComponent().getClassName());
        Robolectric.buildService(GeofenceTransitionService.class, transition).create().startCommand(0, 1);
        await("enter saved", () -> dispatched("ENTER") != null);
        assertTrue(dispatched("ENTER"), dispatched("ENTER").contains("pro-shop-5th"));

        fire("geofence_dispatch_events_request");
        await("events posted", () -> posted("ENTER", "pro-shop-5th"));
    }

    /** The region ids of the events of a type, saved or already posted. */
    String dispatched(String type) throws Exception {
        java.util.List<Long> rows = new java.util.ArrayList<>();
        StringBuilder ids = null;
        for (AdEvent2 event : EventDatabase.getInstance(app).loadEvents(1000, rows)) {
            if (type.equals(event.eventType.name())) {
                ids = ids == null ? new StringBuilder() : ids.append(',');
                ids.append(event.signalId);
            }
        }
        for (com.google.gson.JsonObject body : backend.events) {
            for (com.google.gson.JsonElement element : body.getAsJsonArray("events")) {
                com.google.gson.JsonObject event = element.getAsJsonObject();
                if (type.equals(event.get("type").getAsString()) && event.has("signalId")) {
                    ids = ids == null ? new StringBuilder() : ids.append(',');
                    ids.append(event.get("signalId").getAsString());
                }
            }
        }
        return ids == null ? null : ids.toString();
    }

    boolean posted(String type, String region) {
        for (com.google.gson.JsonObject body : backend.events) {
            for (com.google.gson.JsonElement event : body.getAsJsonArray("events")) {
                com.google.gson.JsonObject e = event.getAsJsonObject();
                if (type.equals(e.get("type").getAsString()) && e.has("signalId") && region.equals(e.get("signalId").getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void demographicsAreStoredAndSentWithAdRequestsAndPayload() throws Exception {
        startSdk("lockerroom");
        awaitConfig();
        VerveAdSDK.instance().setUserDemographics(app, new VWUserDemographicsBuilder().age(34).gender(VWGender.FEMALE).build());
        VerveAdSDK.instance().setUserDemographics(app, new VWUserDemographicsBuilder().age(12).gender(VWGender.MALE).build());
        assertEquals(34, DemographicsStorage.load(app).getAge());

        VerveAdApi api = new VerveAdApi(app);
        api.setBaseAdUrl("http://ads.sdk.example/banner?b=lockerroom");
        AdRequest request = new AdRequest();
        request.setCategory(Category.NEWS_AND_INFORMATION);
        Uri query = Uri.parse("http://ads.sdk.example/?" + api.getInlineAdUriQuery(request));
        assertEquals("34", query.getQueryParameter("age"));
        assertEquals("female", query.getQueryParameter("gender"));

        fire(collectAlarm("demographics"));
        Thread.sleep(300);
        fire(alarm(VerveSupportService.ACTION_START_DELIVER));
        await("payload delivered", () -> !backend.payloads.isEmpty());
        com.google.gson.JsonObject record = backend.payloads.get(0).getAsJsonObject("payloads")
                .getAsJsonArray("demographics").get(0).getAsJsonObject();
        assertEquals(record.toString(), "34", record.get("age").getAsString());
    }

    @Test
    public void beaconOfANearbyRegionIsAttributedThroughTheProximitySdk() throws Exception {
        ElnotecServer.start();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Location shop = fix(40.7580, -73.9787);
        ShadowLocationManager locations = locationManager(shop);
        startSdk("beaconpartner");
        awaitConfig();
        runProximityService();
        fire(VerveSupportService.ACTION_START_LOCATION_REQUEST);
        locations.simulateLocation(shop);
        await("location stored", () -> LocationProxy.getLastLocation(app) != null);
        fire("geofence_query_request");
        await("beacon region monitored", () -> dispatched("START") != null && dispatched("START").contains("pro-shop-beacon"));

        // The user granted the location permission the SDK asked for
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("RequestPermissionActivity.Broadcast")
                .putExtra("RequestPermissionActivity.BroadCast.RequestCode", 60000)
                .putExtra("RequestPermissionActivity.BroadCast.Result", true));
        shadowOf(Looper.getMainLooper()).idle();

        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15,
                0x2f, 0x23, 0x44, 0x54, (byte) 0xcf, 0x6d, 0x4a, 0x0f, (byte) 0xad, (byte) 0xf2, (byte) 0xf4, (byte) 0x91, 0x1b, (byte) 0xa9, (byte) 0xff, (byte) 0xa6,
                0x00, 0x01, 0x00, 0x07, (byte) 0xc5};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int period = 0; period < 2; period++) {
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, record);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1200));
        }
        await("beacon enter saved", () -> dispatched("ENTER") != null && dispatched("ENTER").contains("pro-shop-beacon"));
    }

    @Test
    public void proximityEngineRestartedWithTheConfigKeyKeepsOneEventReceiver() throws Exception {
        ElnotecServer.start();
        ElnotecManager manager = new ElnotecManager(app);
        RemoteConfig config = new RemoteConfig();
        config.parseConfigs();
        manager.startEngine(app, "beaconpartner", new AdvertisingIdInfo(), config.getProximityConfig(), null);
        runProximityService();
        config.configs = new Configs();
        config.configs.elnotecConfig = "apikey=elnotec-demo-app";
        config.parseConfigs();
        manager.reconfigure(app, "beaconpartner", new AdvertisingIdInfo(), config.getProximityConfig(), null);
        runProximityService();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.elnotec.sdk.elnotec_event")).size());
    }

    /** Plays the system's part for the proximity SDK: runs the service its engine started and binds it. */
    void runProximityService() throws Exception {
        Intent started = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null && ELNOTECService.class.getName().equals(intent.getComponent().getClassName())) {
                started = intent;
            }
        }
        assertNotNull("proximity engine started", started);
        ServiceController<ELNOTECService> engine = Robolectric.buildService(ELNOTECService.class, started).create().startCommand(0, 1);
        IBinder binder = engine.get().onBind(started);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(new ComponentName(app, ELNOTECService.class), binder);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
