/*
 * Shows the found AccuWeather cities as a tappable list and hands the chosen one to
 * AccuWeatherLocationActivity through onCitySelected. The city list is not written to the Bundle.
 * Instead, onSaveInstanceState parks it in an application-wide cache, and restoreCachedCities
 * pulls it back when the recreated fragment has lost its field, then clears the cache. If no list
 * can be found, onCreateDialog dismisses and returns a plain base dialog.
 */
package com.garrotor.droid.lockerroom.v2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.WindowManager;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.accuweather.AccuWeatherCity;
import com.garrotor.droid.lockerroom.v2.accuweather.AccuWeatherLocationActivity;

import java.util.List;

/**
 * Dialog to show list of AccuWeather locations, i.e. AccuWeatherCity objects.<br>
 * User can select any location from this list.<br>
 */
public class SettingsAccuWeatherLocationDialogFragment extends DialogFragment {
	
	private List<AccuWeatherCity> cities;
	
	public static SettingsAccuWeatherLocationDialogFragment newInstance(List<AccuWeatherCity> cities) {
		SettingsAccuWeatherLocationDialogFragment f = new SettingsAccuWeatherLocationDialogFragment();
		f.setCities(cities);
		return f;
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The check runs before super.onAttach so a wrong host fails at once, and the cast to
		// AccuWeatherLocationActivity in onCreateDialog can rely on it.
		if (!(activity instanceof AccuWeatherLocationActivity)) {
			// Programming error
			throw new IllegalStateException(getClass() + " can be attached only to AccuWeatherLocationActivity");
		}
		super.onAttach(activity);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// keep the cities in the cache across orientation change
		VerveApplication.getInstance().getCAPI().setCachedAccuWeatherCitiesOnOrientation(cities);
	}
	
	private void setCities(List<AccuWeatherCity> cities) {
		this.cities = cities;
	}
	
	/**
	 * Returns true when a city list is available, either still in the field or taken from the
	 * cache. The cache is cleared on every call, so a list stored there is used at most once.
	 */
	private boolean restoreCachedCities() {
		if (cities == null) {
			/*
			 * Cities got lost on orientation change, so one step restoration is needed.
			 */
			cities = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherCitiesOnOrientation();
		}
		// need to reset cached models
		VerveApplication.getInstance().getCAPI().setCachedAccuWeatherCitiesOnOrientation(null);
		return (cities != null);
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;
		if (!restoreCachedCities()) {
			dismiss();
			dialog = super.onCreateDialog(savedInstanceState);
		} else {
			final AccuWeatherLocationActivity a = (AccuWeatherLocationActivity) getActivity();
			a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			String[] citis = new String[cities.size()];
			int count = 0;
			// Each label joins the city, the optional admin area, the optional postal code and the
			// country code with commas. For example, a city with admin area "IL", no postal code
			// and country "US" gives "Springfield, IL, US".
			for (AccuWeatherCity city : cities) {
				StringBuilder sb = new StringBuilder(city.getCity());
				if (!TextUtils.isEmpty(city.getAdminArea())) sb.append(", ").append(city.getAdminArea());
				if (!TextUtils.isEmpty(city.getPostalCode())) sb.append(", ").append(city.getPostalCode());
				sb.append(", ").append(city.getCountryCode());
				citis[count++] = sb.toString();
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.select_location);
			builder.setItems(citis, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Labels were built in list order, so the tapped index maps straight back to
					// the matching entry in cities.
					a.onCitySelected(cities.get(item));
				}
			});
			dialog = builder.create();
		}
		return dialog;
	}
	
}
