/*
 * Opens an email composer for a prepared message, picking the mail app in one of three ways
 * depending on how many activities accept a message/rfc822 send intent. newInstance fills the
 * message fields. onSaveInstanceState writes them to the Bundle, and onCreateDialog reads them
 * back before doing anything else, so the keys used in both places must stay identical. With no
 * mail app it shows an error and dismisses. With exactly one it launches that app straight away,
 * and with several it shows a chooser list whose click listener builds and launches the intent for
 * the tapped app.
 */
package com.garrotor.droid.lockerroom.v2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.util.List;

public class SendEmailDialogFragment extends DialogFragment {
	
	/**
	 * Any of these may be null or empty; each one is added to the intent only when it holds at
	 * least one element or character.
	 */
	private String[] recipients;
	private String subject;
	private String body;
	private String attachment;
	private String dialogTitle;

	public SendEmailDialogFragment() {
		attachment = null;
	}
	
	/**
	 * Fields are set directly on the new instance. After recreation the framework builds the
	 * fragment with the no-argument constructor, so only the saved Bundle brings these values
	 * back.
	 */
	public static SendEmailDialogFragment newInstance(String[] to, String subject, String content, String attachment, String dialogTitle) {
		SendEmailDialogFragment frag = new SendEmailDialogFragment();
		frag.recipients = to;
		frag.subject = subject;
		frag.body = content;
		frag.attachment = attachment;
		frag.dialogTitle = dialogTitle;
		return frag;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save all data
		outState.putStringArray("to", recipients);
		outState.putString("subject", subject);
		outState.putString("content", body);
		outState.putString("attachment", attachment);
		outState.putString("dialogTitle", dialogTitle);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// restore all data, if saved
		if (savedInstanceState != null) {
			recipients = savedInstanceState.getStringArray("to");
			subject = savedInstanceState.getString("subject");
			body = savedInstanceState.getString("content");
			attachment = savedInstanceState.getString("attachment");
			dialogTitle = savedInstanceState.getString("dialogTitle");
		}
		
		Dialog dialog = null;
		final Activity activity = getActivity();
		final PackageManager packageManager = VerveApplication.getInstance().getPackageManager();
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		final List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(emailIntent, 0);
		if (availableActivities.size() <= 0) {
			Logger.logDebug("Sending email failed. No supporting activities.");
			VerveUtils.showDialogOK(activity.getString(R.string.error_title), activity.getString(R.string.error_there_are_no_apps_configured_to_send_emails), activity);
			// dismiss() is called, but a plain base dialog is still returned because
			// onCreateDialog must hand back a Dialog.
			dismiss();
			dialog = super.onCreateDialog(savedInstanceState);
		} else if (availableActivities.size() == 1) {
			if (recipients != null && recipients.length > 0) {
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
			}
			if (subject != null && subject.length() > 0) {
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			}
			if (body != null && body.length() > 0) {
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
			}
			if (attachment != null && attachment.length() > 0) {
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachment));
			}
			// Targeting the single resolved activity by package and class name skips the system
			// chooser.
			emailIntent.setClassName(availableActivities.get(0).activityInfo.packageName, availableActivities.get(0).activityInfo.name);
			activity.startActivity(emailIntent);
			dismiss();
			dialog = super.onCreateDialog(savedInstanceState);
		} else {
			// Each row inflates share_row fresh and fills it with the app's icon and label, loaded
			// through the package manager captured above.
			ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(activity, R.layout.share_row, availableActivities) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View rowView = null;
					rowView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.share_row, null, false);

					ImageView imageView = (ImageView) rowView.findViewById(R.id.imgShare);
					imageView.setImageDrawable(getItem(position).loadIcon(packageManager));

					TextView textView = (TextView) rowView.findViewById(R.id.textShare);
					textView.setText(getItem(position).loadLabel(packageManager).toString());

					return rowView;
				}
			};
			class DialogButtonListener implements DialogInterface.OnClickListener {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The framework button constants are negative (positive is -1, negative is
					// -2), while list taps pass the row index starting at 0, so only a tap on an
					// app reaches the else branch.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						dialog.dismiss();
					} else if (which == DialogInterface.BUTTON_NEGATIVE) {
						dialog.dismiss();
					} else {
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						if (recipients != null && recipients.length > 0) {
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
						}
						if (subject != null && subject.length() > 0) {
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
						}
						if (body != null && body.length() > 0) {
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
						}
						if (attachment != null && attachment.length() > 0) {
							emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachment));
						}
						// which is the tapped row position. It matches the order of
						// availableActivities because the adapter was built from that same list,
						// so tapping the third row launches availableActivities.get(2).
						emailIntent.setClassName(availableActivities.get(which).activityInfo.packageName, availableActivities.get(which).activityInfo.name);
						activity.startActivity(emailIntent);
						dialog.dismiss();
					}
				}
			}
			DialogInterface.OnClickListener listener = new DialogButtonListener();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			if (dialogTitle != null && dialogTitle.length() > 0) {
				builder.setTitle(dialogTitle);
			}
			builder.setNegativeButton(R.string.cancel, listener);
			// A checked item of -1 leaves no row preselected, and the same listener handles both
			// the Cancel button and row taps.
			builder.setSingleChoiceItems(adapter, -1, listener);
			dialog = builder.create();
		}
		
		return dialog;
	}
	
}
