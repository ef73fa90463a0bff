package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcelable;

import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

public interface GeoOverlayItemDrawer extends Parcelable {

    void draw(GeoOverlayItem item, Canvas canvas, WSIMapProjection projection, int zoom,
            RenderOverlayTaskCallback renderCallback, double scaleFactor, WSIMapSettingsHolder settingsHolder,
            Context context);
}
