/*
 * Keeps the settings objects of one map mode, keyed by settings class, together with the mode's
 * preferences and the list of settings classes it requires. The constructor asks the subclass for
 * both. Settings are then added with putSettings and read back with findSettings, hasSettings or
 * getAllSettings. The configure methods stamp this mode's data type or id onto settings objects
 * passed in.
 */
package com.belronor.android.framework.map;

import android.content.Context;
import android.content.SharedPreferences;

import com.belronor.android.framework.map.settings.WSIMapSettings;
import com.belronor.android.framework.map.settings.WSIMapSettingsMode;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractWSIMapSettingsModeImpl implements WSIMapSettingsMode {

    private final List<Class<? extends WSIMapSettings>> mRequiredSettings;
    private final Map<Class<? extends WSIMapSettings>, WSIMapSettings> mSettingsHolder = new HashMap<Class<? extends WSIMapSettings>, WSIMapSettings>();
    
    private final SharedPreferences mPrefs;
    
    protected final Context mContext;
    
    
    AbstractWSIMapSettingsModeImpl(final Context context) {
        mContext = context;
        // Both abstract calls run inside the super constructor, before any subclass field
        // initializers, so overrides must not rely on the subclass's own fields.
        mPrefs = getSharedPreferenceFileName(Context.MODE_PRIVATE);
        mRequiredSettings = initRequiredSettings();
    }

    protected abstract List<Class<? extends WSIMapSettings>> initRequiredSettings();
    
    protected abstract SharedPreferences getSharedPreferenceFileName(int mode);

    
    SharedPreferences getPreferences() {
        return mPrefs;
    }
    
    
    @SuppressWarnings("unchecked")
    <T extends WSIMapSettings> T findSettings(final Class<T> settingsClass) {
        // Returns null when nothing was stored for the class; the cast holds as long as
        // putSettings stored under each class key an instance of that class.
        return (T) mSettingsHolder.get(settingsClass);
    }
    
    protected int getMapDataType() {
        return 1;
    }
    
    void configureGeoDataOverlay(final WSIMapGeoDataOverlaySettingsImpl settings) {        
        settings.setMapDataType(getMapDataType());
    }
    
    void configureRasterLayerOverlay(final WSIMapRasterLayerOverlaySettingsImpl settings) {        
        settings.setMapDataType(getMapDataType());
    }
    
    void configureSkin(final WSIMapSkinSettingsImpl settings) {
        settings.configure(getModeId(), 1);
    }
    
    void putSettings(final Class<? extends WSIMapSettings> settingsType, final WSIMapSettings settings) {
        mSettingsHolder.put(settingsType, settings);
    }
    
    List<Class<? extends WSIMapSettings>> getRequiredSettings() {
        return mRequiredSettings;
    }
    
    <T extends WSIMapSettings> boolean hasSettings(final Class<T> settingsType) {
        return mSettingsHolder.containsKey(settingsType);
    }
    
    Collection<WSIMapSettings> getAllSettings() {
        // The returned collection is a live view of the map, so later putSettings calls show up in
        // it.
        return mSettingsHolder.values();
    }
    
}
