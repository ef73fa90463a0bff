package com.belronor.android.framework.map;

import android.content.Context;

import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.belronor.android.framework.map.settings.rasterlayer.RasterLayerSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The map configuration the SDK key selects: the services, the raster layers and the geo
 * overlays. Each layer and overlay is of the kind "weather" or "traffic"; only the kinds the SDK
 * key enables are kept.
 *
 * <pre>
 * &lt;MapConfig servicesUrl="..." serviceId="..." framesUrl="...{product}..." tileUrl="...{product}/{time}/{z}/{x}/{y}..."&gt;
 *   &lt;RasterLayer name="Radar" kind="weather" product="radar" tesseraId="0794" legend="drawable name"
 *       looping="true" future="false"/&gt;
 *   &lt;GeoOverlay name="Fronts" kind="weather" type="WEATHER_FRONTS" url="..." categoryBased="false"
 *       location="false"/&gt;
 * &lt;/MapConfig&gt;
 * </pre>
 */
class WSIMapConfig {

    private static final String KIND_WEATHER = "weather";
    private static final String KIND_TRAFFIC = "traffic";

    String servicesUrl;
    String serviceId;
    String framesUrl;
    String tileUrl;
    final List<WSIMapRasterLayer> rasterLayers = new ArrayList<WSIMapRasterLayer>();
    final List<WSIMapGeoOverlay> geoOverlays = new ArrayList<WSIMapGeoOverlay>();

    /**
     * A config allowing nothing, used until the real one is loaded.
     */
    static WSIMapConfig empty() {
        return new WSIMapConfig();
    }

    static WSIMapConfig parse(final Context context, final byte[] xml, final SDKType sdkType) throws IOException {
        final WSIMapConfig config = new WSIMapConfig();
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.newSAXParser().parse(new InputSource(new ByteArrayInputStream(xml)), new DefaultHandler() {
                @Override
                public void startElement(final String uri, final String localName, final String qName,
                        final Attributes attributes) {
                    if ("MapConfig".equals(qName)) {
                        config.servicesUrl = attributes.getValue("servicesUrl");
                        config.serviceId = attributes.getValue("serviceId");
                        config.framesUrl = attributes.getValue("framesUrl");
                        config.tileUrl = attributes.getValue("tileUrl");
                    } else if ("RasterLayer".equals(qName) && isEnabled(attributes.getValue("kind"), sdkType)) {
                        final Map<String, String> parameters = new HashMap<String, String>();
                        if (attributes.getValue("tesseraId") != null) {
                            parameters.put(WSIMapRasterLayer.PARAM_TESSERA_ID, attributes.getValue("tesseraId"));
                        }
                        final String legend = attributes.getValue("legend");
                        final int legendResId = legend == null ? 0
                                : context.getResources().getIdentifier(legend, "drawable", context.getPackageName());
                        config.rasterLayers.add(new WSIMapRasterLayer(attributes.getValue("name"),
                                attributes.getValue("product"), parameters, config.framesUrl, config.tileUrl,
                                legendResId, "true".equals(attributes.getValue("looping")),
                                "true".equals(attributes.getValue("future")), new RasterLayerSettings()));
                    } else if ("GeoOverlay".equals(qName) && isEnabled(attributes.getValue("kind"), sdkType)) {
                        config.geoOverlays.add(new WSIMapGeoOverlay(attributes.getValue("name"),
                                GeoDataType.valueOf(attributes.getValue("type")), attributes.getValue("url"),
                                "true".equals(attributes.getValue("categoryBased")),
                                "true".equals(attributes.getValue("location"))));
                    }
                }
            });
        } catch (Exception e) {
            throw new IOException("Malformed map configuration", e);
        }
        return config;
    }

    private static boolean isEnabled(final String kind, final SDKType sdkType) {
        if (KIND_TRAFFIC.equals(kind)) {
            return sdkType.isTrafficDataEnabled();
        }
        return KIND_WEATHER.equals(kind) && sdkType.isWeatherDataEnabled();
    }

    List<WSIMapRasterLayer> getRasterLayers() {
        return Collections.unmodifiableList(rasterLayers);
    }
}
