/*
 * Answers settings lookups for one mode fixed at construction: it looks in that mode's entry of
 * the mode array and switches to the default mode's entry when that mode has no settings of the
 * requested class.
 */
package com.belronor.android.framework.map;

import android.util.SparseArray;

import com.belronor.android.framework.map.settings.WSIMapSettings;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.map.settings.WSIMapSettingsMode;

class WSIMapSettingsHolderImpl implements WSIMapSettingsHolder {

    private final int mSettingsMode;

    private final SparseArray<WSIMapSettingsMode> mSettingsModeHolder;
    
    private final SDKType mSDKType;
    

    WSIMapSettingsHolderImpl(final SDKType sdkType, final int mode, 
            final SparseArray<WSIMapSettingsMode> settingsModeHolder) {
        mSettingsModeHolder = settingsModeHolder;
        mSettingsMode = mode;
        mSDKType = sdkType;
    }

    
    @Override
    public SDKType getSDKType() {
        return mSDKType;
    }
    
    
    @Override
    public <T extends WSIMapSettings> T getSettings(final Class<T> settingsType) {
        int mode = mSettingsMode;
        // Fall back to mode 1 when the current mode has no such settings
        if (!((AbstractWSIMapSettingsModeImpl) mSettingsModeHolder.get(mode)).hasSettings(settingsType)) {
            mode = WSIMapDefaultSettingsModeImpl.MODE_ID;
        }

        // Returns null if the default mode lacks the class too.
        return ((AbstractWSIMapSettingsModeImpl) mSettingsModeHolder.get(mode)).findSettings(settingsType);
    }

}
