/*
 * Builds two kinds of dialogs and routes their button presses to small callback interfaces. The
 * confirm dialog is shown at once. The progress dialog is only built and returned, so the caller
 * must show it and later dismiss it.
 */
package com.garrotor.advert.internal.b;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

    /**
     * No cancel listener is set, so leaving the dialog with back or an outside touch calls neither
     * callback.
     */
    public static void showConfirmDialog(Context context, final ConfirmCallback callback, String message, String ok, String cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback runs before the dismiss, while the dialog is still on screen.
                callback.onConfirm();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCancel();
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public static ProgressDialog createProgressDialog(Context context, final ProgressCallback callback, String message, String cancel) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Indeterminate, so the horizontal bar animates without a value unless the caller later
        // sets one.
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        // A back or outside cancel and the negative button both lead to the same onAction, so the
        // caller cannot tell them apart.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onAction();
                dialog.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onAction();
                dialog.dismiss();
            }
        });

        return dialog;
    }

    public interface ConfirmCallback {
        void onConfirm();

        void onCancel();
    }

    public interface ProgressCallback {
        void onAction();
    }

}
