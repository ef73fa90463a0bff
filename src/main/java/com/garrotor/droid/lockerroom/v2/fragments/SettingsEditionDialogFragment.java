package com.garrotor.droid.lockerroom.v2.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.garrotor.capi.Locale;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.SettingsActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import java.util.List;

/**
 * Dialog to show available editions (Locales), which is controlled by SettingsActivity.<br>
 */
public class SettingsEditionDialogFragment extends SettingsBaseDialogFragment {

	/**
	 * Both are indices into locales. current is the active edition and selected the pending
	 * choice, with -1 meaning none.
	 */
	private int selectedLocaleIndex;
	private int currentLocaleIndex;
	/**
	 * Not put in the bundle. Across recreation it travels through the CAPI cache.
	 */
	private List<Locale> locales;
	
	public SettingsEditionDialogFragment() {
	}
	
	public static SettingsEditionDialogFragment newInstance(List<Locale> locales, int currentLocaleIndex, int selectedLocaleIndex) {
		SettingsEditionDialogFragment f = new SettingsEditionDialogFragment();
		f.locales = locales;
		f.currentLocaleIndex = currentLocaleIndex;
		f.selectedLocaleIndex = selectedLocaleIndex;
		return f;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save all data
		outState.putInt("currentLocaleIndex", currentLocaleIndex);
		outState.putInt("selectedLocaleIndex", selectedLocaleIndex);
		// keep the locales in the cache across orientation change
		VerveApplication.getInstance().getCAPI().setCachedLocalesOnOrientation(locales);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		/*
		 * if data got lost on orientation change - need to do one step restoration:
		 * a) get data model
		 * b) restore index fields
		 * c) if model is NULL - ask the activity for locales again and close this dialog.
		 */
		final SettingsActivity activity = (SettingsActivity) getActivity();
		// Runs only when the fragment was recreated and lost the list. A fresh instance keeps its
		// newInstance values. Missing index keys default to -1.
		if (locales == null && savedInstanceState != null) {
			// step a)
			locales = VerveApplication.getInstance().getCAPI().getCachedLocalesOnOrientation();

			// step b)
			currentLocaleIndex = savedInstanceState.getInt("currentLocaleIndex", -1);
			selectedLocaleIndex = savedInstanceState.getInt("selectedLocaleIndex", -1);

			// step c)
			if (locales == null) {
				dismiss();
				// The activity is asked to reload locales, and a plain Dialog still has to be
				// returned.
				activity.onAppEditionLocalesNeeded();
				return super.onCreateDialog(savedInstanceState);
			}
		}
		// need to reset cached models
		VerveApplication.getInstance().getCAPI().setCachedLocalesOnOrientation(null);
		
		
		// The cache was cleared above on every path that reaches here, so a later dialog cannot
		// reuse a stale list.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.select_locale);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// OK with an unchanged index does nothing.
				if (currentLocaleIndex != selectedLocaleIndex) {
					activity.onAppEditionSelected(locales.get(selectedLocaleIndex));
				}
			}
		});
		// Rows show each Locale's toString(). selectedLocaleIndex is preselected, and -1 checks
		// none.
		builder.setSingleChoiceItems(new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice, locales),
				selectedLocaleIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Positions match indices in locales.
						selectedLocaleIndex = which;
					}
				});
		
		return builder.create();
	}
	
}
