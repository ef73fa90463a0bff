/*
 * Static helpers that answer two separate questions: whether a permission is granted at runtime
 * (hasPermission and its wrappers) and whether the manifest lists it (isPermissionDeclared and its
 * wrappers). requestPermission starts RequestPermissionActivity to do the actual request.
 */
package com.garrotor.advert.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;

public class PermissionHelper {

    public static boolean hasPermission(Context context, String permissionName) {
        boolean ret = false;

        // Any Throwable from the check is swallowed and reported as not granted.
        try {
            if (ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED) {
                ret = true;
            }
        } catch(Throwable ex) {
            // We don't need to do anything.
        }

        return ret;
    }

    public static boolean hasFineLocationPermission(Context context) {
        return hasPermission(context, AndroidPermission.FINE_LOCATION.getPermissionName());
    }

    public static boolean hasCoarseLocationPermission(Context context) {
        return hasPermission(context, AndroidPermission.COARSE_LOCATION.getPermissionName());
    }

    public static boolean hasStoragePermission(Context context) {
        return hasPermission(context, AndroidPermission.WRITE_STORAGE.getPermissionName());
    }

    /**
     * True if either precision is granted, so a coarse-only grant counts.
     */
    public static boolean hasLocationPermission(Context context) {
        return hasFineLocationPermission(context) || hasCoarseLocationPermission(context);
    }

    public static void requestPermission(Context context, AndroidPermission permission, int requestCode) {
        Intent intent = RequestPermissionActivity.createIntent(context, permission, requestCode);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; an
        // Activity context keeps the screen in its own task.
        if(!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static boolean isPermissionDeclared(Context context, String permissionName) {
        boolean ret = false;

        PackageInfo info = null;
        // A lookup failure leaves info null, so the answer is false instead of an exception;
        // GET_PERMISSIONS is what fills requestedPermissions with the manifest's entries.
        try { info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);} catch(Exception ex) {}
        if(info != null && info.requestedPermissions != null) {
            ret = Arrays.asList(info.requestedPermissions).contains(permissionName);
        }

        return ret;
    }

    public static boolean isFineLocationDeclared(Context context) {
        return isPermissionDeclared(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Checks manifest declarations only, not runtime grants, and both entries must be present.
     */
    public static boolean hasBluetoothPermissions(Context context) {
        boolean bluetooth = isPermissionDeclared(context, Manifest.permission.BLUETOOTH);
        boolean bluetoothAdmin = isPermissionDeclared(context, Manifest.permission.BLUETOOTH_ADMIN);

        return bluetooth && bluetoothAdmin;
    }
}
