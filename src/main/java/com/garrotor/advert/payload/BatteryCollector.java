/*
 * Gathers a battery snapshot: collectRecord fills a BatteryItem with charge state, level and
 * power-save mode, each only when its option in payloadOptions is on, and otherwise "N/A". The
 * charge state is read from the sticky battery-changed broadcast and mapped to short codes by
 * parseChargeState.
 */
package com.garrotor.advert.payload;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import com.garrotor.advert.config.BatteryConfig;
import com.garrotor.advert.internal.AdUtils;

class BatteryCollector extends PayloadCollector<BatteryConfig> {

    BatteryCollector(Context context, long interval, BatteryConfig data) {
        super(context, interval, data);
    }

    @Override
    protected String getPayloadName() {
        return "battery";
    }

    @Override
    protected int getPayloadId() {
        return 10002;
    }

    @Override
    protected DataItem collectRecord() {
        BatteryItem row = new BatteryItem(label);

        row.state = payloadOptions.isStateEnabled() ? readBatteryState(context) : "N/A";
        // A level of -1 means the level could not be read, and it is reported as "N/A" just as if
        // the option were off.
        double level = AdUtils.getBatteryLevel(context);
        row.level = payloadOptions.isLevelEnabled() && level != -1 ? String.valueOf(level) : "N/A";
        row.lowPowerMode = payloadOptions.isLowPowerModeEnabled() ? readPowerSaveMode() : "N/A";

        return row;
    }

    String readPowerSaveMode() {
            // isPowerSaveMode needs API 21 (LOLLIPOP), so older devices and a missing PowerManager
            // both fall through to "N/A".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    return String.valueOf(powerManager.isPowerSaveMode() ? "1" : "0");
                }
            }

            return "N/A";
    }

    String readBatteryState(@NonNull Context context) {
        // Passing a null receiver registers nothing and only returns the last sticky
        // ACTION_BATTERY_CHANGED intent, which may be null.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return parseChargeState(intent);
    }

    /**
     * Maps the status and plug extras to codes: charging gives "cu" for USB, "ca" for AC, "cw" for
     * wireless or "c" for any other plug value; discharging gives "u", full gives "f", and every
     * other case gives "x".
     */
    String parseChargeState(Intent intent) {

        try {
            int chargeStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Did we get a valid charge status variable?
            switch (chargeStatus) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    int batteryState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                    if (batteryState == BatteryManager.BATTERY_PLUGGED_USB) {
                        return "cu";
                    } else if (batteryState == BatteryManager.BATTERY_PLUGGED_AC) {
                        return "ca";
                    } else if (batteryState == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                        return "cw";
                    } else {
                        return "c";
                    }
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    return "u";
                case BatteryManager.BATTERY_STATUS_FULL:
                    return "f";
                // Covers not charging, unknown, and the -1 default used when EXTRA_STATUS is
                // absent.
                default:
                    return "x";
            }
        } catch (Exception e) {
            // we're good
        }

        // Reached only when reading the extras throws, for example on a null intent.
        return "x";
    }
}
