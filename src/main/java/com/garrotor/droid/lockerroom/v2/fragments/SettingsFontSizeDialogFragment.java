/*
 * Lets the user pick a text size from a single-choice list, and tells SettingsActivity only when
 * the pick differs from the size in effect on opening. currentFontSize and selectedFontSize hold
 * list positions. newInstance sets both from the stored font size, taps change only the selected
 * one, and both round-trip through the Bundle on recreation.
 */
package com.garrotor.droid.lockerroom.v2.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.SettingsActivity;

/**
 * Dialog to show possible font sizes and allow user to select one of them.<br>
 */
public class SettingsFontSizeDialogFragment extends SettingsBaseDialogFragment {
	
	private int selectedFontSize;
	private int currentFontSize;
	
	/**
	 * -1 marks an unset position; passed as the checked item, it leaves no row selected.
	 */
	public SettingsFontSizeDialogFragment() {
		selectedFontSize = -1;
		currentFontSize = -1;
	}
	
	public static SettingsFontSizeDialogFragment newInstance() {
		SettingsFontSizeDialogFragment f = new SettingsFontSizeDialogFragment();
		f.setFontSizePosition(SettingsManager.getInstance().getFontSize().getPos());
		return f;
	}
	
	private void setFontSizePosition(int pos) {
		currentFontSize = pos;
		selectedFontSize = pos;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save all data
		outState.putInt("selectedFontSizeMode", selectedFontSize);
		outState.putInt("currentFontSizeMode", currentFontSize);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final SettingsActivity activity = (SettingsActivity) getActivity();
		// restore all data, if saved
		if (savedInstanceState != null) {
			selectedFontSize = savedInstanceState.getInt("selectedFontSizeMode", -1);
			currentFontSize = savedInstanceState.getInt("currentFontSizeMode", -1);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.text_size);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// For example, with stored position 1, tapping row 3 makes selectedFontSize 3 and
				// OK sends 3, while tapping back to row 1 sends nothing.
				if (currentFontSize != selectedFontSize) {
					activity.onSettingsFontSizeSelected(selectedFontSize);
				}
			}
		});
		// The tapped row index is stored directly, so getFontSizeNames must follow the same order
		// as the positions getPos returns.
		builder.setSingleChoiceItems(new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice, SettingsManager.FontSize.getFontSizeNames()),
				currentFontSize,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selectedFontSize = which;
					}
				});
		return builder.create();
	}
	
}
