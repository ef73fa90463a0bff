package com.belronor.android.framework.map.overlay.dataprovider;

import android.sax.Element;

import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.belronor.android.framework.map.overlay.geodata.model.GeoDataItemsFactory;
import com.belronor.android.framework.map.overlay.geodata.model.StormCellBaseBuilder;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * EWSD storm cells: STORM_CELL elements; their details load on demand by STORM_ID.
 */
class TeSerraEWSDStormCellsParser extends AbstractTeSerraStormCellBaseGeoObjectsParser {

    private final SimpleDateFormat mValidTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    TeSerraEWSDStormCellsParser(final String overlayIdentifier, final String overlayCategoryIdentifier,
            final GeoDataType defaultGeoDataType, final boolean isDeclutteringEnabled) {
        super(overlayIdentifier, overlayCategoryIdentifier, defaultGeoDataType, isDeclutteringEnabled);
        mValidTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    protected StormCellBaseBuilder createStormCellBuilder() {
        return GeoDataItemsFactory.createEWSDStormCellBuilder();
    }

    @Override
    protected String getStormCellElementName() {
        return "STORM_CELL";
    }

    @Override
    protected void initStormCellElementDetails(final Element stormCellElement, final StormCellBaseBuilder builder) {
    }

    @Override
    protected String getStormIdElementName() {
        return "STORM_ID";
    }

    @Override
    protected String getDirectionElementName() {
        return "DIRECTION";
    }

    @Override
    protected String getSpeedElementName() {
        return "SPEED";
    }

    @Override
    protected String getValidTimeElementName() {
        return "VALID_TIME";
    }

    @Override
    protected SimpleDateFormat getDateFormatForValidTime() {
        return mValidTimeFormat;
    }
}
