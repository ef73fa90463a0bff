/*
 * Lets an admin type a latitude and a longitude for the admin ads test location, and passes the
 * trimmed text to SettingsActivity when OK is pressed. newInstance pre-fills the two strings from
 * the stored admin ad location, and onCreateDialog builds a small vertical form whose inputs start
 * with those strings. On recreation, onSaveInstanceState saves whatever is currently typed, and
 * onCreateDialog reads it back into the same fields before building the form, so edits in progress
 * are kept.
 */
package com.garrotor.droid.lockerroom.v2.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.SettingsActivity;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

/**
 * Dialog to enter location (latitude and longitude numbers).<br>
 * Location point is used for <i>admin ads</i> testing mode.<br>
 */
public class SettingsAdminAdLocationDialogFragment extends SettingsBaseDialogFragment {

	private EditText latitudeInput;
	private EditText longitudeInput;

	// latitude and longitude are used to restore previous ad location or to restore input data
	private String latitude;
	private String longitude;
	
	/**
	 * Empty strings give blank inputs when no location is stored.
	 */
	public SettingsAdminAdLocationDialogFragment() {
		// need to change values if restored
		latitude = "";
		longitude = "";
	}
	
	public static SettingsAdminAdLocationDialogFragment newInstance() {
		SettingsAdminAdLocationDialogFragment f = new SettingsAdminAdLocationDialogFragment();
		Location l = SettingsManager.getInstance().getAdminAdLocation();
		if (l != null) {
			// restore previous old location numbers
			f.latitude = String.valueOf(l.getLatitude());
			f.longitude = String.valueOf(l.getLongitude());

			Logger.logDebug("-- old location: " + f.latitude + "  ,  " + f.longitude);
		} else {
			Logger.logDebug("-- NO old location --");
		}
		return f;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The inputs are null until onCreateDialog has run, so each one is saved only once it
		// exists.
		if (latitudeInput != null) {
			outState.putString("input_lat", latitudeInput.getText().toString());
		}

		if (longitudeInput != null) {
			outState.putString("input_long", longitudeInput.getText().toString());
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// restore all data, if saved
		if (savedInstanceState != null) {
			latitude = savedInstanceState.getString("input_lat");
			longitude = savedInstanceState.getString("input_long");
		}

		// The cast relies on SettingsBaseDialogFragment allowing attachment only to
		// SettingsActivity.
		final SettingsActivity activity = (SettingsActivity) getActivity();
		// 10 dip is converted to pixels for the current screen density and reused for the form
		// padding and the gap above the longitude label.
		int pad = VerveUtils.pixFromDip(10, activity);
		LinearLayout form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(pad, pad, pad, pad);

		TextView latitudeLabel = new TextView(activity);
		latitudeLabel.setText(R.string.latitude_);
		latitudeInput = new EditText(activity);
		latitudeInput.setText(latitude);
		TextView longitudeLabel = new TextView(activity);
		longitudeLabel.setText(R.string.longitude_);
		longitudeLabel.setPadding(0, pad, 0, 0);
		longitudeInput = new EditText(activity);
		longitudeInput.setText(longitude);

		form.addView(latitudeLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		form.addView(latitudeInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		form.addView(longitudeLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		form.addView(longitudeInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.enter_location);
		builder.setCancelable(true);
		builder.setView(form);
		// A null listener still closes the dialog on Cancel without calling the activity.
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The raw trimmed text is passed on as it was typed, not as parsed numbers.
				activity.onAdminAdLocationChanged(latitudeInput.getText().toString().trim(), longitudeInput.getText().toString().trim());
			}
		});

		return builder.create();
	}
	
}
