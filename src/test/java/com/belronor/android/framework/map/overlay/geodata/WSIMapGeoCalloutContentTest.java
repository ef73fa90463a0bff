package com.belronor.android.framework.map.overlay.geodata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belronor.android.framework.R;
import com.belronor.android.framework.exception.ConnectionException;
import com.belronor.android.framework.map.SDKType;
import com.belronor.android.framework.map.overlay.dataprovider.TeSerraGeoObjectsParserFactory;
import com.belronor.android.framework.map.overlay.geodata.model.EWSDStormCellDetails;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettings;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.map.settings.services.WSIMapServicesSettings;
import com.belronor.android.framework.settings.MeasurementUnitsSystem;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.map.RadarStatusServer;

/**
 * Callout contents: a storm cell's EWSD details loaded from the radar status stand-in (stubs/data/radar-status/ewsd)
 * and shown with the cell's description; buoy and tide station reports listed; a coastal zone's forecast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WSIMapGeoCalloutContentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private List<GeoOverlayItem> cells;

    private final WSIMapMeasurementUnitsSettings unitsSettings = new WSIMapMeasurementUnitsSettings();
    private final WSIMapSettingsHolder units = new WSIMapSettingsHolder() {
        @Override
        public SDKType getSDKType() {
            return SDKType.getTypeFromKey(null);
        }

        @Override
        public <T extends WSIMapSettings> T getSettings(Class<T> settingsType) {
            return settingsType.cast(unitsSettings);
        }
    };

    private static WSIMapSettingsHolder services(final String url, final String id) {
        return new WSIMapSettingsHolder() {
            @Override
            public SDKType getSDKType() {
                return SDKType.getTypeFromKey(null);
            }

            @Override
            public <T extends WSIMapSettings> T getSettings(Class<T> settingsType) {
                return settingsType.cast(new WSIMapServicesSettings(url, id));
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        RadarStatusServer.start();
        try (InputStream in = new FileInputStream("stubs/data/radar-status/overlays/stormcells.xml")) {
            cells = TeSerraGeoObjectsParserFactory.createParser(GeoDataType.STORM_CELLS, "Storm Cells", null, false, null)
                    .parse(in);
        }
    }

    @Test
    public void stormCellCalloutShowsItsLoadedDetails() throws Exception {
        WSIMapSettingsHolder settings = services("https://radar-status.example/201303/ewsd/", "demo");
        List<GeoOverlayItem> tapped = Collections.singletonList(cells.get(0));
        Object data = WSIMapGeoCalloutContentFactory.createDataLoader(GeoDataType.STORM_CELLS).loadData(settings, tapped);

        EWSDStormCellDetails details = (EWSDStormCellDetails) data;
        assertEquals(7.5f, details.getHotStormIndex(), 0f);
        assertEquals(1.75f, details.getMaxHailSize(), 0f);
        assertEquals(62f, details.getProbOfSevereHail(), 0f);

        WSIMapGeoCalloutContentView content = WSIMapGeoCalloutContentFactory.createViewProvider(GeoDataType.STORM_CELLS)
                .createContentView(context, settings, tapped, data, null, null);
        String text = ((TextView) content.getView()).getText().toString();
        assertTrue(text, text.startsWith("M7\n18.5 @ 70\u00b0\nHot storm index: 7.5\nMax hail size: 1.75"));
        assertTrue(text, text.endsWith("Prob. of severe hail: 62%\nMax dBZ: 64"));
    }

    private List<GeoOverlayItem> parse(GeoDataType type, String file) throws Exception {
        try (InputStream in = new FileInputStream("stubs/data/radar-status/overlays/" + file)) {
            return TeSerraGeoObjectsParserFactory.createParser(type, file, null, false, null).parse(in);
        }
    }

    private View row(GeoDataType type, List<GeoOverlayItem> items, int position) {
        View content = WSIMapGeoCalloutContentFactory.createViewProvider(type)
                .createContentView(context, units, items, null, null, null).getView();
        ListView list = (ListView) content.findViewById(android.R.id.list);
        assertEquals(items.size(), list.getAdapter().getCount());
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void buoyCalloutListsEachReportInTheMapUnits() throws Exception {
        List<GeoOverlayItem> buoys = parse(GeoDataType.BUOYS, "buoys.xml");
        assertTrue(buoys.get(0).supportsCallout());
        View first = row(GeoDataType.BUOYS, buoys, 0);
        assertEquals("44009 Delaware Bay", text(first, R.id.buoy_geo_callout_name));
        assertEquals("Time: 12/15/2026 Dec 15, 6:50 PM", text(first, R.id.buoy_geo_callout_date));
        assertEquals("Air temp: 41\u00b0F\nFeels like: 35\u00b0F\nDew point: 30\nHumidity: 64%\nWater temp: 48\u00b0F\n"
                + "Visibility: N/A\n", text(first, R.id.buoy_geo_callout_first_column));
        assertTrue(text(first, R.id.buoy_geo_callout_second_column).startsWith(
                "Wind: 17 mph\nGusts: 22 mph\nWave height: 4.3 ft\nDom. wave period: 6s\nPressure: 30.16 inHg\n"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.geo_callout_list_separator).getVisibility());

        unitsSettings.setMeasurementUnitsSystem(MeasurementUnitsSystem.METRIC);
        View last = row(GeoDataType.BUOYS, buoys, 1);
        assertTrue(text(last, R.id.buoy_geo_callout_first_column).startsWith("Air temp: 4\u00b0C\nFeels like: N/A\n"));
        assertEquals(View.GONE, last.findViewById(R.id.geo_callout_list_separator).getVisibility());
    }

    @Test
    public void tideCalloutTablesTheComingTides() throws Exception {
        View station = row(GeoDataType.TIDES, parse(GeoDataType.TIDES, "tides.xml"), 0);
        assertEquals("8518750 The Battery  -  40.70\u00b0 N/74.01\u00b0 W", text(station, R.id.tide_geo_callout_name));
        TableLayout table = (TableLayout) station.findViewById(R.id.tide_geocallout_table);
        assertEquals(4, table.getChildCount());
        assertEquals("Time", text(table.getChildAt(0), R.id.tide_geo_callout_time_column));
        assertEquals("Dec 16, 3:22 AM", text(table.getChildAt(2), R.id.tide_geo_callout_time_column));
        assertEquals("Low", text(table.getChildAt(2), R.id.tide_geo_callout_type_column));
        assertEquals("0.3 ft", text(table.getChildAt(2), R.id.tide_geo_callout_height_column));
    }

    @Test
    public void reusedTideRowListsOnlyTheNextStationsTides() throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("stubs/data/radar-status/overlays/tides.xml")), "UTF-8")
                .replace("</wfs:FeatureCollection>", "<gml:featureMember><TIDE_STATION><NAME>8531680 Sandy Hook</NAME>"
                        + "<TIDE><TIME>12/15/2026 20:58</TIME><TYPE>High</TYPE><HEIGHT>4.9</HEIGHT></TIDE>"
                        + "<gml:pointProperty><gml:Point><gml:coordinates>-74.009,40.467</gml:coordinates></gml:Point>"
                        + "</gml:pointProperty></TIDE_STATION></gml:featureMember></wfs:FeatureCollection>");
        List<GeoOverlayItem> stations = TeSerraGeoObjectsParserFactory.createParser(GeoDataType.TIDES, "tides.xml", null,
                false, null).parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        View battery = row(GeoDataType.TIDES, stations, 0);
        ListView list = (ListView) WSIMapGeoCalloutContentFactory.createViewProvider(GeoDataType.TIDES)
                .createContentView(context, units, stations, null, null, null).getView().findViewById(android.R.id.list);
        View sandyHook = list.getAdapter().getView(1, battery, list);
        TableLayout table = (TableLayout) sandyHook.findViewById(R.id.tide_geocallout_table);
        assertEquals(2, table.getChildCount());
        assertEquals("4.9 ft", text(table.getChildAt(1), R.id.tide_geo_callout_height_column));
    }

    @Test
    public void coastalZoneCalloutShowsItsLoadedForecastInTheZoneColor() throws Exception {
        List<GeoOverlayItem> zones = parse(GeoDataType.COASTAL_ZONES, "coastal.xml");
        WSIMapSettingsHolder settings = services("https://radar-status.example/201303/ewsd/", "demo");
        Object forecast = WSIMapGeoCalloutContentFactory.createDataLoader(GeoDataType.COASTAL_ZONES).loadData(settings, zones);
        assertTrue(((String) forecast).startsWith("Small craft advisory in effect"));

        View content = WSIMapGeoCalloutContentFactory.createViewProvider(GeoDataType.COASTAL_ZONES)
                .createContentView(context, settings, zones, forecast, null, null).getView();
        assertEquals(forecast, text(content, R.id.geo_callout_costal_desc));
        assertEquals(0x80FF8C00,
                ((ColorDrawable) content.findViewById(R.id.gc_coastal_row).getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) content.findViewById(R.id.geo_callout_costal_desc)).getCurrentTextColor());
        assertNull(WSIMapGeoCalloutContentFactory.createViewProvider(GeoDataType.COASTAL_ZONES)
                .createContentView(context, settings, zones, null, null, null));
    }

    @Test
    public void unknownStormOrMissingServiceLoadsNothing() throws Exception {
        WSIMapGeoCalloutContentDataLoader loader = WSIMapGeoCalloutContentFactory.createDataLoader(GeoDataType.STORM_CELLS);
        try {
            loader.loadData(services("https://radar-status.example/201303/ewsd/", "other"), cells);
            fail();
        } catch (ConnectionException e) {
            assertEquals(404, e.getResponseCode());
        }
        try {
            loader.loadData(services("", "demo"), cells);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("Service URL and service ID can't be empty"));
        }
    }
}
