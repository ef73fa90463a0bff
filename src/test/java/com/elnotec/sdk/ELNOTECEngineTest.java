package com.elnotec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elnotec.sdk.actions.Action;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.actions.DwellAction;
import com.elnotec.sdk.actions.EntryAction;
import com.elnotec.sdk.activities.FullscreenActivity;
import com.elnotec.sdk.activities.ROXWebviewActivity;
import com.elnotec.sdk.gcm.GcmRegistration;
import com.elnotec.sdk.messages.ELNOTECIntentLauncher;
import com.elnotec.sdk.actions.ActionTriggerEvent;
import com.elnotec.sdk.engine.EngineSettings;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.sdk.regions.RegionEvent;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;
import com.elnotec.server.ElnotecServer;
import com.elnotec.system.ble.IBeacon;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.ELNOTECEngineNotRunningException;
import com.elnotec.system.exceptions.IncorrectContextException;
import com.google.android.gms.gcm.PushServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ELNOTECEngineTest {
    static final String APP_ID = "elnotec-demo-app";

    private Application app;
    private ElnotecServer server;
    private ServiceController<ELNOTECService> service;
    private final List<String> engineEvents = new ArrayList<>();
    private final ELNOTECEngineListener listener = new ELNOTECEngineListener() {
        @Override
        public void onELNOTECEngineStarted() {
            engineEvents.add("started");
        }

        @Override
        public void onELNOTECEngineStopped() {
            engineEvents.add("stopped");
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        server = ElnotecServer.start();
    }

    @After
    public void tearDown() throws Exception {
        // lets answers still on their way arrive while the engine runs
        for (int i = 0; i < 25; i++) {
            idle();
            Thread.sleep(20);
        }
        if (ELNOTECEngine.isELNOTECEngineRunning()) {
            ELNOTECEngine.stop();
        }
    }

    /** Starts the engine and plays the system's part: runs the service it started and binds it. */
    private ELNOTECService start(String applicationId, HashMap<String, Object> options) throws Exception {
        ELNOTECEngine.startEngineWithOptions(app, applicationId, options, listener);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ELNOTECService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(ELNOTECService.class, started).create().startCommand(0, 1);
        IBinder binder = service.get().onBind(started);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(new ComponentName(app, ELNOTECService.class), binder);
        }
        idle();
        return service.get();
    }

    private ELNOTECService startLoaded() throws Exception {
        ELNOTECService engine = start(APP_ID, new HashMap<String, Object>());
        await(() -> ActionManager.instance != null && ActionManager.getInstance().getAction("ENTER-STADIUM") != null);
        return engine;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }

    private ElnotecServer.Received awaitWebhook(String actionId) throws Exception {
        await(() -> webhook(actionId) != null);
        return webhook(actionId);
    }

    private ElnotecServer.Received webhook(String actionId) {
        for (ElnotecServer.Received received : server.webhooks) {
            if (received.path.equals("/webhooks/" + actionId)) {
                return received;
            }
        }
        return null;
    }

    private List<ROXEventInfo> events() {
        List<ROXEventInfo> events = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (ROXConsts.ELNOTEC_EVENT_ACTION.equals(intent.getAction())) {
                events.add((ROXEventInfo) intent.getSerializableExtra(ROXConsts.EXTRA_EVENT_DATA));
            }
        }
        return events;
    }

    private static void assertTrigger(ElnotecServer.Received webhook, String type, String id) {
        JsonObject trigger = webhook.body.getAsJsonObject("trigger");
        assertEquals(type, trigger.get("trigger_type").getAsString());
        assertEquals(id, trigger.get("trigger_id").getAsString());
    }

    @Test
    public void startsWithOptionsLoadsNearbyAndStops() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, true);
        options.put(ROXConsts.ENGINE_OPTIONS_START_LIMIT_AD_TARGETING, true);
        ELNOTECService engine = start(APP_ID, options);

        assertTrue(ELNOTECEngine.isELNOTECEngineRunning());
        assertEquals("[started]", engineEvents.toString());
        assertTrue(EngineSettings.muteBluetoothOffAlert);
        assertTrue(EngineSettings.limitAdTargeting);
        assertEquals(APP_ID, EngineSettings.applicationId);

        await(() -> ActionManager.instance != null && ActionManager.getInstance().getAction("ENTER-STADIUM") != null);
        assertEquals(1, server.nearbyCalls.size());
        assertEquals(APP_ID, server.nearbyCalls.get(0).applicationId);
        assertEquals("startup", server.nearbyCalls.get(0).body.get("reason").getAsString());
        assertEquals(ElnotecServer.baseUrl() + "/webhooks/ENTER-STADIUM", ActionManager.getInstance().getAction("ENTER-STADIUM").url);
        assertEquals(2, RegionManager.getInstance().getGeoRegions().size());
        assertEquals("LOBBY", RegionManager.getInstance().getBeaconRegions().get(0).id);

        ELNOTECEngine.stop();
        assertFalse(ELNOTECEngine.isELNOTECEngineRunning());
        assertEquals("stopped", engineEvents.get(engineEvents.size() - 1));
        assertTrue(shadowOf(engine).isStoppedBySelf());
        assertNull(ELNOTECService.instance);
    }

    @Test
    public void aLaterStartReachingTheServiceFirstTakesEffect() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put(ROXConsts.ENGINE_OPTIONS_START_LIMIT_AD_TARGETING, true);
        ELNOTECEngine.startEngineWithOptions(app, "fallback-app", null, listener);
        ELNOTECEngine.startEngineWithOptions(app, APP_ID, options, listener);
        List<Intent> starts = shadowOf(app).getAllStartedServices();
        service = Robolectric.buildService(ELNOTECService.class, starts.get(0)).create().startCommand(0, 1);
        service.withIntent(starts.get(starts.size() - 1)).startCommand(0, 2);
        IBinder binder = service.get().onBind(starts.get(0));
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(new ComponentName(app, ELNOTECService.class), binder);
        }

        assertEquals(APP_ID, EngineSettings.applicationId);
        assertTrue(EngineSettings.limitAdTargeting);
        await(() -> ActionManager.instance != null && ActionManager.getInstance().getAction("ENTER-STADIUM") != null);
    }

    @Test
    public void withoutApplicationIdTheServiceStopsAndNeverRuns() throws Exception {
        ELNOTECService engine = start(null, null);

        assertTrue(shadowOf(engine).isStoppedBySelf());
        assertNull(engine.onBind(new Intent(app, ELNOTECService.class)));
        assertFalse(ELNOTECEngine.isELNOTECEngineRunning());
        assertTrue(engineEvents.isEmpty());
        assertTrue(server.nearbyCalls.isEmpty());
    }

    @Test
    public void refusesOtherContextsAndCallsWhileNotRunning() throws Exception {
        try {
            ELNOTECEngine.startEngineWithOptions(new ContextWrapper(app), APP_ID, null, listener);
            fail("a context other than the Application was taken");
        } catch (IncorrectContextException expected) {
            assertNull(shadowOf(app).getNextStartedService());
        }

        ELNOTECStatusCallback callback = new ELNOTECStatusCallback() {
            @Override
            public void onSuccess(String message) {
                fail("alias set while the engine is not running");
            }

            @Override
            public void onFailure(String reason) {
                fail("alias refused instead of the engine call");
            }
        };
        try {
            ELNOTECEngine.setAlias("reader-1", callback);
            fail("alias set while the engine is not running");
        } catch (ELNOTECEngineNotRunningException expected) {
        }
        try {
            ELNOTECEngine.getAlias();
            fail("alias read while the engine is not running");
        } catch (ELNOTECEngineNotRunningException expected) {
        }

        startLoaded();
        List<String> answers = new ArrayList<>();
        ELNOTECEngine.setAlias("reader-1", new ELNOTECStatusCallback() {
            @Override
            public void onSuccess(String message) {
                answers.add(message);
            }

            @Override
            public void onFailure(String reason) {
                answers.add("failed: " + reason);
            }
        });
        assertEquals("[reader-1]", answers.toString());
        assertEquals("reader-1", ELNOTECEngine.getAlias());
    }

    @Test
    public void beaconRangedThroughBleManagerReachesTheScanListenerAndItsAction() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        List<IBeacon> scanned = new ArrayList<>();
        ELNOTECEngine.setIBeaconScanListener(scanned::addAll);
        List<String> ranged = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ranged.add(intent.getStringExtra(ROXConsts.EXTRA_RANGE_DATA));
            }
        }, new IntentFilter(ROXConsts.BEACON_RANGE_UPDATE));
        startLoaded();
        ELNOTECEngine.activateLocation();

        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15,
                0x2f, 0x23, 0x44, 0x54, (byte) 0xcf, 0x6d, 0x4a, 0x0f, (byte) 0xad, (byte) 0xf2, (byte) 0xf4, (byte) 0x91, 0x1b, (byte) 0xa9, (byte) 0xff, (byte) 0xa6,
                0x00, 0x01, 0x00, 0x07, (byte) 0xc5};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int period = 0; period < 2; period++) {
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, record);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        }

        assertFalse(scanned.isEmpty());
        assertEquals("2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6_1_7", scanned.get(0).getIBeaconName());
        assertTrue(RegionManager.getInstance().isInside("LOBBY"));
        assertFalse(ranged.isEmpty());
        JSONArray beacons = new JSONArray(ranged.get(0));
        assertEquals("LOBBY", beacons.getJSONObject(0).getString("id"));
        assertEquals("NEAR", beacons.getJSONObject(0).getString("proximity"));
        assertTrigger(awaitWebhook("NEAR-LOBBY"), "beacon", "LOBBY");
    }

    private void simulateLocation(double lat, double lon) {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void geofenceEnteredAndExitedFiresRegionEventsAndActions() throws Exception {
        startLoaded();
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);

        simulateLocation(46.0570, 14.5059);
        simulateLocation(46.0571, 14.5058);
        assertTrigger(awaitWebhook("ENTER-STADIUM"), "geofence", "STADIUM");
        assertTrue(RegionManager.getInstance().isInside("STADIUM"));
        assertNull(webhook("EXIT-STADIUM"));

        simulateLocation(46.0700, 14.5300);
        simulateLocation(46.0710, 14.5310);
        assertTrigger(awaitWebhook("EXIT-STADIUM"), "geofence", "STADIUM");
        assertFalse(RegionManager.getInstance().isInside("STADIUM"));

        List<ActionTriggerEvent> stadiumEvents = new ArrayList<>();
        for (ROXEventInfo event : events()) {
            if ("STADIUM".equals(event.getELNOTECSignal().getId())) {
                assertEquals(SignalOriginType.GEOFENCE, event.getELNOTECSignal().getType());
                stadiumEvents.add(event.getELNOTECAction().getTriggerEvent());
            }
        }
        assertTrue(stadiumEvents.toString(), stadiumEvents.contains(ActionTriggerEvent.ENTRY));
        assertTrue(stadiumEvents.toString(), stadiumEvents.contains(ActionTriggerEvent.EXIT));
    }

    private void connectWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("00:0a:95:9d:68:16");
        shadowOf(info).setRssi(-55);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        idle();
    }

    @Test
    public void wifiConnectionEntersTheWifiRegion() throws Exception {
        startLoaded();
        connectWifi("Office");

        assertTrigger(awaitWebhook("OFFICE-WIFI"), "wifi", "Office");
        ROXEventInfo entered = events().get(events().size() - 1);
        assertEquals("Office", entered.getELNOTECSignal().getId());
        assertEquals(SignalOriginType.WIFI, entered.getELNOTECSignal().getType());
        assertEquals(ActionTriggerEvent.ENTRY, entered.getELNOTECAction().getTriggerEvent());
    }

    @Test
    public void postedWebhookNotifiesAndItsNotificationOpensTheFullscreenActivity() throws Exception {
        startLoaded();
        connectWifi("Office");
        awaitWebhook("OFFICE-WIFI");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Office", shadowOf(notification).getContentTitle().toString());

        notification.contentIntent.send();
        idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(ELNOTECIntentLauncher.class.getName(), launch.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(ELNOTECIntentLauncher.class, launch).setup().get();
        Intent target = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), target.getComponent().getClassName());
        JSONObject message = new JSONObject(target.getStringExtra(ROXConsts.EXTRA_MESSAGE_DATA));
        assertEquals("Office", message.getString("trigger"));
        assertEquals("webhook", new JSONObject(message.getString("action")).getString("action"));

        Activity fullscreen = Robolectric.buildActivity(FullscreenActivity.class, target).setup().get();
        assertNotNull(fullscreen.findViewById(com.elnotec.R.id.fullscreen_content));
    }

    @Test
    public void webhookAnsweredAfterTheEngineStoppedIsBroadcastWithoutRestartingIt() throws Exception {
        startLoaded();
        List<Intent> posted = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                posted.add(intent);
            }
        }, new IntentFilter("com.elnotec.sdk.webhook_posted"));
        connectWifi("Office");
        ELNOTECEngine.stop();

        await(() -> !posted.isEmpty());
        assertNull(ActionManager.instance);
    }

    @Test
    public void uploadsLogsWithVisitMetadataAndWifiEvents() throws Exception {
        startLoaded();
        ELNOTECEngine.addVisitMetadata("section", "sports");
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        simulateLocation(45.5470, 13.7290);
        connectWifi("Office");

        await(() -> !server.logs.isEmpty());
        JsonObject logs = server.logs.get(0).body;
        assertEquals(APP_ID, server.logs.get(0).applicationId);
        JsonObject visit = logs.getAsJsonArray("visit_metadata").get(0).getAsJsonObject();
        assertEquals("string", visit.get("type").getAsString());
        assertEquals("sports", visit.get("value").getAsString());
        JsonObject place = logs.getAsJsonArray("wifi_events").get(0).getAsJsonObject();
        assertEquals(45.547, place.get("lat").getAsDouble(), 1e-6);
        JsonArray wifi = place.getAsJsonArray("events");
        assertEquals("connected", wifi.get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("Office", wifi.get(0).getAsJsonObject().get("ssid").getAsString());
    }

    @Test
    public void registersWithGcmWhenTheEngineStarts() throws Exception {
        PushServer push = PushServer.start();
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.RECEIVE");
        startLoaded();

        await(() -> GcmRegistration.getRegistrationId(app) != null);
        assertEquals(1, push.registrations.size());
        String key = push.registrations.keySet().iterator().next();
        assertTrue(key, key.startsWith(app.getPackageName() + "/YOUR_GCM_SENDER_ID/"));
        assertEquals(push.registrations.get(key), GcmRegistration.getRegistrationId(app));
    }

    private static GeofenceRegion stadium() throws Exception {
        return new GeofenceRegion(new JSONObject("{\"type\":\"geofence\",\"id\":\"STADIUM\",\"name\":\"Stadium\","
                + "\"location\":{\"lat\":46.0569,\"lon\":14.5058,\"radius\":200},\"meta\":{\"tags\":[]}}"));
    }

    @Test
    public void dwellActionEnteredTwiceDoesNotFireAfterTheExit() throws Exception {
        DwellAction dwell = new DwellAction(new JSONObject("{\"id\":\"DWELL-STADIUM\",\"event\":\"dwell_inside\","
                + "\"action_type\":\"webhook\",\"signals\":[\"STADIUM\"],\"required_dwell\":60}"));
        GeofenceRegion stadium = stadium();
        List<String> fired = new ArrayList<>();
        dwell.tryFire(new RegionEvent(stadium, SignalEventType.ENTRY), () -> fired.add("first"));
        dwell.tryFire(new RegionEvent(stadium, SignalEventType.ENTRY), () -> fired.add("second"));
        dwell.tryFire(new RegionEvent(stadium, SignalEventType.EXIT), () -> fired.add("exit"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        assertTrue(fired.toString(), fired.isEmpty());
    }

    @Test
    public void actionScheduleIsReadInUtc() throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String since = utc.format(new java.util.Date(System.currentTimeMillis() - 3_600_000L));
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Action scheduled = new EntryAction(new JSONObject("{\"id\":\"ENTER-STADIUM\",\"event\":\"entry\","
                    + "\"action_type\":\"webhook\",\"signals\":[\"STADIUM\"],\"schedule\":{\"s\":\"" + since + "\"}}"));
            assertTrue(scheduled.isActive());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void roxLocationKeepsItsDataThroughAParcelAndReportsItsAge() throws Exception {
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.0569);
        fix.setLongitude(14.5058);
        fix.setTime(System.currentTimeMillis() - 30_000L);
        RoxLocation location = new RoxLocation(fix);

        assertEquals(30, location.toJson().getDouble("age"), 5);

        Parcel parcel = Parcel.obtain();
        location.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        RoxLocation read = RoxLocation.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(location.correlationId, read.correlationId);
        assertEquals(46.0569, read.getLatitude(), 1e-9);
        assertEquals(14.5058, read.sourceLocation.getLongitude(), 1e-9);
    }

    @Test
    public void webviewActivityShowsThePageBelowItsCloseBar() throws Exception {
        Intent intent = new Intent(app, ROXWebviewActivity.class)
                .putExtra(ROXConsts.EXTRA_MESSAGE_DATA, "{\"message_url\":\"" + ElnotecServer.baseUrl() + "/\"}");
        Activity activity = Robolectric.buildActivity(ROXWebviewActivity.class, intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View page = layout.getChildAt(0);
        View bar = layout.getChildAt(1);

        // the page is laid out below the bar: its below-rule names the bar
        int below = ((RelativeLayout.LayoutParams) page.getLayoutParams()).getRule(RelativeLayout.BELOW);
        assertSame(bar, layout.findViewById(below));
    }
}
