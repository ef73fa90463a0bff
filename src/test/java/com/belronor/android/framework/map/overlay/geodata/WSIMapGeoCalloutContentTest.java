package com.belronor.android.framework.map.overlay.geodata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import com.belronor.android.framework.exception.ConnectionException;
import com.belronor.android.framework.map.SDKType;
import com.belronor.android.framework.map.overlay.dataprovider.TeSerraGeoObjectsParserFactory;
import com.belronor.android.framework.map.overlay.geodata.model.EWSDStormCellDetails;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettings;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.map.settings.services.WSIMapServicesSettings;

import java.io.FileInputStream;
import java.io.InputStream;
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
 * A storm cell's callout: its EWSD details loaded from the radar status stand-in (stubs/data/radar-status/ewsd) and
 * shown with the cell's description.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WSIMapGeoCalloutContentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private List<GeoOverlayItem> cells;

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
        assertEquals(-35f, details.getMixedLayerCIN(), 0f);
        assertEquals(37f, details.getTotalCGLightningStrikes(), 0f);

        WSIMapGeoCalloutContentView content = WSIMapGeoCalloutContentFactory.createViewProvider(GeoDataType.STORM_CELLS)
                .createContentView(context, settings, tapped, data, null, null);
        String text = ((TextView) content.getView()).getText().toString();
        assertTrue(text, text.startsWith("M7\n18.5 @ 70\u00b0\nHot storm index: 7.5\nMax hail size: 1.75"));
        assertTrue(text, text.endsWith("Prob. of severe hail: 62%\nMax dBZ: 64"));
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
