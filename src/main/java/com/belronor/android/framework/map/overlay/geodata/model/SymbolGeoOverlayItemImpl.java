package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.utils.StringsHelper;
import com.belronor.android.framework.utils.UnitsConvertor;

/**
 * A point object drawn as a symbol: a lightning strike as a yellow cross, a storm cell as a red
 * triangle with a callout telling its motion, a buoy or a tide station as a blue dot whose callout
 * lists its report.
 */
class SymbolGeoOverlayItemImpl extends AbstractTextGeoOverlayItem {

    private static final float PX_SYMBOL_TEXT_SIZE = UnitsConvertor.convertDipToPx(16.0);

    private static void initSymbolPaint(GeoOverlayItem item, Paint textPaint, double scaleFactor) {
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize((float) (PX_SYMBOL_TEXT_SIZE * scaleFactor));
        final GeoObject geoObject = item.getGeoObject();
        textPaint.setColor(geoObject instanceof Lightning ? Color.YELLOW
                : geoObject instanceof StormCellBase ? Color.RED : Color.BLUE);
    }

    private static final GeoOverlayItemDrawer DRAWER = new AbstractTextGeoOverlayItemDrawer() {
        @Override
        protected void initPaint(GeoOverlayItem geoOverlayItem, Paint textPaint, double scaleFactor, Context context) {
            initSymbolPaint(geoOverlayItem, textPaint, scaleFactor);
        }
    };

    private static final GeoOverlayItemRegionMatcher REGION_MATCHER = new AbstractTextGeoOverlayItemRegionMatcher() {
        @Override
        protected void initPaint(GeoOverlayItem geoOverlayItem, Paint textPaint, double scaleFactor, Context context) {
            initSymbolPaint(geoOverlayItem, textPaint, scaleFactor);
        }
    };

    public static final Parcelable.Creator<SymbolGeoOverlayItemImpl> CREATOR = new Parcelable.Creator<SymbolGeoOverlayItemImpl>() {

        @Override
        public SymbolGeoOverlayItemImpl createFromParcel(Parcel source) {
            return new SymbolGeoOverlayItemImpl(source);
        }

        @Override
        public SymbolGeoOverlayItemImpl[] newArray(int size) {
            return new SymbolGeoOverlayItemImpl[size];
        }
    };

    private SymbolGeoOverlayItemImpl(Parcel source) {
        super(source);
    }

    SymbolGeoOverlayItemImpl(GeoObject geoObject) {
        super(geoObject);
    }

    @Override
    public String getText() {
        final GeoObject geoObject = getGeoObject();
        return geoObject instanceof Lightning ? "+" : geoObject instanceof StormCellBase ? "\u25B2" : "\u25CF";
    }

    @Override
    public boolean supportsCallout() {
        return !(getGeoObject() instanceof Lightning);
    }

    @Override
    public String getDescription(WSIMapSettingsHolder settingsHolder, Context context) {
        if (!(getGeoObject() instanceof StormCellBase)) {
            return null;
        }
        final StormCellBase stormCell = getGeoObject().asStormCellBase();
        return stormCell.getStormId() + "\n" + StringsHelper.formatFloat(stormCell.getSpeed(), "##0.0") + " @ "
                + Math.round(stormCell.getDirection()) + "\u00b0";
    }

    @Override
    protected GeoOverlayItemDrawer getDrawer() {
        return DRAWER;
    }

    @Override
    protected GeoOverlayItemRegionMatcher getRegionMatcher() {
        return REGION_MATCHER;
    }
}
