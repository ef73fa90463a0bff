/*
 * Collects a device snapshot: storage mount state and free space, OS release, model name, the
 * installed Google Play services version code and the network operator name. Each value is set
 * only when its option in payloadOptions is on. Disabled, failed or empty lookups stay "N/A".
 * Risky reads sit in their own try blocks, so one failure does not stop the other fields or the
 * record.
 */
package com.garrotor.advert.payload;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garrotor.advert.config.BannerFilter;

/**
 * Collects DeviceItem payload
 */
@SuppressWarnings("deprecation")
class DeviceCollector extends PayloadCollector<BannerFilter> {

    DeviceCollector(Context context, long interval, BannerFilter data) {
        super(context, interval, data);
    }

    @Override
    protected String getPayloadName() {
        return "device";
    }

    @Override
    protected DataItem collectRecord() {

        // Declared outside the try so the external-space step can use it. If the mount check
        // throws, it stays false, which also forces external space to "N/A".
        boolean isSdCardMounted = false;
        DeviceItem myItem = new DeviceItem(label);

        myItem.sdCard = "N/A";
        // 1: mounted, 0: not mounted
        try {
            // Mount state is read even when the sdCard option is off, because the external-space
            // field depends on it.
            isSdCardMounted = isExternalStorageMounted();

            if (payloadOptions.isSdCardEnabled()) {
                myItem.sdCard = isSdCardMounted ? "1" : "0";
            }
        } catch (Exception e) {
            // ignore
        }

        // available space on the data partition
        try {
            // String.valueOf turns either the long MB count or the "N/A" string into text. If
            // getAvailableSpace throws, the field keeps DeviceItem's default.
            myItem.availableSpace = String.valueOf(payloadOptions.isAvailableSpaceEnabled() ? getAvailableSpace() : "N/A");
        } catch (Exception e) {
            // ignore
        }

        // available space on the external storage
        try {
            // Requires both the option and mounted storage, and read-only mounts count as mounted.
            myItem.availableExternalSpace = String.valueOf(payloadOptions.isAvailableExternalSpaceEnabled() && isSdCardMounted ? getAvailableExternalSpace() : "N/A");
        } catch (Exception e) {
            // ignore
        }

        // the OS version
        myItem.osVersion = payloadOptions.isOsVersionEnabled() ? getOsVersion() : "N/A";

        // the device model, eg. Galaxy Nexus
        myItem.type = payloadOptions.isTypeEnabled() ? getDeviceModel() : "N/A";
        // Google Play Services version code
        myItem.googlePlayServices = payloadOptions.isPlayServicesEnabled() ? getPlayServicesVersion() : "N/A";
        // mobile network operator name
        myItem.mobileCarrier = "N/A";
        if (payloadOptions.isMobileCarrierEnabled()) {
            String carrierName = getCarrierName();
            // A null or empty operator name leaves "N/A" in place.
            if (!TextUtils.isEmpty(carrierName)) {
                myItem.mobileCarrier = carrierName;
            }
        }

        return myItem;
    }

    String getPlayServicesVersion() {
        String googlePlayServices;
        try {
            // Reads the versionCode of the Google Play services package. If the package is not
            // installed, the lookup throws and the result falls back to "N/A".
            googlePlayServices = String.valueOf(context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode);
        } catch (Exception e) {
            googlePlayServices = "N/A";
        }

        return googlePlayServices;
    }

    String getCarrierName() {
        String carrierName = null;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // If the manager is null, the call throws; the exception is caught and the method
            // returns null.
            carrierName = manager.getNetworkOperatorName();
        } catch (Exception e) {
            // Ignore
        }
        return carrierName;
    }

    @Override
    protected int getPayloadId() {
        return 10001;
    }

    long getAvailableSpace() throws Exception {
        long freeSpace = Environment.getDataDirectory().getUsableSpace();

        // Integer division truncates, so 1,572,864 usable bytes becomes 1 MB.
        freeSpace /= (1024 * 1024); // in MB

        return freeSpace;
    }

    long getAvailableExternalSpace() throws Exception {
        // Uses the same truncating MB conversion for the external storage directory.
        long freeSpace = Environment.getExternalStorageDirectory().getUsableSpace();

        freeSpace /= (1024 * 1024); // in MB

        return freeSpace;
    }

    String getOsVersion() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    String getDeviceModel() {
        return Build.MODEL;
    }

    boolean isExternalStorageMounted() throws Exception {
        String externalStorageState = Environment.getExternalStorageState();

        // Read-only media counts as mounted, so free space is still reported for it.
        return Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
    }
}
