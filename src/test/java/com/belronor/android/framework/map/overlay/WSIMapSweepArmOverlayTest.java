package com.belronor.android.framework.map.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.map.settings.rasterlayer.RasterLayerSettings;
import com.belronor.android.framework.map.settings.rasterlayer.SweepArmLength;
import com.belronor.android.framework.map.settings.rasterlayer.SweepArmLengthUnit;
import com.belronor.android.framework.map.settings.rasterlayer.SweepArmSpeed;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The sweep arm of a sweeping radar layer: it covers the radar's range, turns while on screen and follows the
 * transparency smart radar sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WSIMapSweepArmOverlayTest {

    private GoogleMap map;

    @Test
    public void sweepArmTurnsOverTheRadarRangeWhileOnScreen() {
        new MapView(RuntimeEnvironment.getApplication()).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        RasterLayerSettings settings = new RasterLayerSettings(true, new LatLng(38.975, -77.478),
                new SweepArmLength(SweepArmLengthUnit.KILOMETERS, 230), SweepArmSpeed.FAST, 0.6f, Color.GREEN);
        WSIMapSweepArmOverlay sweepArm = new WSIMapSweepArmOverlay(map);
        sweepArm.show(settings);

        GroundOverlay arm = map.getGroundOverlays().get(0);
        assertTrue(arm.getBounds().contains(new LatLng(41.0, -77.478)));
        assertFalse(arm.getBounds().contains(new LatLng(41.1, -77.478)));
        assertEquals(0.6f, arm.getTransparency(), 0f);

        LatLngBounds onScreen = new LatLngBounds(new LatLng(37, -80), new LatLng(41, -75));
        sweepArm.update(onScreen, 1080, 1080);
        BitmapDescriptor first = arm.getImage();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SweepArmSpeed.FAST.getTurnPeriodMillis() / 36));
        assertNotSame(first, arm.getImage());

        settings.setSweepArmTransparency(1.0f);
        sweepArm.update(new LatLngBounds(new LatLng(10, 10), new LatLng(12, 12)), 1080, 1080);
        assertEquals(1.0f, arm.getTransparency(), 0f);
        BitmapDescriptor stopped = arm.getImage();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(stopped, arm.getImage());

        sweepArm.show(new RasterLayerSettings());
        assertTrue(map.getGroundOverlays().isEmpty());
    }
}
