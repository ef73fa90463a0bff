package com.valteno.android.googlemapslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.map.WeatherLayersServer;

/**
 * Swarm overlays created by WDTSwarmManager as the WDT radar screen creates them, their frames from the weather tile
 * stand-in (stubs/servers/standin/map, data in stubs/data/weather-layers).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WDTSwarmManagerTest {

    private GoogleMap map;
    private final List<Calendar> dates = new ArrayList<>();
    private final List<int[]> progress = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();

    private final WDTSwarmOverlayListener listener = new WDTSwarmOverlayListener() {
        @Override
        public void onOverlayDateChanged(Calendar date) {
            dates.add(date);
        }

        @Override
        public void onOverlayFrameProcessed(int processed, int total) {
            progress.add(new int[]{processed, total});
        }

        @Override
        public void onOverlayCreationFailed(String error) {
            failures.add(error);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        WeatherLayersServer.start();
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        new MapView(context).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.9, -77.0), 6f));
        shadowOf(Looper.getMainLooper()).idle();
        WDTSwarmManager.getInstance().init(context, map, listener);
        WDTSwarmManager.getInstance().setAppId("wdt-test-app");
        WDTSwarmManager.getInstance().setAppKey("wdt-test-key");
    }

    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out " + failures, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void overlayShowsTheNewestFramesAsTilesAndFollowsOpacity() throws Exception {
        WDTSwarmOverlay overlay = WDTSwarmManager.getInstance().createOverlayWithBase("flood", "lowaltradarcontours");
        overlay.setOpacity(1.4f);
        await(() -> map.getTileOverlays().size() == 1);

        TileOverlay tiles = map.getTileOverlays().get(0);
        assertEquals(1f, tiles.getTransparency(), 0f);
        overlay.setOpacity(0.4f);
        assertEquals(0.4f, tiles.getTransparency(), 0f);
        assertEquals(1, dates.size());

        Tile tile = tiles.getTileProvider().getTile(18, 24, 6);
        assertNotNull(tile);
        assertEquals((byte) 0x89, tile.data[0]);
        assertEquals('P', tile.data[1]);
        assertTrue(failures.isEmpty());
    }

    @Test
    public void frameListModeComposesFramesIntoOneAnimatedGroundOverlay() throws Exception {
        WDTSwarmOverlay overlay = WDTSwarmManager.getInstance().createOverlayWithBase("winter", null);
        overlay.setMaxFrames(4);
        overlay.setUseFrameList(true);
        overlay.setOpacity(0.7f);
        await(() -> !progress.isEmpty() && progress.get(progress.size() - 1)[0] == 4);

        assertTrue(map.getTileOverlays().isEmpty());
        assertEquals(1, map.getGroundOverlays().size());
        GroundOverlay frames = map.getGroundOverlays().get(0);
        assertEquals(0.7f, frames.getTransparency(), 0f);
        assertTrue(frames.getBounds().contains(new LatLng(38.9, -77.0)));

        dates.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, dates.size());
        assertEquals(600000, dates.get(1).getTimeInMillis() - dates.get(0).getTimeInMillis());

        progress.clear();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.7, -74.0), 7f));
        overlay.onCameraChanged(map.getCameraPosition());
        await(() -> !progress.isEmpty() && progress.get(progress.size() - 1)[0] == 4);
        assertEquals(0, progress.get(0)[0]);
        assertTrue(map.getGroundOverlays().get(0).getBounds().contains(new LatLng(40.7, -74.0)));

        overlay.clear();
        assertTrue(map.getGroundOverlays().isEmpty());
    }

    @Test
    public void firstLayersTimesAreNotTakenForASecondLoad() throws Exception {
        WDTSwarmOverlay overlay = WDTSwarmManager.getInstance().createLowAltRadarOverlay();
        overlay.loadLayer("irsatellitegrid", "irsatellitegrid");
        LayerTimeMap firstTimes = new LayerTimeMap();
        firstTimes.putTimes("lowaltradarcontours", java.util.Arrays.asList("2026-12-17T08:00:00"));
        overlay.onFrameListLoaded(firstTimes);
        await(() -> map.getTileOverlays().size() == 1);

        assertEquals(1, dates.size());
        assertTrue(failures.isEmpty());
    }

    @Test
    public void refusedOverlays() throws Exception {
        assertNull(WDTSwarmManager.getInstance().createOverlayWithBase("flood", "radar"));

        WDTSwarmManager.getInstance().setAppKey(null);
        WDTSwarmManager.getInstance().createLowAltRadarOverlay();
        await(() -> !failures.isEmpty());
        assertEquals("Application id and/or key not provided.", failures.get(0));
        assertTrue(map.getTileOverlays().isEmpty());
    }

    @Test
    public void cacheCleanerStartedOnATileWorkerStillRuns() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        Thread worker = new Thread(() -> new PeriodicRunner(runs::incrementAndGet, 1000, 1000));
        worker.start();
        worker.join();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        await(() -> runs.get() == 1);
    }

    @Test
    public void cachedTileIsNotServedForAnotherStyle() {
        String time = "2026-12-17T08:00:00";
        assertTrue(TileDiskCache.writeToCache(new TileKey(18, 24, 6, "alerts", "warnings", time), new byte[]{1, 2}));
        assertNull(TileDiskCache.readFromCache(new TileKey(18, 24, 6, "alerts", "watches", time)));
        assertNull(TileDiskCache.readFromCache(new TileKey(18, 24, 6, "alerts", null, time)));
    }
}
