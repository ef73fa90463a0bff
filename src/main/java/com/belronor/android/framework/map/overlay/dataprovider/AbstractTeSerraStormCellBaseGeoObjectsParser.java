/*
 * Turns each storm-cell element under a geo-object parent into a StormCellBase through one builder
 * that is reused from cell to cell. Child text listeners fill in the valid time, direction, speed
 * and storm id, and the subclass registers its own extra fields on the same builder. When the
 * storm-cell element ends, its listener builds the object with the per-call data type, checks it
 * with shouldAddStormCell, adds it, and resets the builder. Subclasses supply the element names,
 * the date format, the builder and the extra details.
 */
package com.belronor.android.framework.map.overlay.dataprovider;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;

import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.belronor.android.framework.map.overlay.geodata.model.StormCellBase;
import com.belronor.android.framework.map.overlay.geodata.model.StormCellBaseBuilder;
import com.belronor.android.framework.utils.ParserUtils;

import java.text.SimpleDateFormat;

abstract class AbstractTeSerraStormCellBaseGeoObjectsParser extends AbstractTeSerraGeoObjectsParser {

    /**
     * Called once per initGeoObjectElement call, so every storm cell under that parent shares the
     * returned builder.
     */
    protected abstract StormCellBaseBuilder createStormCellBuilder();

    // Name of the Element with detailed info about Storm Cell
    protected abstract String getStormCellElementName();

    // Add specific details
    protected abstract void initStormCellElementDetails(Element stormCellElement, StormCellBaseBuilder builder);

    protected abstract String getStormIdElementName();
    protected abstract String getDirectionElementName();
    protected abstract String getSpeedElementName();
    protected abstract String getValidTimeElementName();
    protected abstract SimpleDateFormat getDateFormatForValidTime();

    AbstractTeSerraStormCellBaseGeoObjectsParser(final String overlayIdentifier,
                                                 final String overlayCategoryIdentifier,
                                                 final GeoDataType defaultGeoDataType,
                                                 final boolean isDeclutteringEnabled) {
        super(overlayIdentifier, overlayCategoryIdentifier, defaultGeoDataType, isDeclutteringEnabled);
    }

    @Override
    protected final void initGeoObjectElement(final Element geoObjectElementParent, final GeoDataType dataType) {
        final Element stormCellElement = geoObjectElementParent.getChild(getStormCellElementName());
        final StormCellBaseBuilder stormCellBuilder = createStormCellBuilder();

        // Children close before their parent, so by the time this fires every child text listener
        // for the cell has already written into the builder.
        stormCellElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Create a storm cell with "per-object" geodata type
                final StormCellBase stormCell = stormCellBuilder.setGeoDataType(dataType).build();
                if (shouldAddStormCell(stormCell)) {
                    addParsedGeoObject(stormCell);
                }
                // Runs even when the cell is rejected, so the next cell never inherits fields from
                // this one.
                stormCellBuilder.reset();
            }
        });

        // Hands the same element and builder to the parent class's initBuilderElement, so whatever
        // it registers lands in the same object as the fields set below.
        initBuilderElement(stormCellElement, stormCellBuilder);

        stormCellElement.getChild(getValidTimeElementName()).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The subclass decides the date pattern through getDateFormatForValidTime.
                stormCellBuilder.setValidTime(ParserUtils.dateValue(body, getDateFormatForValidTime()));
            }
        });

        stormCellElement.getChild(getDirectionElementName()).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Reverses the reported heading: 90 becomes 270, 200 becomes 20, and text parsed
                // with the 0.0f fallback becomes 180.
                stormCellBuilder.setDirection(
                        (ParserUtils.floatValue(body, 0.0f) + 180.0f) % 360.0f);
            }
        });

        stormCellElement.getChild(getSpeedElementName()).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                stormCellBuilder.setSpeed(ParserUtils.floatValue(body, 0.0f));
            }
        });

        stormCellElement.getChild(getStormIdElementName()).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                stormCellBuilder.setStormId(body);
            }
        });

        // Add specific element details
        initStormCellElementDetails(stormCellElement, stormCellBuilder);
    }

    /**
     * The default keeps every cell; same-package subclasses can override it to drop some.
     */
    boolean shouldAddStormCell(StormCellBase stormCell) {
        return true;
    }

}
