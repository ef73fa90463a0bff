/*
 * Snapshot of device settings: time zone id, Bluetooth and location toggles, display language,
 * proxy use and region. Each is gated by its option and otherwise "N/A". It also records the
 * languages of the enabled input method subtypes, which are gathered without any option check.
 * Boolean settings are encoded as "1" or "0".
 */
package com.garrotor.advert.payload;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.garrotor.advert.config.NetworkFilter;
import com.garrotor.advert.internal.AdUtils;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class SettingsCollector extends PayloadCollector<NetworkFilter> {

    SettingsCollector(Context context, long interval, NetworkFilter data) {
        super(context, interval, data);
    }

    @Override
    protected String getPayloadName() {
        return "settings";
    }

    @Override
    protected DataItem collectRecord() {
        EnvironmentSnapshot environmentSnapshot = new EnvironmentSnapshot(label);

        environmentSnapshot.timeZone = payloadOptions.isTimeZoneEnabled() ? getTimeZoneId() : "N/A";
        // String.valueOf turns either the boxed 1 or 0, or the "N/A" string, into text.
        environmentSnapshot.bluetooth = String.valueOf(payloadOptions.isBluetoothEnabled() ? (isBluetoothEnabled() ? 1 : 0) : "N/A");
        environmentSnapshot.locationGlobal = String.valueOf(payloadOptions.isLocationEnabled() ? (isLocationEnabled(context) ? 1 : 0) : "N/A");

        // getDisplayLanguage returns the language name in the default locale, for example
        // "English", rather than a code.
        environmentSnapshot.language = payloadOptions.isLanguageEnabled() ? Locale.getDefault().getDisplayLanguage() : "N/A";
        environmentSnapshot.proxy = payloadOptions.isProxyEnabled() ? String.valueOf((AdUtils.isUsingProxy() ? 1 : 0)) : "N/A";
        environmentSnapshot.region = "N/A";

        if (payloadOptions.isRegionEnabled()) {
            try {
                // getISO3Country throws when no three-letter code exists. In that case the
                // two-letter country code is used, which may be empty.
                environmentSnapshot.region = Locale.getDefault().getISO3Country();
            } catch (Exception e) {
                environmentSnapshot.region = Locale.getDefault().getCountry();
            }
        }

        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Every enabled input method contributes the languages of its enabled subtypes. The true
        // argument also includes implicitly enabled subtypes.
        for (InputMethodInfo inputMethodInfo : inputMethodManager.getEnabledInputMethodList()) {
            List<InputMethodSubtype> inputMethodSubtypeList = inputMethodManager.getEnabledInputMethodSubtypeList(inputMethodInfo, true);

            for (InputMethodSubtype inputMethodSubtype : inputMethodSubtypeList) {
                try {
                    String languageTag;

                    // getLanguageTag needs API 24, so older releases build the Locale from the
                    // subtype's locale string instead.
                    if (Build.VERSION.SDK_INT >= 24) {
                        languageTag = new Locale(inputMethodSubtype.getLanguageTag()).getLanguage();
                    } else {
                        languageTag = new Locale(inputMethodSubtype.getLocale()).getLanguage();
                    }

                    // Empty language codes are skipped. An exception on one subtype skips only
                    // that subtype.
                    if (!TextUtils.isEmpty(languageTag)) {
                        environmentSnapshot.preferredLanguages.add(languageTag);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return environmentSnapshot;
    }

    @Override
    protected int getPayloadId() {
        return 10000;
    }

    String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Returns false when the device has no adapter or the query throws.
     */
    boolean isBluetoothEnabled() {
        boolean isEnabled = false;

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (adapter != null) {
                isEnabled = adapter.isEnabled();
            }
        } catch (Exception e) {
            // ignore
        }

        return isEnabled;
    }

    boolean isLocationEnabled(Context context) {
        // On API 19 and later, LOCATION_MODE is read. A failed read counts as off, and any other
        // mode, such as battery saving, counts as on.
        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Exception e) {
                // ignore
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Before API 19, the setting lists the allowed providers, and any non-empty value
            // means location is on.
            String locationMode = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationMode);
        }
    }
}
