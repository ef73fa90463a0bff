/*
 * Asks the user for one runtime permission and reports the outcome. createIntent packs the
 * permission name and the caller's request code. onCreate finishes at once if the permission is
 * already granted, or else issues the system request, optionally after a rationale dialog.
 * onRequestPermissionsResult sends a local broadcast with the result and the caller's code, sets
 * the activity result and finishes.
 */
package com.garrotor.advert.permissions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import com.garrotor.advert.R;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.AdUtils;

import java.lang.reflect.Method;

public class RequestPermissionActivity extends AppCompatActivity {

    /**
     * Both come from the launching intent in onCreate; requestCode is the caller's value echoed in
     * the broadcast, not REQUEST_ID.
     */
    private String permissionName;
    private int requestCode;

    /**
     * Creates a new valid intent.
     * @param context The context.
     * @param permission The android permission to be requested.
     * @param requestCode The request code for the Android permission.
     * @return A new {@link Intent}.
     */
    public static Intent createIntent(Context context, AndroidPermission permission, int requestCode)
    {
        Intent intent = new Intent(context, RequestPermissionActivity.class);
        // These extra keys must match the ones read in onCreate.
        intent.putExtra("RequestPermissionActivity.PermissionName", permission.getPermissionName());
        intent.putExtra("RequestPermissionActivity.RequestCode", requestCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(new View(this));

        // A missing request code defaults to 0.
        requestCode = getIntent().getIntExtra("RequestPermissionActivity.RequestCode", 0);
        permissionName = getIntent().getStringExtra("RequestPermissionActivity.PermissionName");

        String title = null, rationale = null;
        if(isPermissionGranted(permissionName)) {
            // When the permission is already granted, this returns RESULT_OK and finishes without
            // sending any broadcast.
            finishGranted();
        } else {
            // The result is preset to cancelled, so any exit before a grant reads as a denial.
            setResult(Activity.RESULT_CANCELED);

            AlertDialog.Builder builder = null;

            // No need to showing resources string if an explanation is not necessary.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permissionName)) {
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissionName)   ||
                    Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissionName)
                ) {
                    title = AdUtils.getResourceString(this, "location_permission_explanation_title");
                    rationale = AdUtils.getResourceString(this, "location_permission_explanation_message");
                } else if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissionName)) {
                    title = AdUtils.getResourceString(this, "storage_permission_explanation_title");
                    rationale = AdUtils.getResourceString(this, "storage_permission_explanation_message");
                }
            }

            // Without a message the dialog is skipped even if a title was found, so builder stays
            // null and the request goes out directly.
            if(!TextUtils.isEmpty(rationale)) {
                builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                if (!TextUtils.isEmpty(title)) {
                    builder.setTitle(title);
                }

                // The dialog is not cancelable, so the OK button, which issues the request, is its
                // only way out.
                builder.setMessage(rationale)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.permission_explanation_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissionByName(permissionName);
                            }
                        });
            }

            if(builder != null) {
                builder.show();
            } else {
                requestPermissionByName(permissionName);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back counts as a denial but, unlike onPermissionDenied, sends no broadcast.
        finishDenied();
    }

    private void finishGranted() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void finishDenied() {
        setResult(Activity.RESULT_CANCELED);

        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Avoid animation
        overridePendingTransition(0,0);
    }

    /**
     * If permission already was granted before.
     * @param permissionName The name of the permission
     * @return True if permission is granted, false else.
     */
    private boolean isPermissionGranted(String permissionName) {
        return PermissionHelper.hasPermission(getApplicationContext(),permissionName);
    }

    private boolean requestPermissionByName(String permissionName) {
        return requestIfNotGranted(AndroidPermission.fromPermissionName(permissionName));
    }

    private boolean requestIfNotGranted(AndroidPermission permission) {
        if(!PermissionHelper.hasPermission(this, permission.getPermissionName())) {
            // The flag is set before the system prompt and cleared first thing in
            // onRequestPermissionsResult.
            setPermissionRequestInProgress(true);
            ActivityCompat.requestPermissions(this, new String[]{permission.getPermissionName()}, REQUEST_ID);
            return false;
        }

        return true;
    }

    /**
     * Fixed code for the system request; callbacks with any other code are ignored.
     */
    private static final int REQUEST_ID = 123;

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        setPermissionRequestInProgress(false);
        if(REQUEST_ID == requestCode) {
            // Only the first entry is read, because one permission is requested at a time. An
            // empty grantResults array counts as a denial.
            if(grantResults.length > 0) {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.onPermissionGranted(AndroidPermission.fromPermissionName(permissions[0]));
                } else {
                    onPermissionDenied(AndroidPermission.fromPermissionName(permissions[0]));

                }
            }else {
                // With no grant results the request counts as denied; the permission is taken from
                // the callback if one is listed, else from the intent.
                if(permissions.length >= 1) {
                    this.onPermissionDenied(AndroidPermission.fromPermissionName(permissions[0]));
                } else {
                    this.onPermissionDenied(AndroidPermission.fromPermissionName(permissionName));
                }
            }
        }
    }

    private void broadcastResult(boolean result) {
        // Sent through LocalBroadcastManager, so only receivers in this app that are registered
        // for the action get it.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(createResultIntent(result));
    }

    private Intent createResultIntent(boolean result) {
        // Receivers match on this action and read the boolean plus the caller's code; for example,
        // a request code of 7 passed to createIntent comes back as 7 here.
        Intent intent = new Intent("RequestPermissionActivity.Broadcast");
        intent.putExtra("RequestPermissionActivity.BroadCast.Result", result);
        intent.putExtra("RequestPermissionActivity.BroadCast.RequestCode", requestCode);
        return intent;

    }

    private void onPermissionGranted(AndroidPermission permission) {
        broadcastResult(true);
        finishGranted();
    }

    private void onPermissionDenied(AndroidPermission permission){
        broadcastResult(false);

        finishDenied();
    }

    /**
     * Invokes a method of this name on the SDK singleton by reflection, with setAccessible so a
     * non-public method can be called; any exception, including a missing method, is ignored.
     */
    private void setPermissionRequestInProgress(boolean inProgress) {

        try {
            VerveAdSDK sdk = VerveAdSDK.instance();

            if(sdk != null) {
                Method method = sdk.getClass().getDeclaredMethod("setPermissionRequestInProgress", boolean.class);
                method.setAccessible(true);
                method.invoke(sdk, inProgress);
            }
        }catch(Exception ex) {
        }
    }
}
