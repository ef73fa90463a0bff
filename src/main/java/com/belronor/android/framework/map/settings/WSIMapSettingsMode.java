package com.belronor.android.framework.map.settings;

public interface WSIMapSettingsMode {

    int getModeId();
}
