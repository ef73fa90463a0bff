/*
 * Shows an alert with a title, a message and one OK button that only dismisses it. newInstance
 * puts title and message in fields rather than arguments, so onSaveInstanceState writes them out
 * and onCreateDialog reads them back when the fragment is recreated.
 */
package com.garrotor.droid.lockerroom.v2.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.garrotor.droid.lockerroom.R;

public class OKDialogFragment extends DialogFragment {

	private String title;
	private String message;

	/**
	 * Creates new instace of OKDialogFragment
	 * @param title Title of the dialog box
	 * @param message Displayed message
	 * @return the new dialog fragment
	 */
	public static OKDialogFragment newInstance(String title, String message) {
		OKDialogFragment fragment = new OKDialogFragment();
		fragment.title = title;
		fragment.message = message;
		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys must match the ones read in onCreateDialog, or a recreated dialog shows no
		// text.
		outState.putString("title", title);
		outState.putString("message", message);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			message = savedInstanceState.getString("message");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		return builder.create();
	}
}
