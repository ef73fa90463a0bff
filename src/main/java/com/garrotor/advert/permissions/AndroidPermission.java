/*
 * Wraps three Android manifest permission strings in a typed value, and fromPermissionName maps a
 * raw string back to that value.
 */
package com.garrotor.advert.permissions;

import android.Manifest;

public enum AndroidPermission {
    FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION),
    COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION),
    WRITE_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    private final String permissionName;

    private AndroidPermission(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getPermissionName() {
        return permissionName;
    }

    /**
     * Linear scan over values(); any string other than the three, including null, returns null
     * rather than throwing.
     */
    public static AndroidPermission fromPermissionName(String permissionName) {
        for(AndroidPermission permission : AndroidPermission.values()) {
            if(permission.permissionName.equals(permissionName)) {
                return permission;
            }
        }
        return null;
    }
}
