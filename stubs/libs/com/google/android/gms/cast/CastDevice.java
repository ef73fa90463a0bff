// Stand-in for Play services' CastDevice: a receiver device, carried in a media route's extras.
package com.google.android.gms.cast;

import android.os.Bundle;

public final class CastDevice {

    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String deviceId;
    private final String friendlyName;

    public CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        Bundle device = extras == null ? null : extras.getBundle(EXTRA_CAST_DEVICE);
        return device == null ? null : new CastDevice(device.getString("id"), device.getString("name"));
    }

    public void putInBundle(Bundle extras) {
        Bundle device = new Bundle();
        device.putString("id", deviceId);
        device.putString("name", friendlyName);
        extras.putBundle(EXTRA_CAST_DEVICE, device);
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        return "\"" + friendlyName + "\" (" + deviceId + ")";
    }
}
