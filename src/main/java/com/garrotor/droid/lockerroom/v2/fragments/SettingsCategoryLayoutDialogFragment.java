/*
 * Lets an admin choose a category layout mode from a single-choice list, and reports it to
 * SettingsActivity only if it differs from the mode in effect when the dialog opened. The mode is
 * kept as an enum ordinal in two ints: currentMode is fixed at open and selectedMode follows each
 * tap. Both go into the Bundle and come back in onCreateDialog, defaulting to the THUMBNAILS
 * ordinal if missing.
 */
package com.garrotor.droid.lockerroom.v2.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.SettingsActivity;

/**
 * Dialog to show category layout variants and allow one of them to select.<br>
 */
public class SettingsCategoryLayoutDialogFragment extends SettingsBaseDialogFragment {
	
	// NOTE: int values are Ordinals of SettingsManager.CategoryLayoutMode
	private int selectedMode;
	private int currentMode;
	
	public SettingsCategoryLayoutDialogFragment() {
	}
	
	public static SettingsCategoryLayoutDialogFragment newInstance() {
		SettingsCategoryLayoutDialogFragment f = new SettingsCategoryLayoutDialogFragment();
		// Both start at the stored mode, so pressing OK without a tap does nothing.
		int mode = SettingsManager.getInstance().getAdminCategoryLayoutMode().ordinal();
		f.currentMode = mode;
		f.selectedMode = mode;
		return f;
	}
	
	@Override
	public void onDestroy() {
		Logger.logDebug("-- onDestroy");
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logDebug("-- onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// save all data
		outState.putInt("selectedCategoryLayoutMode", selectedMode);
		outState.putInt("currentCategoryLayoutMode", currentMode);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// restore all data, if saved
		if (savedInstanceState != null) {
			currentMode = savedInstanceState.getInt("currentCategoryLayoutMode", SettingsManager.CategoryLayoutMode.THUMBNAILS.ordinal());
			selectedMode = savedInstanceState.getInt("selectedCategoryLayoutMode", SettingsManager.CategoryLayoutMode.THUMBNAILS.ordinal());
		}
		
		final SettingsActivity activity = (SettingsActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.category_layout);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (currentMode != selectedMode) {
					// For example, if the dialog opened on ordinal 0 and the admin taps row 2,
					// selectedMode becomes 2 and OK passes values()[2].
					activity.onAdminCategoryLayoutSelected(SettingsManager.CategoryLayoutMode.values()[selectedMode]);
				}
			}
		});
		// Row positions are stored as ordinals, so getNames must list the modes in enum order.
		// currentMode is the preselected row.
		builder.setSingleChoiceItems(new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice, SettingsManager.CategoryLayoutMode.getNames()),
				currentMode,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selectedMode = which;
					}
				});
		
		return builder.create();
	}
	
}
