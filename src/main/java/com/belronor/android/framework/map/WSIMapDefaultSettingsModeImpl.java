package com.belronor.android.framework.map;

import android.content.Context;
import android.content.SharedPreferences;

import com.belronor.android.framework.map.settings.WSIMapSettings;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.map.settings.services.WSIMapServicesSettings;

import java.util.Arrays;
import java.util.List;

/**
 * The map's one settings mode, id 1, the fallback of every other mode.
 */
class WSIMapDefaultSettingsModeImpl extends AbstractWSIMapSettingsModeImpl {

    static final int MODE_ID = 1;
    private static final String PREFS_NAME = "WSIMapSettingsMode" + MODE_ID;

    WSIMapDefaultSettingsModeImpl(final Context context) {
        super(context);
    }

    @Override
    protected List<Class<? extends WSIMapSettings>> initRequiredSettings() {
        return Arrays.<Class<? extends WSIMapSettings>>asList(WSIMapMeasurementUnitsSettings.class,
                WSIMapServicesSettings.class, WSIMapGeoDataOverlaySettingsImpl.class,
                WSIMapRasterLayerOverlaySettingsImpl.class, WSIMapSkinSettingsImpl.class);
    }

    @Override
    protected SharedPreferences getSharedPreferenceFileName(final int mode) {
        return mContext.getSharedPreferences(PREFS_NAME, mode);
    }

    @Override
    public int getModeId() {
        return MODE_ID;
    }
}
