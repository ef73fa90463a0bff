package com.garrotor.droid.lockerroom.v2.fragments;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.garrotor.droid.lockerroom.v2.SettingsActivity;

/**
 * Base class for all dialogs inside SettingsActivity.<br>
 * Restricts all descendants to be attached to the SettingsActivity.
 */
public class SettingsBaseDialogFragment extends DialogFragment {
	
	public SettingsBaseDialogFragment() {
	}
	
	/**
	 * Runs before super.onAttach, so subclasses may always cast getActivity() to SettingsActivity.
	 */
	@Override
	public void onAttach(Activity activity) {
		if (!(activity instanceof SettingsActivity)) {
			// Programming error
			throw new IllegalStateException(getClass() + " can be attached only to SettingsActivity");
		}
		super.onAttach(activity);
	}
	
}
