/*
 * Renders the forecast cached by the application's content API as a current-conditions header and
 * rows of daily cells, and reloads that cache when it is empty or the user picks a new location.
 * Resume, the load callbacks and the location result all lead to refreshView, which rebuilds the
 * whole forecast view from the cache each time rather than updating it in place.
 * createForecastView fills the header and hands the day list to populateDayGrids, which splits it
 * into fixed-width GridView rows backed by DayWeatherAdapter. The unitsMode field, read from
 * settings, is shared by the header and the adapter to choose Fahrenheit or Celsius values.
 * Tablets get their own layouts, a scaled background image and row widths that depend on
 * orientation.
 */
package com.garrotor.droid.lockerroom.v2.wsiweather;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.weather.VerveWeatherFragment;
import com.garrotor.droid.lockerroom.v2.weather.WeatherActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WsiForecastFragment extends VerveWeatherFragment {

	/**
	 * Units setting read at view creation and again on resume when it has changed; 0 selects
	 * Fahrenheit values and any other value Celsius, in both the header and each day cell.
	 */
	private int unitsMode;

	private LinearLayout forecastContainer;
	private TextView forecastEmpty;
	private View contentScrollContainer;


	@Override
	public void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);

		// Keeps this instance, and so its fields, across configuration changes such as rotation;
		// the view itself is still inflated again each time.
		setRetainInstance(true);
	}


	@Override
	public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read before inflating so that any redraw after this view creation formats temperatures
		// in the current units.
		unitsMode = SettingsManager.getInstance().getWsiWeatherUnitsMode();

		View rootView = inflater.inflate(R.layout.wsi_forecast_fragment, null);

		progressContainer = rootView.findViewById(R.id.progressContainer);
		contentContainer = rootView.findViewById(R.id.contentContainer);
		contentScrollContainer = rootView.findViewById(R.id.contentScrollContainer);
		forecastContainer = (LinearLayout) rootView.findViewById(R.id.forecastContainer);
		forecastEmpty = (TextView) rootView.findViewById(R.id.forecastEmpty);

		forecastScrollView = (ScrollView) rootView.findViewById(R.id.forecastScrollView);
		// setOffsets does nothing while forecastScrollView is null, so the top padding can only be
		// applied after the lookup above.
		setOffsets(scrollableOffset);

		return rootView;
	}


	@Override
	public void onVResume() {
		super.onVResume();

		// With nothing cached, a load is started and the view is filled later by a callback;
		// otherwise the cached forecast is drawn straight away.
		WsiForecast cachedWsiForecast = VerveApplication.getInstance().getCAPI().getCachedWsiWeatherData();
		if (cachedWsiForecast == null) {
			refreshData(false);
		} 
		else if (!isPaused || forecastContainer.getChildCount() == 0) {
			refreshView();
		}
		else if (unitsMode != SettingsManager.getInstance().getWsiWeatherUnitsMode()) {
			unitsMode = SettingsManager.getInstance().getWsiWeatherUnitsMode();
			refreshView();
		}
		else {
			refreshView();
		}

		// The breaking-news block the host currently shows is reported along with the forecast
		// block when the host is one of the two known activities; for any other host it stays
		// null.
		DisplayBlock rotatedBreakingNewsBlock = null;

		if (getActivity() instanceof NavigationActivity) {
			rotatedBreakingNewsBlock = ((NavigationActivity) getActivity()).getVisibleBreakingNewsBarDisplayBlock();
		}
		else if (getActivity() instanceof WeatherActivity) {
			rotatedBreakingNewsBlock = ((WeatherActivity) getActivity()).getVisibleBreakingNewsBarDisplayBlock();
		}

		DisplayBlock wsiForecastBlock = VerveApplication.getInstance().getCAPI().getWsiForecastBlock().getDisplayBlock();
		VerveApplication.getInstance().getCAPI().reportStaticLinking(
				wsiForecastBlock,
				null,
				VerveApplication.getInstance().getCAPI().getWsiForecastBlock().getXmlURLString(),
				rotatedBreakingNewsBlock
				);

		// Cleared last so the checks above can still tell whether this resume follows a pause.
		isPaused = false;
	}


	@Override
	public void onVPause(){
		super.onVPause();

		isPaused = true;
	}


	@Override
	public void onVActivityResult(int requestCode, int resultCode, Intent data) {
		super.onVActivityResult(requestCode, resultCode, data);

		// location picker returned with a changed location
		if (requestCode == 1327 && resultCode == 1328) {
			// Passes true so the load is forced instead of being answered from the cache.
			refreshData(true);
		}
	}


	@Override
	protected void refreshData(boolean forceRefresh) {
		// Hides the content until a result arrives; the fragment passes itself as the callback,
		// and both callback methods below redraw through refreshView.
		setContentShown(false);
		VerveApplication.getInstance().getCAPI().loadWsiWeatherData(forceRefresh, this);
	}


	@Override
	public void onWeatherDataFailed(Exception ex) {
		// Even on failure the view is rebuilt, which shows the empty message when nothing is
		// cached; the activity check skips the work once detached, because refreshView inflates
		// views and casts the host.
		if (getActivity() != null) {
			refreshView();
		}
	}


	@Override
	public void onWeatherDataReady() {
		if (getActivity() != null) {
			refreshView();
		}
	}


	@Override
	protected void refreshView() {
		setContentShown(true);

		// Old forecast views are removed before each rebuild, so repeated refreshes never stack
		// copies.
		forecastContainer.removeAllViews();
		WsiForecast forecast = VerveApplication.getInstance().getCAPI().getCachedWsiWeatherData();

		if (forecast != null) {
			forecastContainer.addView(createForecastView(forecast));
			contentScrollContainer.setVisibility(View.VISIBLE);
			forecastEmpty.setVisibility(View.GONE);
		} 
		else {
			contentScrollContainer.setVisibility(View.GONE);
			forecastEmpty.setVisibility(View.VISIBLE);
		}

		// Any host that is not a NavigationActivity is cast to WeatherActivity, so the fragment
		// must be placed in one of these two activities.
		if (getActivity() instanceof NavigationActivity) {
			((NavigationActivity) getActivity()).refreshTitle();
		} 
		else {
			((WeatherActivity) getActivity()).refreshTitle();
		}

		setContentShown(true);
	}


	/**
	 * Builds the complete view for one forecast: header fields, the tappable location area and the
	 * daily grids below.
	 */
	private View createForecastView(WsiForecast forecast) {
		View view = LayoutInflater.from(getActivity()).inflate(
				VerveUtils.isTablet() ? R.layout.tablet_wsi_forecast : R.layout.wsi_forecast, null);

		// manipulate the background
		if(VerveUtils.isTablet()){
			// The cast requires getWsiWeatherBG to return a BitmapDrawable for this icon code.
			BitmapDrawable bitmapDrawable = (BitmapDrawable) VerveUtils.getWsiWeatherBG(forecast.getIconCode(), forecast.isDay(), getActivity());

			int bgWidth = bitmapDrawable.getBitmap().getWidth();
			int bgHeight = bitmapDrawable.getBitmap().getHeight();

			// The background is scaled to the screen width with its aspect ratio kept, then cut to
			// its top 200dp. Example: a 1000x600 bitmap on a 1600px-wide screen scales to 1600x960
			// and is cropped from the top left to 1600 by the pixel height of 200dp; the crop
			// needs the scaled height to be at least that height, otherwise createBitmap throws.
			int desiredWidthBg = VerveUtils.getScreenWidth(getActivity());
			int desiredHeightBg = VerveUtils.pixFromDip(200, getActivity());

			//bitmap scaled to width
			Bitmap bg = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), desiredWidthBg, (int)(((float)desiredWidthBg/bgWidth)*bgHeight),false);		
			
			//bitmap cropped to height
			bg = Bitmap.createBitmap(bg, 0, 0, desiredWidthBg, desiredHeightBg);

			BitmapDrawable bd = new BitmapDrawable(getResources(), bg);
			
			// Top gravity anchors the bitmap at the top of the view instead of stretching it over
			// the full height.
			bd.setGravity(Gravity.TOP);
			
			view.setBackgroundDrawable(bd);
		}
		
		LinearLayout tvLocation = (LinearLayout) view.findViewById(R.id.wsi_forecast_topRight);
		// Tapping the location area opens the location picker with request code 1327, the same
		// code onVActivityResult checks before forcing a reload.
		tvLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = WsiForecastLocationActivity.createIntent(getActivity());
				startActivityForResult(intent, 1327);
			}
		});

		String city = forecast.getCityName();
		String state = forecast.getStateAbbr();

		// Example: city Springfield with state IL gives Springfield, IL; a null or empty state
		// leaves only the city name.
		String location = city;
		if (state != null && !state.equals("")) {
			location = city + ", " + state;
		}

		TextView tvLocationName = (TextView) view.findViewById(R.id.wsi_forecast_tvLocation);
		tvLocationName.setText(location);

		ImageView ivNow = (ImageView) view.findViewById(R.id.wsi_forecast_ivNow);
		ivNow.setImageDrawable(VerveUtils.getWsiWeatherIcon(forecast.getIconCode(), getActivity()));

		TextView tvTemp = (TextView) view.findViewById(R.id.wsi_forecast_tvTemperature);
		tvTemp.setText(unitsMode == 0 ? forecast.getTempF() + getString(R.string.weather_unit_fahrenheit) : forecast.getTempC() + getString(R.string.weather_unit_celsius));

		TextView tvFeelsLike = (TextView) view.findViewById(R.id.wsi_forecast_tvFeelsLike);
		
		if(VerveUtils.isTablet()){
			// Tablets prefix the feels-like value with its label, while phones show the value
			// alone.
			tvFeelsLike.setText(unitsMode == 0 ? getString(R.string.feels_like) + " " + forecast.getFeelsLikeF() + getString(R.string.weather_unit_fahrenheit) : getString(R.string.feels_like) + " " + forecast.getFeelsLikeC() + getString(R.string.weather_unit_celsius));
		}
		else{
			tvFeelsLike.setText(unitsMode == 0 ? forecast.getFeelsLikeF() + getString(R.string.weather_unit_fahrenheit) : forecast.getFeelsLikeC() + getString(R.string.weather_unit_celsius));
		}

		TextView tvHumidity = (TextView) view.findViewById(R.id.wsi_forecast_tvHumidity);
		tvHumidity.setText(String.format(getString(R.string.humidity_), forecast.getHumidity()));

		TextView tvWind = (TextView) view.findViewById(R.id.wsi_forecast_tvWind);
		// The direction form is used only for a nonzero speed with a non-empty direction; a speed
		// of 0 or an empty direction falls back to the speed-only text.
		if (forecast.getWndSpdMph() != 0 && !forecast.getWndDirCardinal().equals("")) {
			tvWind.setText(String.format(getString(R.string.wind_direction_at_speed_mph), forecast.getWndDirCardinal(), forecast.getWndSpdMph()));
		} 
		else {
			tvWind.setText(String.format(getString(R.string.wind_speed_mph), forecast.getWndSpdMph()));
		}

		TextView tvRain = (TextView) view.findViewById(R.id.wsi_forecast_tvPrecip);
		// An empty precipitation string shows the none text; any other value is placed into the
		// formatted label.
		if (forecast.getPrecip().equals("")) {
			tvRain.setText(getString(R.string.precipitation_none));
		} 
		else {
			tvRain.setText(String.format(getString(R.string.precipitation_), forecast.getPrecip()));
		}
		
		// only present in some layouts
		TextView tvPrognosis = (TextView) view.findViewById(R.id.wsi_forecast_tvPrognosis);
		
		if(tvPrognosis != null){
			tvPrognosis.setText(forecast.getSky());
		}
		
		LinearLayout gridsContainer = (LinearLayout) view.findViewById(R.id.wsi_forecast_grid);
		populateDayGrids(gridsContainer, forecast);

		return view;
	}


	/**
	 * Splits the daily list into full rows: tablets in landscape get up to 2 rows of 4 days,
	 * tablets in portrait up to 3 rows of 3, and phones up to 2 rows of 5, each grid followed by a
	 * 1px rule. A row is drawn only when the list holds all of its days, so with 7 days in
	 * landscape only days 1 to 4 appear and days 5 to 7 are left out.
	 */
	private void populateDayGrids(LinearLayout container, WsiForecast forecast) {
		if (VerveUtils.isTablet()) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (forecast.getDailyForecast().size() >= 4) {
					List<WsiForecastDay> days = forecast.getDailyForecast().subList(0, 4);

					// create a grid
					GridView gridView = new GridView(getActivity());
					// Disabling the grid keeps the day cells from reacting to touches.
					gridView.setEnabled(false);
					gridView.setNumColumns(4);
					gridView.setVerticalSpacing(1);
					gridView.setHorizontalSpacing(1);
					gridView.setBackgroundColor(Color.rgb(133, 133, 133));		

					// Each adapter gets only this row's sublist, so positions inside it start
					// again at 0.
					gridView.setAdapter(new DayWeatherAdapter(days));
					container.addView(gridView);
					// add line
					View line = new View(getActivity());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
					// Tablet rules carry a 23dp bottom margin to separate them from the next row;
					// the phone rules below have none.
					int bottomMargin = VerveUtils.pixFromDip(23, getActivity());
					params.setMargins(0, 0, 0, bottomMargin);
					line.setLayoutParams(params);
					line.setBackgroundColor(Color.rgb(133, 133, 133));
					container.addView(line);
				}

				if (forecast.getDailyForecast().size() >= 8) {
					List<WsiForecastDay> days = forecast.getDailyForecast().subList(4, 8);

					// create a grid
					GridView gridView = new GridView(getActivity());
					gridView.setEnabled(false);
					gridView.setNumColumns(4);
					gridView.setVerticalSpacing(1);
					gridView.setHorizontalSpacing(1);
					gridView.setBackgroundColor(Color.rgb(133, 133, 133));		

					gridView.setAdapter(new DayWeatherAdapter(days));
					container.addView(gridView);

					// add line
					View line = new View(getActivity());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
					int bottomMargin = VerveUtils.pixFromDip(23, getActivity());
					params.setMargins(0, 0, 0, bottomMargin);
					line.setLayoutParams(params);
					line.setBackgroundColor(Color.rgb(133, 133, 133));
					container.addView(line);
				}
			}
			else{
				if (forecast.getDailyForecast().size() >= 3) {
					List<WsiForecastDay> days = forecast.getDailyForecast().subList(0, 3);

					// create a grid
					GridView gridView = new GridView(getActivity());
					gridView.setEnabled(false);
					gridView.setNumColumns(3);
					gridView.setVerticalSpacing(1);
					gridView.setHorizontalSpacing(1);
					gridView.setBackgroundColor(Color.rgb(133, 133, 133));		

					gridView.setAdapter(new DayWeatherAdapter(days));
					container.addView(gridView);

					// add line
					View line = new View(getActivity());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
					int bottomMargin = VerveUtils.pixFromDip(23, getActivity());
					params.setMargins(0, 0, 0, bottomMargin);
					line.setLayoutParams(params);
					line.setBackgroundColor(Color.rgb(133, 133, 133));
					container.addView(line);
				}

				if (forecast.getDailyForecast().size() >= 6) {
					List<WsiForecastDay> days = forecast.getDailyForecast().subList(3, 6);

					// create a grid
					GridView gridView = new GridView(getActivity());
					gridView.setEnabled(false);
					gridView.setNumColumns(3);
					gridView.setVerticalSpacing(1);
					gridView.setHorizontalSpacing(1);
					gridView.setBackgroundColor(Color.rgb(133, 133, 133));		

					gridView.setAdapter(new DayWeatherAdapter(days));
					container.addView(gridView);

					// add line
					View line = new View(getActivity());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
					int bottomMargin = VerveUtils.pixFromDip(23, getActivity());
					params.setMargins(0, 0, 0, bottomMargin);
					line.setLayoutParams(params);
					line.setBackgroundColor(Color.rgb(133, 133, 133));
					container.addView(line);
				}

				if (forecast.getDailyForecast().size() >= 9) {
					List<WsiForecastDay> days = forecast.getDailyForecast().subList(6, 9);

					// create a grid
					GridView gridView = new GridView(getActivity());
					gridView.setEnabled(false);
					gridView.setNumColumns(3);
					gridView.setVerticalSpacing(1);
					gridView.setHorizontalSpacing(1);
					gridView.setBackgroundColor(Color.rgb(133, 133, 133));		

					gridView.setAdapter(new DayWeatherAdapter(days));
					container.addView(gridView);

					// add line
					View line = new View(getActivity());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
					int bottomMargin = VerveUtils.pixFromDip(23, getActivity());
					params.setMargins(0, 0, 0, bottomMargin);
					line.setLayoutParams(params);
					line.setBackgroundColor(Color.rgb(133, 133, 133));
					container.addView(line);
				}
			}
		}
		else{
			if (forecast.getDailyForecast().size() >= 5) {
				List<WsiForecastDay> days = forecast.getDailyForecast().subList(0, 5);

				// create a grid
				GridView gridView = new GridView(getActivity());
				gridView.setEnabled(false);
				gridView.setNumColumns(5);
				gridView.setVerticalSpacing(1);
				gridView.setHorizontalSpacing(1);
				// The 1px spacing lets this background show between cells as divider lines; phones
				// use a lighter gray than tablets.
				gridView.setBackgroundColor(Color.rgb(206, 206, 206));		

				gridView.setAdapter(new DayWeatherAdapter(days));
				container.addView(gridView);

				// add line
				View line = new View(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
				line.setLayoutParams(params);
				line.setBackgroundColor(Color.rgb(133, 133, 133));
				container.addView(line);
			}

			if (forecast.getDailyForecast().size() >= 10) {
				List<WsiForecastDay> days = forecast.getDailyForecast().subList(5, 10);

				// create a grid
				GridView gridView = new GridView(getActivity());
				gridView.setEnabled(false);
				gridView.setNumColumns(5);
				gridView.setVerticalSpacing(1);
				gridView.setHorizontalSpacing(1);
				gridView.setBackgroundColor(Color.rgb(206, 206, 206));

				gridView.setAdapter(new DayWeatherAdapter(days));
				container.addView(gridView);

				// add line
				View line = new View(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
				line.setLayoutParams(params);
				line.setBackgroundColor(Color.rgb(133, 133, 133));
				container.addView(line);
			}
		}
	}


	/* Contained classes */
	private class DayWeatherAdapter extends BaseAdapter {

		/**
		 * Formats days other than today as abbreviated weekday and two-digit day of month in the
		 * device locale, for example Tue 05.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd", Locale.getDefault());

		private List<WsiForecastDay> dailyForecasts;


		/**
		 * Keeps the given sublist itself, which is a view onto the forecast's daily list rather
		 * than a copy.
		 */
		public DayWeatherAdapter(List<WsiForecastDay> dailyForecasts) {
			this.dailyForecasts = dailyForecasts;
		}


		@Override
		public int getCount() {
			return dailyForecasts.size();
		}


		@Override
		public Object getItem(int position) {
			return dailyForecasts.get(position);
		}


		@Override
		public long getItemId(int position) {
			return 0;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WsiForecastDay day = (WsiForecastDay) getItem(position);
			// Each call inflates a new cell and does not reuse convertView.
			LinearLayout rootView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
					VerveUtils.isTablet() ? R.layout.tablet_wsi_forecast_day : R.layout.wsi_forecast_day, null);

			// date
			// different color for weekend date labels on phones
			
			TextView tvDate = (TextView) rootView.findViewById(R.id.wsi_forecast_day_tvDate);
			tvDate.setText(formatDayLabel(day.getDateUtc()));
			if (VerveUtils.isTablet()) {
				tvDate.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.appv2_wsiforecast_tablet_day_date_bg));
			}
			else{
				// Date.getDay returns 0 for Sunday and 6 for Saturday, judged in the device's time
				// zone.
				tvDate.setBackgroundColor((day.getDateUtc().getDay() == 0 || day.getDateUtc().getDay() == 6)
						? ContextCompat.getColor(getContext(), R.color.appv2_wsiforecast_day_date_weekend_bg)
						: ContextCompat.getColor(getContext(), R.color.appv2_wsiforecast_day_date_bg));
			}

			// prognosis icon
			ImageView ivPrognosis = (ImageView) rootView.findViewById(R.id.wsi_forecast_day_ivPrognosis);
			ivPrognosis.setImageDrawable(VerveUtils.getWsiWeatherIcon(day.getIconCode(), getActivity()));

			// degrees
			TextView tvDegreesFirst = (TextView) rootView.findViewById(R.id.wsi_forecast_day_tvDegreesFirst);
			TextView tvDegreesLast = (TextView) rootView.findViewById(R.id.wsi_forecast_day_tvDegreesLast);

			if (unitsMode == 0) {
				setTemperatures(tvDegreesFirst, tvDegreesLast, day.getHiTempF(), day.getLoTempF());

			} else {
				setTemperatures(tvDegreesFirst, tvDegreesLast, day.getHiTempC(), day.getLoTempC());
			}
			
			TextView tvPrognosis = (TextView) rootView.findViewById(R.id.wsi_forecast_day_tvPrognosis);
			// Two fixed lines give cells with short and long sky text the same height across a
			// row.
			tvPrognosis.setLines(2);
			tvPrognosis.setText(day.getSky());

			return rootView;
		}


		/**
		 * In high-low mode the first view shows the high in bold and the second the low; otherwise
		 * the order is reversed, with the low first and the bold high second. The bold value gets
		 * bottom padding of 6dp on tablets and 3dp on phones.
		 */
		private void setTemperatures(TextView first, TextView second, int hi, int lo) {
			boolean tablet = VerveUtils.isTablet();

			if (VerveUtils.isHighLowTemperatures()) {
				first.setText(getString(R.string.forecast_degrees, hi));
				first.setTypeface(Typeface.DEFAULT_BOLD);
				second.setText(getString(R.string.forecast_degrees, lo));
				int dp = 6;
				if (!tablet) {
					dp = 3;
				}
				first.setPadding(0, 0, 0, VerveUtils.pixFromDip(dp, getActivity()));
			}
			else {
				second.setText(getString(R.string.forecast_degrees, hi));
				second.setTypeface(Typeface.DEFAULT_BOLD);
				first.setText(getString(R.string.forecast_degrees, lo));
				int dp = 6;
				if (!tablet) {
					dp = 3;
				}
				second.setPadding(0, 0, 0, VerveUtils.pixFromDip(dp, getActivity()));
			}
		}


		/**
		 * Returns the today string when the date falls on the current local day, otherwise the
		 * weekday and day text.
		 */
		private String formatDayLabel(Date date) {
			Date today = new Date();
			today.setHours(0);
			today.setMinutes(0);
			today.setSeconds(0);

			Date day = new Date(date.getTime());
			day.setHours(0);
			day.setMinutes(0);
			day.setSeconds(0);

			// Both dates are set to midnight local time, compared in whole seconds and rounded to
			// days. Example: tomorrow gives 86400 s, exactly 1 day; across a daylight saving
			// change 23 hours gives 82800/86400 ≈ 0.96, which rounds to 1, so only a result of 0
			// counts as today.
			long diff = (day.getTime() / 1000) - (today.getTime() / 1000);
			long days = Math.round(diff / (60 * 60 * 24.0));

			if (days == 0) {
				return getString(R.string.today);
			} 
			else {
				return dateFormat.format(date);
			}
		}

	}


	@Override
	public void refreshWeatherData() {
		// Always forces a reload, unlike the resume and network paths, which pass false.
		refreshData(true);		
	}


	@Override
	public void onNetworkStatusChanged(boolean connected) {
		// Refetches only when the network comes back and nothing is cached, so an existing
		// forecast is not reloaded on every reconnect.
		if (connected && VerveApplication.getInstance().getCAPI().getCachedWsiWeatherData() == null) {
			Logger.logDebug("Network status changed - refresh data.");
			refreshData(false);

		}
	}	


	@Override
	protected void setOffsets(int paddingTop) {
		// The top padding pushes the forecast below the offset area; the scroll position is reset
		// to -paddingTop only when the current and previous orientation flags differ.
		if (forecastScrollView != null) {
			forecastScrollView.setPadding(0, paddingTop, 0, 0);
			forecastScrollView.invalidate();
			
			if (isOrientationNowPortrait != isOrientationPreviousPortrait) {
				forecastScrollView.scrollTo(0, -paddingTop);
			}
		}
	}
	


}
