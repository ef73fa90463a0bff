package com.belronor.android.framework.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.WSIMapView;
import com.belronor.android.framework.map.settings.rasterlayer.SweepArmLength;
import com.belronor.android.framework.map.settings.rasterlayer.SweepArmLengthUnit;
import com.belronor.android.framework.map.settings.rasterlayer.SweepArmSpeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.map.RadarStatusServer;

/**
 * Smart radar's radar sites: their status polled from the radar status stand-in (stubs/data/radar-status/demo/radar)
 * for the registered sites, kept across runs; the map view's radar layers need an SDK key enabling Smart Radar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RadarStatusManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<RadarStatusManager> managers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getStringExtra(RadarStatusManager.INTENT_RADAR_STATUS_EXTRA));
        }
    };

    @Before
    public void setUp() throws Exception {
        RadarStatusServer.start();
        for (String id : Arrays.asList("0856", "0854", "0860", "0862")) {
            RadarStatusManager.addRadarAttributes(id, "Site " + id, SweepArmSpeed.FAST, 0.6f, Color.GREEN);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter(RadarStatusManager.INTENT_RADAR_STATUS));
    }

    @After
    public void tearDown() {
        for (RadarStatusManager manager : managers) {
            manager.stop();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private RadarStatusManager start(String memberId) {
        RadarStatusManager manager = new RadarStatusManager(context, memberId, "radar");
        managers.add(manager);
        manager.start();
        return manager;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void statusOfTheRegisteredSitesIsPolledKeptAndRestored() throws Exception {
        RadarStatusManager manager = start("demo");
        await(() -> broadcasts.contains(RadarStatusManager.RADAR_STATUS_CHANGED));

        Map<String, RadarStatus> status = manager.getRadarStatusSet();
        assertEquals(new HashSet<>(Arrays.asList("0856", "0854", "0860", "0862")), status.keySet());
        RadarStatus sterling = status.get("0856");
        assertEquals("KLWX Sterling", sterling.site);
        assertEquals(new LatLng(38.975, -77.478), sterling.center);
        assertEquals(230, sterling.rangeKm);
        assertTrue(sterling.isOnline());
        assertFalse(status.get("0860").isOnline());
        assertTrue(sterling.getBounds(true, 0).contains(new LatLng(40.5, -77.478)));
        assertFalse(sterling.getBounds(true, 0).contains(new LatLng(41.2, -77.478)));

        broadcasts.clear();
        RadarStatusManager restarted = start("demo");
        await(() -> broadcasts.size() == 2);
        assertEquals(Arrays.asList(RadarStatusManager.RADAR_STATUS_READY, RadarStatusManager.RADAR_STATUS_READY),
                broadcasts);
        assertEquals(status, restarted.getRadarStatusSet());
    }

    @Test
    public void unknownMapGivesNoStatus() throws Exception {
        RadarStatusManager manager = start("nobody");
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.isEmpty());
        assertTrue(manager.getRadarStatusSet().isEmpty());
    }

    @Test
    public void radarLayersOfTheMapViewNeedTheSmartRadarKey() throws Exception {
        WSIMapView.setRadarIds(new HashSet<>(Arrays.asList("0856", "0854")));
        final WSIMapView view = new WSIMapView(context);
        view.setMemberIdAndMapId("demo", "radar");
        final List<GoogleMap> ready = new ArrayList<>();
        view.setOnMapReadyCallback(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                ready.add(googleMap);
            }
        });
        view.onCreate(null);
        await(() -> !ready.isEmpty());

        assertTrue(view.isReady());
        assertNotNull(view.getRadarStatusManager());
        assertTrue(view.getWSIMap().getAvailableRasterLayers().isEmpty());
        assertTrue(view.getWSIMap().getAvailableGeoOverlays().isEmpty());
        assertNull(view.setActiveRadarLayer("0856", "KLWX", new LatLng(38.975, -77.478),
                new SweepArmLength(SweepArmLengthUnit.KILOMETERS, 230), SweepArmSpeed.FAST, 0.6f, Color.GREEN));
        assertNull(view.getWSIMap().getActiveRasterLayer());
        view.onDestroy();
    }
}
