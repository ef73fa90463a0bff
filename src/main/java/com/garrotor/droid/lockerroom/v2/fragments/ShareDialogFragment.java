/*
 * Builds a chooser dialog of the apps that can receive a plain-text share of a content item, then
 * launches the picked app and reports the share. The block and item come from newInstance. Across
 * a configuration change they are parked in an application-wide cache on save and restored in
 * onCreateDialog, which then clears the cache. Candidate apps come from an ACTION_SEND query and
 * are filtered by per-channel sharing switches. A static flag shared by all instances stops a
 * second dialog from opening while one is up.
 */
package com.garrotor.droid.lockerroom.v2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Fragment for showing and processing the share dialog.
 */
public class ShareDialogFragment extends DialogFragment {

	public static ShareDialogFragment newInstance(DisplayBlock block, ContentItem item) {
		ShareDialogFragment f = new ShareDialogFragment();
		f.displayBlock = block;
		f.contentItem = item;

		return f;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Because showing is static, this guard applies across instances; dismiss and onDestroy
		// set it back to false.
		if (!showing) {
			showing = true;
			super.show(manager, tag);
		}
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		// When a dialog is already up, this returns -1 and commits nothing.
		return showing ? -1 : super.show(transaction, tag);
	}

	@Override
	public void onDestroy() {
		showing = false;
		super.onDestroy();
	}

	@Override
	public void dismiss() {
		showing = false;
		super.dismiss();
	}

	@Override
	public
	@NonNull
	Dialog onCreateDialog(Bundle savedInstanceState) {

		// If the block or item is still missing after the restore, there is nothing to share, so
		// dismiss and return the default dialog to keep the result non-null.
		if (!restoreFromCache()) {
			dismiss();

			return super.onCreateDialog(savedInstanceState);
		}

		final PackageManager packageManager = VerveApplication.getInstance().getPackageManager();
		final Context context = getActivity();

		final String appName = context.getString(R.string.app_name);
		// The store link is built from this app's package name and goes into the share body with
		// the item's title and link and the app name.
		final String urlPlayStore = String.format("https://play.google.com/store/apps/details?id=%s", VerveApplication.getInstance().getPackageName());

		// prepare 'share' text
		final String shareBody = context.getString(R.string.share_body, contentItem.getTitle(), contentItem.getLink(), appName, urlPlayStore);
		final String shareTitle = context.getString(R.string.share_title, appName, contentItem.getTitle());

		Logger.logDebug("Sharing with title:" + shareTitle + ", and body:" + shareBody);

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

		final List<ResolveInfo> activityList = packageManager.queryIntentActivities(shareIntent, 0);
		final int count = activityList.size();
		// With no receiving apps, an error dialog is shown in place of the chooser and this one is
		// closed.
		if (count == 0) {
			//there are no any apps to support a share;
			VerveUtils.showDialogOK(context.getString(R.string.error_title), context.getString(R.string.error_there_are_no_apps_configured_to_share), context);

			Logger.logDebug("Sharing failed. No supporting activities.");

			dismiss();

			return super.onCreateDialog(savedInstanceState);
		}

		List<ResolveInfo> activitiesForEmailShareBackup = null;

		// The mailto list is fetched only when email sharing is disabled. Otherwise it stays null
		// and the last branch below is skipped.
		if (!VerveUtils.isSharingEnabled("email")) {
			//backup information about email actvities
			activitiesForEmailShareBackup = queryEmailActivities();
		}

		// Entries are removed through the iterator so the list can change while it is walked. Each
		// app is tested against the channels in order by a substring of its process name. The last
		// branch also drops any app whose process name equals one from the mailto query, which
		// catches mail clients whose process name lacks "email".
		for (Iterator<ResolveInfo> iterator = activityList.iterator(); iterator.hasNext(); ) {

			ResolveInfo item = iterator.next();
			//exclusion rules for  Twitter | Facebook | Email | SMS
			if (item.activityInfo.processName.contains("twitter") && !VerveUtils.isSharingEnabled("twitter")) {
				iterator.remove();
			} else if (item.activityInfo.processName.contains("facebook") && !VerveUtils.isSharingEnabled("facebook")) {
				iterator.remove();
			} else if (item.activityInfo.processName.contains("email") && !VerveUtils.isSharingEnabled("email")) {
				iterator.remove();
			} else if (item.activityInfo.processName.contains("sms") && !VerveUtils.isSharingEnabled("sms")) {
				iterator.remove();
			} else if (activitiesForEmailShareBackup != null) {
				for (ResolveInfo emailBannedEntry : activitiesForEmailShareBackup) {
					if (emailBannedEntry.activityInfo.processName.equals(item.activityInfo.processName)) {
						iterator.remove();
						break;
					}
				}
			}
		}

		// Each row is inflated fresh from share_row and filled with the app's icon and label, both
		// loaded through the package manager.
		final ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(context, R.layout.share_row, activityList) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.share_row, null);

				((ImageView) view.findViewById(R.id.imgShare)).setImageDrawable(getItem(position).loadIcon(packageManager));
				((TextView) view.findViewById(R.id.textShare)).setText(getItem(position).loadLabel(packageManager).toString());

				return view;
			}
		};

		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is either a button constant or the chosen row index. A row gets the
				// default body, except that Twitter gets the shorter share_twitter text and
				// Bluetooth gets only the link.
				String textToShare = shareBody;

				if (which == DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					dialog.dismiss();
				} else {

					ActivityInfo info = activityList.get(which).activityInfo;

					if (info.packageName.contains("twitter")) {
						textToShare = context.getString(R.string.share_twitter, contentItem.getTitle(), contentItem.getLink());
					} else if (info.packageName.contains("bluetooth")) {
						textToShare = contentItem.getLink();
					}

					String shareTarget = activityList.get(which).loadLabel(packageManager).toString();
					// The share is reported under the same label the row shows.
					VerveApplication.getInstance().getCAPI().reportSharing(displayBlock, contentItem, shareTarget);

					final Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
					shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

					// Setting the class name sends the intent straight to the picked activity
					// instead of through a system chooser.
					shareIntent.setClassName(info.packageName, activityList.get(which).activityInfo.name);
					context.startActivity(shareIntent);

					dialog.dismiss();
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.share_using_);

		builder.setNegativeButton(R.string.cancel, click);
		// Passing -1 starts with no row checked. A tap on a row calls click with that row's index,
		// which indexes activityList.
		builder.setSingleChoiceItems(adapter, -1, click);

		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		VerveApplication.getInstance().getCAPI().setCachedShareDisplayBlockOnOrientation(displayBlock);
		VerveApplication.getInstance().getCAPI().setCachedShareContentItemOnOrientation(contentItem);
	}

	/**
	 * Fields set by newInstance take priority over the cache, and the cache is cleared on every
	 * call. Returns true only when both the block and the item are present.
	 */
	private boolean restoreFromCache() {
		if (displayBlock == null) {
			displayBlock = VerveApplication.getInstance().getCAPI().getCachedShareDisplayBlockOnOrientation();
		}
		if (contentItem == null) {
			contentItem = VerveApplication.getInstance().getCAPI().getCachedShareContentItemOnOrientation();
		}

		//reset cache.
		VerveApplication.getInstance().getCAPI().setCachedShareDisplayBlockOnOrientation(null);
		VerveApplication.getInstance().getCAPI().setCachedShareContentItemOnOrientation(null);


		return displayBlock != null && contentItem != null;
	}

	private List<ResolveInfo> queryEmailActivities() {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setType("text/plain");
		// The mailto: data narrows the query to activities that handle email addresses. Their
		// process names are used above to exclude email apps.
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject of email");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Body of email");

		return VerveApplication.getInstance().getPackageManager().queryIntentActivities(emailIntent, 0);
	}

	private ContentItem contentItem;
	private DisplayBlock displayBlock;
	/**
	 * Static, so there is one flag for the whole process and not one per dialog.
	 */
	private static boolean showing;
}
