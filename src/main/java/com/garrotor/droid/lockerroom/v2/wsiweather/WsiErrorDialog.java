/*
 * Shows a one-button alert whose message and button text come from string resources, and reports
 * its closing to an optional OnDismissListener passed to newInstance. Pressing OK, the alert's own
 * dismiss and a cancel all forward to that listener, each guarded by a null check, so the dialog
 * still works without one.
 */
package com.garrotor.droid.lockerroom.v2.wsiweather;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.garrotor.droid.lockerroom.R;

public class WsiErrorDialog extends DialogFragment {

  /**
   * Set only through newInstance and not stored in the fragment arguments, so an instance the
   * system recreates starts with this null and every callback is skipped.
   */
  private DialogInterface.OnDismissListener dismissListener;

  /**
   * Null is accepted and simply means no callback.
   */
  public static WsiErrorDialog newInstance(final DialogInterface.OnDismissListener dismissListener) {

    final WsiErrorDialog dialog = new WsiErrorDialog();
    dialog.setDismissListener(dismissListener);
    return dialog;
  }

  private void setDismissListener(final DialogInterface.OnDismissListener dismissListener) {

    this.dismissListener = dismissListener;
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {

    final FragmentActivity activity = getActivity();
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(activity.getString(R.string.error_888));
    // The OK handler passes the alert itself to the listener's onDismiss.
    builder.setNeutralButton(activity.getString(R.string.ok),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {

            if (dismissListener != null) {
              dismissListener.onDismiss(dialog);
            }
          }
        });

    final AlertDialog dialog = builder.create();
    // The same listener is registered on the built alert only when one was supplied.
    if (dismissListener != null) {
      dialog.setOnDismissListener(dismissListener);
    }

    return dialog;
  }

  @Override
  public void onCancel(final DialogInterface dialog) {

    super.onCancel(dialog);
    // Back key or touch outside closes the dialog without the OK button.
    if (dismissListener != null) {
      dismissListener.onDismiss(dialog);
    }
  }
}
