/*
 * Supplies the base adapter's rows from the ad preview parameters held by SettingsManager, read
 * once when initialize runs.
 */
package com.garrotor.droid.lockerroom.v2.adpreview;

import android.content.Context;
import android.util.Pair;

import com.garrotor.droid.lockerroom.managers.SettingsManager;

import java.util.ArrayList;

public class AdPreviewParametersAdapter extends AbstractPreviewParametersAdapter {

	public AdPreviewParametersAdapter(Context context) {
		super(context);
	}

	@Override
	protected ArrayList<Pair<String, String>> getPreviewParameters() {
		return SettingsManager.getInstance().getAdPreviewParameters();
	}

}
