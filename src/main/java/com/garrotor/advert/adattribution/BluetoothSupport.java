package com.garrotor.advert.adattribution;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

public class BluetoothSupport {

    /**
     * BLE needs API 18 (JELLY_BEAN_MR2) and the system feature. The version test short-circuits
     * before the feature lookup.
     */
    @SuppressLint("NewApi")
    public static boolean isBluetoothLeSupported(final Context context) {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Returns false when there is no adapter or when the query throws.
     */
    public static boolean isBluetoothEnabled() {
        boolean result = false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                result = adapter.isEnabled();
            }
            return result;
        } catch (Exception e) {

        }
        return false;
    }
}
