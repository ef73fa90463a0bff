/*
 * Registers listeners that turn each LIGHTNING child of a geo-object parent into a Lightning
 * object. One builder is created per call and reused: when a LIGHTNING element ends, the builder
 * builds an object, the optional GeoOverlayFilter decides whether it is added, and the builder is
 * reset for the next element.
 */
package com.belronor.android.framework.map.overlay.dataprovider;

import android.sax.Element;
import android.sax.EndElementListener;

import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.belronor.android.framework.map.overlay.geodata.model.GeoDataItemsFactory;
import com.belronor.android.framework.map.overlay.geodata.model.Lightning;
import com.belronor.android.framework.map.overlay.geodata.model.LightningBuilder;
import com.belronor.android.framework.map.settings.geodata.GeoOverlayFilter;

class TeSerraLightningGeoObjectsParser extends AbstractTeSerraGeoObjectsParser {
    private static final String E_LIGHTNING = "LIGHTNING";

    /**
     * May be null, in which case no lightning object is filtered out.
     */
    private final GeoOverlayFilter mFilter;

    TeSerraLightningGeoObjectsParser(final String overlayIdentifier,
                                     final String overlayCategoryIdentifier,
                                     final GeoDataType defaultGeoDataType,
                                     final boolean isDeclutteringEnabled,
                                     GeoOverlayFilter filter) {
        super(overlayIdentifier, overlayCategoryIdentifier, defaultGeoDataType, isDeclutteringEnabled);

        mFilter = filter;
    }

    @Override
    protected void initGeoObjectElement(final Element geoObjectElementParent, final GeoDataType dataType) {
        final Element lightningElement = geoObjectElementParent.getChild(E_LIGHTNING);

        // Shared by every LIGHTNING element under this parent, which is why end() resets it.
        final LightningBuilder lightningBuilder = GeoDataItemsFactory.createLightingBuilder();

        lightningElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                final Lightning lightning = lightningBuilder.build();
                if (shouldAddLightning(lightning)) {
                    addParsedGeoObject(lightning);
                }
                // Resets whether or not the object passed the filter, so rejected data never leaks
                // into the next element.
                lightningBuilder.reset();
            }
        });

        // Lets the parent class register its own child listeners on the same element and builder.
        initBuilderElement(lightningElement, lightningBuilder);
    }

    private boolean shouldAddLightning(Lightning lightning) {
        // With no filter every object is kept; otherwise the filter's result decides.
        return mFilter == null || mFilter.filter(lightning);
    }
}
