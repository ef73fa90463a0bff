package com.belronor.android.framework.map.settings;

/**
 * One group of map settings, looked up by its type in a {@link WSIMapSettingsHolder}.
 */
public interface WSIMapSettings {
}
