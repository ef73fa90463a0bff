package com.belronor.android.framework.map.overlay.dataprovider;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;

import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.belronor.android.framework.map.overlay.geodata.model.GeoDataItemsFactory;
import com.belronor.android.framework.map.overlay.geodata.model.TideBuilder;

/**
 * TIDE_STATION elements: NAME, then one TIDE (TIME, TYPE, HEIGHT) per coming tide.
 */
class TeSerraTidesParser extends AbstractTeSerraGeoObjectsParser {

    private static final String E_TIDE_STATION = "TIDE_STATION";
    private static final String E_NAME = "NAME";
    private static final String E_TIDE = "TIDE";
    private static final String E_TIME = "TIME";
    private static final String E_TYPE = "TYPE";
    private static final String E_HEIGHT = "HEIGHT";

    TeSerraTidesParser(final String overlayIdentifier, final String overlayCategoryIdentifier,
            final GeoDataType defaultGeoDataType, final boolean isDeclutteringEnabled) {
        super(overlayIdentifier, overlayCategoryIdentifier, defaultGeoDataType, isDeclutteringEnabled);
    }

    @Override
    protected void initGeoObjectElement(final Element geoObjectElementParent, final GeoDataType dataType) {
        final Element stationElement = geoObjectElementParent.getChild(E_TIDE_STATION);
        final TideBuilder builder = GeoDataItemsFactory.createTideBuilder();
        final String[] tide = new String[3];

        stationElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                addParsedGeoObject(builder.setGeoDataType(dataType).build());
                builder.reset();
            }
        });
        stationElement.getChild(E_NAME).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                builder.setName(body.trim());
            }
        });

        final Element tideElement = stationElement.getChild(E_TIDE);
        tideElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                builder.addTide(tide[0], tide[1], tide[2]);
                tide[0] = null;
                tide[1] = null;
                tide[2] = null;
            }
        });
        final String[] names = {E_TIME, E_TYPE, E_HEIGHT};
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            tideElement.getChild(names[i]).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    tide[index] = body.trim();
                }
            });
        }

        initBuilderElement(stationElement, builder);
    }
}
