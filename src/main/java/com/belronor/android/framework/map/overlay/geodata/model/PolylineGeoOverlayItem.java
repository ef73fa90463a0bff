package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PathEffect;

public interface PolylineGeoOverlayItem extends GeoOverlayItem {

    int getLineColor(Context context);

    PathEffect getLineEffect();

    float getLineWidth(Resources resources);
}
