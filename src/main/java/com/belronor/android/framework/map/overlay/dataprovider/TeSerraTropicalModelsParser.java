/*
 * Parses tropical model track features (WxFeature elements) into tropical model track objects.
 * Text listeners copy the storm number, storm name, report type and first and last valid dates
 * into a shared builder. The GML coordinates element is parsed into a point list, using separators
 * read from its cs and ts attributes. When the feature ends, the points are added to the builder
 * as a polyline, the object is built with the data type and added, and both the builder and the
 * list are cleared. Decluttering is always off for this parser.
 */
package com.belronor.android.framework.map.overlay.dataprovider;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.TextElementListener;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.belronor.android.framework.map.overlay.geodata.model.GeoDataCollectionBuilder;
import com.belronor.android.framework.map.overlay.geodata.model.GeoDataItemsFactory;
import com.belronor.android.framework.map.overlay.geodata.model.TropicalModelTrackBuilder;
import com.belronor.android.framework.map.overlay.geodata.model.TropicalModelTrackReportType;
import com.belronor.android.framework.utils.TypedWrapper;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

class TeSerraTropicalModelsParser extends AbstractTeSerraGeoObjectsParser {
    private static final String E_ROOT = "WxFeature";
    private static final String E_STORM_NUMB = "storm_numb";
    private static final String E_STORM_NAME = "storm_name";
    private static final String E_REPORT_TYPE = "report_typ";
    private static final String E_FIRST_VALID = "first_vali";
    private static final String E_LAST_VALID = "last_valid";

    TeSerraTropicalModelsParser(final String overlayIdentifier,
                                final String overlayCategoryIdentifier,
                                final GeoDataType defaultGeoDataType,
                                final boolean isDeclutteringEnabled) {
        // The isDeclutteringEnabled argument is ignored and false is always passed up.
        super(overlayIdentifier, overlayCategoryIdentifier, defaultGeoDataType, false);
    }

    @Override
    protected GeoDataCollectionBuilder createGeoDataCollectionBuilder(boolean isDeclutteringEnabled) {
        // NOTE: Text decluttering is non applicable for Tropical Models.
        return GeoDataItemsFactory.createGeoDataCollectionBuilder();
    }

    @Override
    protected void initGeoObjectElement(final Element geoObjectElementParent, final GeoDataType dataType) {
        final Element root = geoObjectElementParent.getChild(E_ROOT);
        final TropicalModelTrackBuilder builder = GeoDataItemsFactory.createTropicalModelBuilder();
        // TextElementListener's end() receives only the body, so the separators read from
        // attributes in start() are carried over to end() in this holder.
        final TypedWrapper<Pair<String, String>> wrapper = new TypedWrapper<>();
        // Points build up here while the feature is parsed and are moved into the builder only
        // when WxFeature ends.
        final List<LatLng> geoPoints = new ArrayList<LatLng>();
        root.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                for (LatLng point : geoPoints) {
                    builder.addPolylineGeoPoint(point);
                }
                // Every feature is added; unlike the storm-cell and front parsers there is no
                // filter or validity check.
                addParsedGeoObject(
                        builder.setGeoDataType(dataType).build()
                );
                builder.reset();
                // Clearing the list together with the builder keeps one track's points out of the
                // next track.
                geoPoints.clear();
            }
        });
        root.getChild(E_STORM_NUMB).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                builder.setStormNumber(body);
            }
        });
        root.getChild(E_STORM_NAME).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                builder.setStormName(body);
            }
        });
        root.getChild(E_REPORT_TYPE).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                builder.setReportType(TropicalModelTrackReportType.getReportTypeFromString(body));
            }
        });
        root.getChild(E_FIRST_VALID).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                builder.setFirstValidDate(body);
            }
        });
        root.getChild(E_LAST_VALID).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                builder.setLastValidDate(body);
            }
        });
        // Namespaced GML path lineStringProperty/LineString/coordinates; the element names must
        // match the GML namespace exactly or no listener fires.
        root.getChild("http://www.opengis.net/gml", "lineStringProperty").getChild("http://www.opengis.net/gml", "LineString")
                .getChild("http://www.opengis.net/gml", "coordinates").setTextElementListener(new TextElementListener() {
            @Override
            public void start(Attributes attributes) {
                // In GML, cs is the separator between values inside a tuple and ts the separator
                // between tuples; first holds cs and second holds ts.
                wrapper.value = new Pair<String, String>(
                        attributes.getValue("", "cs"),
                        attributes.getValue("", "ts")
                );
            }

            @Override
            public void end(String body) {
                // Passes ts before cs, the reverse of their order in the pair, and the shared
                // geoPoints list collects the parsed points.
                parseCoordinates(geoPoints, body, wrapper.value.second, wrapper.value.first);
            }
        });
    }
}
