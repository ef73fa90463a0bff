package com.belronor.android.framework.map.overlay.dataprovider;

import android.sax.Element;
import android.sax.RootElement;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.belronor.android.framework.map.overlay.geodata.model.GeoDataCollectionBuilder;
import com.belronor.android.framework.map.overlay.geodata.model.GeoDataItemsFactory;
import com.belronor.android.framework.map.overlay.geodata.model.GeoObject;
import com.belronor.android.framework.map.overlay.geodata.model.GeoObjectBuilder;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parser of a TeSerra GML feature collection: each gml:featureMember of the root holds the geo
 * objects the subclass reads. Not thread safe: one parse at a time.
 */
public abstract class AbstractTeSerraGeoObjectsParser {

    static final String NS_GML = "http://www.opengis.net/gml";
    private static final String NS_WFS = "http://www.opengis.net/wfs";
    private static final String E_FEATURE_MEMBER = "featureMember";
    private static final String DEFAULT_COORDINATES_SEPARATOR = ",";
    private static final String DEFAULT_TUPLES_SEPARATOR = " ";

    private final GeoDataType mDefaultGeoDataType;
    private final boolean mIsDeclutteringEnabled;

    private GeoDataCollectionBuilder mCollectionBuilder;

    AbstractTeSerraGeoObjectsParser(final String overlayIdentifier, final String overlayCategoryIdentifier,
            final GeoDataType defaultGeoDataType, final boolean isDeclutteringEnabled) {
        mDefaultGeoDataType = defaultGeoDataType;
        mIsDeclutteringEnabled = isDeclutteringEnabled;
    }

    protected abstract void initGeoObjectElement(Element geoObjectElementParent, GeoDataType dataType);

    protected RootElement createRootElement() {
        return new RootElement(NS_WFS, "FeatureCollection");
    }

    protected GeoDataCollectionBuilder createGeoDataCollectionBuilder(final boolean isDeclutteringEnabled) {
        return isDeclutteringEnabled ? GeoDataItemsFactory.createDeclutteringGeoDataCollectionBuilder()
                : GeoDataItemsFactory.createGeoDataCollectionBuilder();
    }

    /**
     * Reads the whole document and returns its objects as overlay items, in document order.
     */
    public List<GeoOverlayItem> parse(final InputStream in) throws IOException {
        mCollectionBuilder = createGeoDataCollectionBuilder(mIsDeclutteringEnabled);
        final RootElement root = createRootElement();
        initGeoObjectElement(root.getChild(NS_GML, E_FEATURE_MEMBER), mDefaultGeoDataType);
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            final XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(root.getContentHandler());
            reader.parse(new InputSource(in));
        } catch (SAXException e) {
            throw new IOException("Malformed geo data", e);
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
        return mCollectionBuilder.build();
    }

    protected void addParsedGeoObject(final GeoObject geoObject) {
        mCollectionBuilder.addGeoObject(geoObject);
    }

    /**
     * Reads a gml:coordinates text: tuples "x,y" (longitude first) split by the tuple separator.
     * Null separators mean the GML defaults, "," and " ". Malformed tuples are skipped.
     */
    protected void parseCoordinates(final List<LatLng> points, final String body, final String tuplesSeparator,
            final String coordinatesSeparator) {
        if (TextUtils.isEmpty(body)) {
            return;
        }
        final String ts = TextUtils.isEmpty(tuplesSeparator) ? DEFAULT_TUPLES_SEPARATOR : tuplesSeparator;
        final String cs = TextUtils.isEmpty(coordinatesSeparator) ? DEFAULT_COORDINATES_SEPARATOR
                : coordinatesSeparator;
        final String tuplesPattern = " ".equals(ts) ? "\\s+" : java.util.regex.Pattern.quote(ts);
        for (String tuple : body.trim().split(tuplesPattern)) {
            final String[] coordinates = tuple.trim().split(java.util.regex.Pattern.quote(cs));
            if (coordinates.length >= 2) {
                try {
                    points.add(new LatLng(Double.parseDouble(coordinates[1].trim()),
                            Double.parseDouble(coordinates[0].trim())));
                } catch (NumberFormatException e) {
                    // skipped
                }
            }
        }
    }

    /**
     * The object's position is the first point of its gml:pointProperty/gml:Point.
     */
    protected void initBuilderElement(final Element geoObjectElement, final GeoObjectBuilder builder) {
        final Element coordinates = geoObjectElement.getChild(NS_GML, "pointProperty").getChild(NS_GML, "Point")
                .getChild(NS_GML, "coordinates");
        final String[] separators = new String[2];
        coordinates.setTextElementListener(new android.sax.TextElementListener() {
            @Override
            public void start(final org.xml.sax.Attributes attributes) {
                separators[0] = attributes.getValue("", "ts");
                separators[1] = attributes.getValue("", "cs");
            }

            @Override
            public void end(final String body) {
                final List<LatLng> points = new ArrayList<LatLng>(1);
                parseCoordinates(points, body, separators[0], separators[1]);
                if (!points.isEmpty()) {
                    builder.setPosition(points.get(0));
                }
            }
        });
    }
}
