/*
 * Lets the user pick or clear the weather location. A search from the text field or the hardware
 * search key shows a progress dialog and asks a new AccuWeatherDownloader for matching cities,
 * with this activity as the listener. Its callback then shows a toast for no results, stores a
 * single match at once, or opens a picker dialog. isPaused is set in resume and pause, and it
 * keeps that dialog from being shown while paused. Each exit sets result 1326 and finishes.
 */
package com.garrotor.droid.lockerroom.v2.accuweather;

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
import com.garrotor.droid.lockerroom.v2.fragments.SettingsAccuWeatherLocationDialogFragment;

import java.util.List;

/**
 * Activity for selecting AccuWeather location
 * 
 */
public class AccuWeatherLocationActivity extends VerveFragmentActivity implements AccuWeatherCityListener {
	
	private EditText locationQuery;
	private boolean isPaused = false;

	public static Intent createIntent(Context packageContext) {
		return new Intent(packageContext, AccuWeatherLocationActivity.class);
	}

	@Override
	protected void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);

		setContentView(R.layout.settings_weather_location_activity);
		((TextView) findViewById(R.id.text_title)).setText(R.string.accu_weather_change_location);
		
		((Button)findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing without a change sets the same result code as the two exits that change
				// the location, so the result code alone does not tell the caller whether anything
				// changed.
				setResult(1326);
				finish();
			}
		});
		
		locationQuery = (EditText)findViewById(R.id.locationQuery);
		locationQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
			    // Only the search action is consumed; returning false for any other action leaves
			    // it to default editor handling.
			    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			    	hideKeyboard();
			    	searchLocations(locationQuery.getText().toString());
			        handled = true;
			    }
			    return handled;
			}
		});
		((ImageButton)findViewById(R.id.locationButton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This button removes the stored location instead of choosing one, then leaves the
				// screen like the other exits.
				SettingsManager.getInstance().clearAccuWeatherLocation();
				setResult(1326);
				finish();
			}
		});
	}
	
	@Override
	protected void onVResume(boolean resumedAfterFullscreenAd){
		super.onVResume(resumedAfterFullscreenAd);
		isPaused = false;
	}
	
	@Override
	protected void onVPause(){
		super.onVPause();
		isPaused = true;
		// The keyboard is hidden only when the activity is finishing, not on an ordinary pause.
		if (isFinishing()) {
			hideKeyboard();
		}
	}
	
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)locationQuery.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(locationQuery.getWindowToken(), 0);
	}

	/**
	 * Each search uses a new downloader. The answer arrives through onWeatherCityReceived or
	 * onWeatherCityFailed, and both close the progress dialog opened here.
	 */
	private void searchLocations(String location){
		VerveUtils.showProgressDialog(getResources().getString(R.string.loading_), "", this);
		AccuWeatherDownloader weatherDownloader = new AccuWeatherDownloader();
		weatherDownloader.loadWeatherCities(location, this);
	}

	@Override
	public void onWeatherCityReceived(List<AccuWeatherCity> locations) {
		VerveUtils.closeProgressDialog();
		
		// For example, an empty or null list gives a toast, one city is stored with no picker, and
		// three cities open the dialog.
		if(locations == null || locations.size() <= 0){
			showNoLocationsFound();
		} else if (locations.size() == 1){
			onCitySelected(locations.get(0));
		} else {
			showLocationPicker(locations);
		}
	}

	@Override
	public void onWeatherCityFailed(Exception ex) {
		VerveUtils.closeProgressDialog();
		
		showNoLocationsFound();
	}

	private void showNoLocationsFound(){
		Toast.makeText(AccuWeatherLocationActivity.this, R.string.no_locations_found, Toast.LENGTH_LONG).show();
	}
	
	private void showLocationPicker(List<AccuWeatherCity> locations){
		// While paused, the results are dropped with no dialog and no toast, so the user has to
		// search again.
		if (isPaused) {
			return;
		}
		SettingsAccuWeatherLocationDialogFragment.newInstance(locations).show(getSupportFragmentManager(), "location_dialog");
	}
	
	public void onCitySelected(AccuWeatherCity location){
		// The city is persisted through SettingsManager before finishing, so it is already stored
		// when the caller gets the result.
		SettingsManager.getInstance().setAccuWeatherLocation(location);
		setResult(1326);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
	    	// Routing the hardware search key through the editor action reuses that listener, so
	    	// the keyboard is hidden and the search runs exactly as for the IME search button.
	    	locationQuery.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

}
