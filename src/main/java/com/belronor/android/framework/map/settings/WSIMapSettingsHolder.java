package com.belronor.android.framework.map.settings;

import com.belronor.android.framework.map.SDKType;

public interface WSIMapSettingsHolder {

    SDKType getSDKType();

    <T extends WSIMapSettings> T getSettings(Class<T> settingsType);
}
