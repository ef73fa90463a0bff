package com.belronor.android.framework.map.overlay.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.map.SDKType;
import com.belronor.android.framework.map.overlay.MercatorWSIMapProjection;
import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.belronor.android.framework.map.overlay.geodata.model.GeoObject;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.overlay.geodata.model.PolylineGeoOverlayItem;
import com.belronor.android.framework.map.overlay.geodata.model.PressureCenterType;
import com.belronor.android.framework.map.overlay.geodata.model.StormCellBase;
import com.belronor.android.framework.map.overlay.geodata.model.TropicalModelTrackReportType;
import com.belronor.android.framework.map.overlay.geodata.model.WeatherFrontType;
import com.belronor.android.framework.map.settings.WSIMapSettings;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.map.settings.geodata.GeoOverlayFilter;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.settings.MeasurementUnitsSystem;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

/**
 * Each geo overlay kind parsed from its stand-in data file (stubs/data/radar-status/overlays), drawn onto an
 * overlay image and matched at points.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TeSerraGeoObjectsParsersTest {

    private static final String OVERLAYS = "stubs/data/radar-status/overlays/";
    private static final LatLngBounds EAST_COAST = new LatLngBounds(new LatLng(24, -96), new LatLng(46, -66));
    private static final int WIDTH = 600;

    private final Context context = RuntimeEnvironment.getApplication();
    private final WSIMapMeasurementUnitsSettings units = new WSIMapMeasurementUnitsSettings();
    private final WSIMapSettingsHolder settings = new WSIMapSettingsHolder() {
        @Override
        public SDKType getSDKType() {
            return SDKType.getTypeFromKey(null);
        }

        @Override
        public <T extends WSIMapSettings> T getSettings(Class<T> settingsType) {
            return settingsType.cast(units);
        }
    };
    private final RenderOverlayTaskCallback running = () -> false;
    private WSIMapProjection projection;

    @Before
    public void setUp() {
        projection = MercatorWSIMapProjection.obtain(WIDTH, EAST_COAST);
    }

    @After
    public void tearDown() {
        projection.release();
    }

    private List<GeoOverlayItem> parse(GeoDataType type, String file, GeoOverlayFilter filter) throws Exception {
        try (InputStream in = new FileInputStream(OVERLAYS + file)) {
            return TeSerraGeoObjectsParserFactory.createParser(type, file, null, true, filter).parse(in);
        }
    }

    private static LatLngBounds around(LatLng point, double halfDegrees) {
        return new LatLngBounds(new LatLng(point.latitude - halfDegrees, point.longitude - halfDegrees),
                new LatLng(point.latitude + halfDegrees, point.longitude + halfDegrees));
    }

    private ShadowCanvas draw(GeoOverlayItem item) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH / 2, WIDTH / 2, Bitmap.Config.ARGB_8888));
        item.draw(canvas, projection, 5, running, 0.5, settings, context);
        return shadowOf(canvas);
    }

    private static int paths(ShadowCanvas canvas, int color, Paint.Style style) {
        int count = 0;
        for (int i = 0; i < canvas.getPathPaintHistoryCount(); i++) {
            Paint paint = canvas.getDrawnPathPaint(i);
            if (paint.getColor() == color && paint.getStyle() == style) {
                count++;
            }
        }
        return count;
    }

    private boolean matches(GeoOverlayItem item, LatLng point) {
        return item.isInRegion(around(point, 0.2), projection, 5, context);
    }

    @Test
    public void weatherFrontsAndPressureCenters() throws Exception {
        List<GeoOverlayItem> items = parse(GeoDataType.WEATHER_FRONTS, "fronts.xml", null);
        assertEquals(5, items.size());
        GeoObject cold = items.get(0).getGeoObject();
        assertEquals(WeatherFrontType.COLD, cold.asWeatherFront().getType());
        assertEquals(new LatLng(36.0, -80.0), cold.asWeatherFront().getPoints().get(0));
        assertEquals(4, cold.asWeatherFront().getPoints().size());
        assertEquals(WeatherFrontType.WARM, items.get(1).getGeoObject().asWeatherFront().getType());
        assertEquals(WeatherFrontType.TROUGH, items.get(2).getGeoObject().asWeatherFront().getType());
        assertEquals(PressureCenterType.LOW, items.get(3).getGeoObject().asPressureCenter().getType());
        assertEquals(996, items.get(3).getGeoObject().asPressureCenter().getPressureMillibars());
        assertEquals(1032, items.get(4).getGeoObject().asPressureCenter().getPressureMillibars());

        ShadowCanvas coldFront = draw(items.get(0));
        int triangles = paths(coldFront, Color.BLUE, Paint.Style.FILL);
        assertTrue(triangles >= 3);
        assertTrue(paths(coldFront, Color.BLUE, Paint.Style.STROKE) >= triangles);
        assertEquals(coldFront.getPathPaintHistoryCount(), triangles + paths(coldFront, Color.BLUE, Paint.Style.STROKE));
        ShadowCanvas warmFront = draw(items.get(1));
        assertTrue(paths(warmFront, Color.RED, Paint.Style.FILL) >= 2);
        ShadowCanvas trough = draw(items.get(2));
        assertEquals(1, trough.getPathPaintHistoryCount());
        assertTrue(trough.getDrawnPathPaint(0).getPathEffect() != null);
        assertEquals(((PolylineGeoOverlayItem) items.get(2)).getLineColor(context), trough.getDrawnPathPaint(0).getColor());

        ShadowCanvas low = draw(items.get(3));
        assertEquals("L", low.getDrawnTextEvent(0).text);
        Point onScreen = screen(new LatLng(40.5, -74.0));
        assertEquals(onScreen.x / 2f, low.getDrawnTextEvent(0).x, 1f);

        assertTrue(matches(items.get(0), new LatLng(36.75, -79.0)));
        assertFalse(matches(items.get(0), new LatLng(44.0, -85.0)));
        assertTrue(matches(items.get(1), new LatLng(40.75, -72.5)));
        assertTrue(matches(items.get(3), new LatLng(40.5, -74.0)));
        assertFalse(matches(items.get(4), new LatLng(40.5, -74.0)));

        assertTrue(items.get(3).supportsCallout());
        assertTrue(items.get(3).getDescription(settings, context).contains("29.41 inHg"));
        units.setMeasurementUnitsSystem(MeasurementUnitsSystem.METRIC);
        assertTrue(items.get(3).getDescription(settings, context).startsWith("Pressure: 996 mb\nLatitude: 40.50"));
        assertNull(items.get(0).getDescription(settings, context));
    }

    private Point screen(LatLng position) {
        android.graphics.PointF point = new android.graphics.PointF();
        projection.toOnScreenCoordinates(position, point);
        return new Point(Math.round(point.x), Math.round(point.y));
    }

    @Test
    public void lightningKeepsTheStrikesTheFilterAccepts() throws Exception {
        List<GeoOverlayItem> all = parse(GeoDataType.LIGHTNING, "lightning.xml", null);
        assertEquals(3, all.size());
        List<GeoOverlayItem> items = parse(GeoDataType.LIGHTNING, "lightning.xml",
                geoObject -> EAST_COAST.contains(geoObject.getPosition()) && geoObject.getPosition().latitude > 30);
        assertEquals(2, items.size());
        assertEquals(new LatLng(38.90, -77.10), items.get(0).getGeoObject().asLightning().getPosition());
        assertEquals("+", draw(items.get(0)).getDrawnTextEvent(0).text);
        assertTrue(matches(items.get(1), new LatLng(39.3, -76.6)));
        assertFalse(matches(items.get(1), new LatLng(38.9, -77.1)));
        assertFalse(items.get(0).supportsCallout());
    }

    @Test
    public void tropicalModelTracks() throws Exception {
        List<GeoOverlayItem> items = parse(GeoDataType.TROPICAL_MODEL_TRACKS, "tropical.xml", null);
        assertEquals(2, items.size());
        GeoObject gfs = items.get(0).getGeoObject();
        assertEquals(TropicalModelTrackReportType.GFS, gfs.asTropicalModelTrack().getReportType());
        assertEquals("IRENE", gfs.asTropicalModelTrack().getStormName());
        assertEquals(4, gfs.asTropicalModelTrack().getPoints().size());
        assertEquals(new LatLng(35.0, -74.5), gfs.asTropicalModelTrack().getPoints().get(3));
        assertEquals(TropicalModelTrackReportType.HWRF, items.get(1).getGeoObject().asTropicalModelTrack().getReportType());
        assertEquals(3, items.get(1).getGeoObject().asTropicalModelTrack().getPoints().size());

        ShadowCanvas track = draw(items.get(0));
        assertEquals(1, track.getPathPaintHistoryCount());
        assertNotEquals(((PolylineGeoOverlayItem) items.get(1)).getLineColor(context), track.getDrawnPathPaint(0).getColor());
        assertEquals(((PolylineGeoOverlayItem) items.get(0)).getLineColor(context), track.getDrawnPathPaint(0).getColor());
        assertTrue(matches(items.get(0), new LatLng(29.75, -73.25)));
        assertFalse(matches(items.get(1), new LatLng(29.75, -73.25)));
    }

    @Test
    public void stormCells() throws Exception {
        List<GeoOverlayItem> items = parse(GeoDataType.STORM_CELLS, "stormcells.xml", null);
        assertEquals(2, items.size());
        StormCellBase cell = items.get(0).getGeoObject().asStormCellBase();
        assertEquals("M7", cell.getStormId());
        assertEquals(70f, cell.getDirection(), 0f);
        assertEquals(18.5f, cell.getSpeed(), 0f);
        assertEquals(1797360600000L, cell.getValidTime().getTime());
        assertEquals(GeoDataType.STORM_CELLS, cell.getGeoDataType());
        assertTrue(items.get(0).supportsCallout());
        assertTrue(items.get(0).getDescription(settings, context).startsWith("M7\n18.5 @ 70"));
        assertTrue(matches(items.get(1), new LatLng(39.95, -75.10)));
        assertFalse(matches(items.get(0), new LatLng(39.95, -75.10)));
    }

    @Test
    public void coastalZones() throws Exception {
        List<GeoOverlayItem> items = parse(GeoDataType.COASTAL_ZONES, "coastal.xml", null);
        assertEquals(1, items.size());
        assertEquals("ANZ450", items.get(0).getGeoObject().asCoastalZone().getZoneId());
        assertEquals(5, items.get(0).getGeoObject().asCoastalZone().getPoints().size());
        ShadowCanvas zone = draw(items.get(0));
        assertEquals(1, paths(zone, 0x60FF8C00, Paint.Style.FILL));
        assertEquals(1, paths(zone, 0xFFFF8C00, Paint.Style.STROKE));
        assertTrue(matches(items.get(0), new LatLng(40.0, -73.95)));
        assertFalse(matches(items.get(0), new LatLng(40.3, -74.3)));
    }
}
