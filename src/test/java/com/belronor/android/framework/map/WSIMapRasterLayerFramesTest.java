package com.belronor.android.framework.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.belronor.android.framework.map.settings.rasterlayer.RasterLayerSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.map.WeatherLayersServer;

/**
 * A raster layer's frames on the map, loaded from the weather tile stand-in (stubs/data/weather-layers) and stepped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WSIMapRasterLayerFramesTest {

    private static final String FRAMES = "https://weather-layers.example/swarmweb/valid_frames?products={product}&format=json";
    private static final String TILES = "https://weather-layers.example/swarmweb/tile/{product}/{time}/{z}/{x}/{y}.png";

    private final Executor executor = Executors.newSingleThreadExecutor();
    private final List<long[]> frames = new ArrayList<>();
    private boolean failed;
    private GoogleMap map;

    private final WSIMapRasterLayerFrames.Listener listener = new WSIMapRasterLayerFrames.Listener() {
        @Override
        public void onFrameChanged(int frame, int count, long timestamp) {
            frames.add(new long[]{frame, count, timestamp});
        }

        @Override
        public void onFramesFailed() {
            failed = true;
        }
    };

    @Before
    public void setUp() throws Exception {
        WeatherLayersServer.start();
        new MapView(RuntimeEnvironment.getApplication()).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WSIMapRasterLayer layer(String product, boolean future) {
        return new WSIMapRasterLayer("Radar", product, Collections.singletonMap("tesseraId", "0794"), FRAMES, TILES, 0,
                true, future, new RasterLayerSettings());
    }

    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int visibleFrame(List<TileOverlay> overlays) {
        int visible = -1;
        for (int i = 0; i < overlays.size(); i++) {
            if (overlays.get(i).isVisible()) {
                assertEquals("one frame visible", -1, visible);
                visible = i;
            }
        }
        return visible;
    }

    @Test
    public void framesLoadShowTheNewestAndLoop() throws Exception {
        WSIMapRasterLayerFrames layerFrames = new WSIMapRasterLayerFrames(map, layer("radar0794", false), listener);
        layerFrames.setTransparencyPercent(30);
        layerFrames.load(executor);
        await(() -> !frames.isEmpty());

        List<TileOverlay> overlays = map.getTileOverlays();
        assertEquals(6, overlays.size());
        assertEquals(5, visibleFrame(overlays));
        assertEquals(0.3f, overlays.get(0).getTransparency(), 0f);
        assertEquals(5, frames.get(0)[0]);
        assertEquals(6, frames.get(0)[1]);
        assertTrue(frames.get(0)[2] <= System.currentTimeMillis());
        assertEquals(0, frames.get(0)[2] % 300000);

        Tile tile = overlays.get(5).getTileProvider().getTile(36, 49, 7);
        assertEquals('P', tile.data[1]);

        layerFrames.setDataDisplayMode(WSIMapRasterLayerDataDisplayMode.LOOPING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WSIMapRasterLayerFrames.FRAME_INTERVAL_MILLIS));
        assertEquals(0, visibleFrame(overlays));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WSIMapRasterLayerFrames.FRAME_INTERVAL_MILLIS));
        assertEquals(1, visibleFrame(overlays));
        long step = frames.get(frames.size() - 1)[2] - frames.get(frames.size() - 2)[2];
        assertEquals(300000, step);

        layerFrames.setDataDisplayMode(WSIMapRasterLayerDataDisplayMode.STATIC);
        assertEquals(5, visibleFrame(overlays));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(5, visibleFrame(overlays));

        layerFrames.remove();
        assertTrue(map.getTileOverlays().isEmpty());
    }

    @Test
    public void futureModeShowsTheForecastFrames() throws Exception {
        WSIMapRasterLayerFrames layerFrames = new WSIMapRasterLayerFrames(map, layer("forecastradar", true), listener);
        layerFrames.setTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode.FUTURE);
        layerFrames.load(executor);
        await(() -> !frames.isEmpty());

        assertEquals(4, map.getTileOverlays().size());
        assertEquals(0, visibleFrame(map.getTileOverlays()));
        assertTrue(frames.get(0)[2] > System.currentTimeMillis());

        layerFrames.setTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode.PAST);
        assertEquals(2, map.getTileOverlays().size());
        assertEquals(1, visibleFrame(map.getTileOverlays()));
    }

    @Test
    public void unknownProductFails() throws Exception {
        new WSIMapRasterLayerFrames(map, layer("nosuchproduct", false), listener).load(executor);
        await(() -> failed);
        assertTrue(map.getTileOverlays().isEmpty());
        assertFalse(frames.size() > 0);
    }
}
