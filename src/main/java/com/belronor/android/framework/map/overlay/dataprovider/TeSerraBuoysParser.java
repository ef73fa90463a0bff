package com.belronor.android.framework.map.overlay.dataprovider;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;

import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.belronor.android.framework.map.overlay.geodata.model.BuoyBuilder;
import com.belronor.android.framework.map.overlay.geodata.model.GeoDataItemsFactory;

/**
 * BUOY elements: one child element per report value, named as the {@link BuoyBuilder.Field}
 * (NAME, DATE, TIME, TEMP, FEELS_LIKE, ...).
 */
class TeSerraBuoysParser extends AbstractTeSerraGeoObjectsParser {

    private static final String E_BUOY = "BUOY";

    TeSerraBuoysParser(final String overlayIdentifier, final String overlayCategoryIdentifier,
            final GeoDataType defaultGeoDataType, final boolean isDeclutteringEnabled) {
        super(overlayIdentifier, overlayCategoryIdentifier, defaultGeoDataType, isDeclutteringEnabled);
    }

    @Override
    protected void initGeoObjectElement(final Element geoObjectElementParent, final GeoDataType dataType) {
        final Element buoyElement = geoObjectElementParent.getChild(E_BUOY);
        final BuoyBuilder builder = GeoDataItemsFactory.createBuoyBuilder();

        buoyElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                addParsedGeoObject(builder.setGeoDataType(dataType).build());
                builder.reset();
            }
        });

        for (final BuoyBuilder.Field field : BuoyBuilder.Field.values()) {
            buoyElement.getChild(field.name()).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    builder.setValue(field, body);
                }
            });
        }

        initBuilderElement(buoyElement, builder);
    }
}
