/*
 * Answers capability queries by action name: whether the device can send SMS, dial, insert
 * calendar events or store pictures, plus an inline video flag that the caller sets. Each device
 * capability is worked out again on every call from the context. Inline video only reflects the
 * last value given to the constructor or the setter.
 */
package com.garrotor.advert.internal.b;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;

import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.permissions.PermissionHelper;

public class ActionSupport {

    private final Context context;
    /**
     * Not final, because this is the one capability the caller controls rather than the device.
     */
    private boolean inlineVideoEnabled;

    public ActionSupport(Context context, boolean inlineVideoEnabled) {
        this.context = context;
        this.inlineVideoEnabled = inlineVideoEnabled;
    }

    /**
     * Unknown action names match no case and report false. A null action would throw from the
     * string switch.
     */
    public boolean isSupported(@NonNull String action) {
        boolean support = false;
        switch(action) {
            case "sms":
                support = canSendSms();
                break;
            case "tel":
                support = canDial();
                break;
            case "calendar":
                support = canInsertCalendarEvent();
                break;
            case "storePicture":
                support = canStorePicture();
                break;
            case "inlineVideo":
                support = isInlineVideoEnabled();
                break;
        }

        return support;
    }

    public void setInlineVideoEnabled(boolean inlineVideoEnabled) {
        this.inlineVideoEnabled = inlineVideoEnabled;
    }

    private boolean canSendSms() {
        // The "sms:" URI carries no number, because only whether some handler exists for this kind
        // of intent matters.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
        return AdUtils.canHandleIntent(context, intent);
    }

    private boolean canDial() {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
        return AdUtils.canHandleIntent(context, intent);
    }

    private boolean canStorePicture() {
        boolean canStore = false;
        // External storage must be mounted in both branches, in addition to the permission check.
        boolean storageExists = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // From Marshmallow on, this checks only that the write permission is declared in the
        // manifest, not that it is granted. Earlier versions test the permission itself through
        // AdUtils.hasPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permissionDeclared = PermissionHelper.isPermissionDeclared(context, "android.permission.WRITE_EXTERNAL_STORAGE");
            canStore = permissionDeclared && storageExists;
        }
        else {
            boolean hasPermission = AdUtils.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
            canStore = hasPermission && storageExists;
        }
        return canStore;
    }

    /**
     * CalendarContract needs API 14, and the lint suppression hides that version check from lint.
     */
    @SuppressLint("NewApi")
    public boolean canInsertCalendarEvent() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType("vnd.android.cursor.item/event");
        intent.setData(CalendarContract.Events.CONTENT_URI);

        return AdUtils.canHandleIntent(context, intent);
    }

    private boolean isInlineVideoEnabled() {
        return inlineVideoEnabled;
    }
}
