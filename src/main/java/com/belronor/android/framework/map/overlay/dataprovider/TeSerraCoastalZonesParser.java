package com.belronor.android.framework.map.overlay.dataprovider;

import android.graphics.Color;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.TextElementListener;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.belronor.android.framework.map.overlay.geodata.model.CoastalZoneBuilder;
import com.belronor.android.framework.map.overlay.geodata.model.GeoDataItemsFactory;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * COASTAL_ZONE elements: ZONE_ID, NAME, COLOR (#RRGGBB) and the outline as a GML polygon's outer
 * ring.
 */
class TeSerraCoastalZonesParser extends AbstractTeSerraGeoObjectsParser {

    private static final String E_COASTAL_ZONE = "COASTAL_ZONE";

    TeSerraCoastalZonesParser(final String overlayIdentifier, final String overlayCategoryIdentifier,
            final GeoDataType defaultGeoDataType, final boolean isDeclutteringEnabled) {
        super(overlayIdentifier, overlayCategoryIdentifier, defaultGeoDataType, isDeclutteringEnabled);
    }

    @Override
    protected void initGeoObjectElement(final Element geoObjectElementParent, final GeoDataType dataType) {
        final Element zoneElement = geoObjectElementParent.getChild(E_COASTAL_ZONE);
        final CoastalZoneBuilder builder = GeoDataItemsFactory.createCoastalZoneBuilder();
        final List<LatLng> outline = new ArrayList<LatLng>();
        final String[] separators = new String[2];

        zoneElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                for (LatLng point : outline) {
                    builder.addPolylineGeoPoint(point);
                }
                addParsedGeoObject(builder.setGeoDataType(dataType).build());
                builder.reset();
                outline.clear();
            }
        });
        zoneElement.getChild("ZONE_ID").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                builder.setZoneId(body.trim());
            }
        });
        zoneElement.getChild("NAME").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                builder.setName(body.trim());
            }
        });
        zoneElement.getChild("COLOR").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                try {
                    builder.setColor(Color.parseColor(body.trim()));
                } catch (IllegalArgumentException e) {
                    builder.setColor(Color.GRAY);
                }
            }
        });
        zoneElement.getChild(NS_GML, "polygonProperty").getChild(NS_GML, "Polygon")
                .getChild(NS_GML, "outerBoundaryIs").getChild(NS_GML, "LinearRing")
                .getChild(NS_GML, "coordinates").setTextElementListener(new TextElementListener() {
            @Override
            public void start(Attributes attributes) {
                separators[0] = attributes.getValue("", "ts");
                separators[1] = attributes.getValue("", "cs");
            }

            @Override
            public void end(String body) {
                parseCoordinates(outline, body, separators[0], separators[1]);
            }
        });
    }
}
