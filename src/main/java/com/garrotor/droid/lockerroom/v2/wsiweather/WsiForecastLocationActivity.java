package com.garrotor.droid.lockerroom.v2.wsiweather;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.fragments.SettingsWsiForecastLocationDialogFragment;

import java.util.List;

/**
 * Activity for selecting the WSI forecast location. Every exit returns result 1328, which makes
 * the forecast reload.
 */
public class WsiForecastLocationActivity extends VerveFragmentActivity {

	private static final int RESULT_LOCATION_CHANGED = 1328;

	private EditText locationQuery;
	private boolean isPaused = false;

	public static Intent createIntent(Context packageContext) {
		return new Intent(packageContext, WsiForecastLocationActivity.class);
	}

	@Override
	protected void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);

		setContentView(R.layout.settings_weather_location_activity);
		((TextView) findViewById(R.id.text_title)).setText(R.string.select_location);

		((Button) findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_LOCATION_CHANGED);
				finish();
			}
		});

		locationQuery = (EditText) findViewById(R.id.locationQuery);
		locationQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard();
					searchLocations(locationQuery.getText().toString());
					handled = true;
				}
				return handled;
			}
		});
		((ImageButton) findViewById(R.id.locationButton)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The device location takes over from the saved city at the next load.
				SettingsManager.getInstance().setWsiWeatherLocationFallback(true);
				setResult(RESULT_LOCATION_CHANGED);
				finish();
			}
		});
	}

	@Override
	protected void onVResume(boolean resumedAfterFullscreenAd) {
		super.onVResume(resumedAfterFullscreenAd);
		isPaused = false;
	}

	@Override
	protected void onVPause() {
		super.onVPause();
		isPaused = true;
		if (isFinishing()) {
			hideKeyboard();
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) locationQuery.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(locationQuery.getWindowToken(), 0);
	}

	private void searchLocations(String location) {
		VerveUtils.showProgressDialog(getResources().getString(R.string.loading_), "", this);
		new WsiForecastLoader().searchCities(location, new WsiForecastLoadListener() {
			@Override
			public void finished(WsiForecast forecast) {
			}

			@Override
			public void failed(Exception ex) {
				VerveUtils.closeProgressDialog();
				showNoLocationsFound();
			}

			@Override
			public void retrievedCities(List<WsiForecastCity> cities) {
				VerveUtils.closeProgressDialog();
				if (cities == null || cities.isEmpty()) {
					showNoLocationsFound();
				} else if (cities.size() == 1) {
					onCitySelected(cities.get(0));
				} else if (!isPaused) {
					SettingsWsiForecastLocationDialogFragment.newInstance(cities).show(getSupportFragmentManager(), "location_dialog");
				}
			}
		});
	}

	private void showNoLocationsFound() {
		Toast.makeText(this, R.string.no_locations_found, Toast.LENGTH_LONG).show();
	}

	public void onCitySelected(WsiForecastCity city) {
		SettingsManager.getInstance().setWsiWeatherLastCity(city, false);
		SettingsManager.getInstance().setWsiWeatherLocationFallback(false);
		setResult(RESULT_LOCATION_CHANGED);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			locationQuery.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
