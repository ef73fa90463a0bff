package com.garrotor.droid.lockerroom.v2.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.SettingsActivity;

/**
 * Dialog that asks the user to confirm the app reset.<br>
 */
public class SettingsAppResetDialogFragment extends SettingsBaseDialogFragment {

	public SettingsAppResetDialogFragment() {
	}

	public static SettingsAppResetDialogFragment newInstance() {
		return new SettingsAppResetDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final SettingsActivity activity = (SettingsActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.reset);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.onAppResetClicked();
			}
		});
		return builder.create();
	}

}
