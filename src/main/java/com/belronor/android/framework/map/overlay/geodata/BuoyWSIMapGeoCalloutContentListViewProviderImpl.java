/*
 * Builds the list adapter that fills a buoy callout with one list row per overlay item. Each row
 * shows the station name, a time label and two text columns of readings. createListAdapter passes
 * the items and the settings holder to the inner adapter, which reads the measurement-units
 * settings once in its constructor. getView then reuses or inflates a row, calls bindBuoyDetails
 * to fill it, and sets the row separator. A reading reported as "*" is shown as "N/A"; other
 * readings are mostly parsed to float and formatted through StringsHelper with the unit settings.
 */
package com.belronor.android.framework.map.overlay.geodata;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.geodata.model.Buoy;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.utils.ParserUtils;
import com.belronor.android.framework.utils.StringsHelper;
import com.belronor.android.framework.utils.UnselectableArrayAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

class BuoyWSIMapGeoCalloutContentListViewProviderImpl extends
		AbstractWSIMapGeoCalloutContentListViewProviderImpl {

	@Override
	protected ListAdapter createListAdapter(Context context,
			WSIMapSettingsHolder settingsManager, List<GeoOverlayItem> items) {
		// The row layout and text-view ids go to the ArrayAdapter base, but getView inflates the
		// same row layout itself whenever no recycled view is given, so rows are filled by hand
		// rather than through the base text view.
		return new BuoyGeoCalloutListAdapterImpl(context,
				R.layout.geo_callout_buoy_list_item, R.id.buoy_geocallout_content,
				items, settingsManager);
	}

	@Override
	protected int getGeoCalloutContentViewLayout() {
		return R.layout.geo_callout_buoy_content_layout;
	}

	private static class BuoyGeoCalloutListAdapterImpl extends UnselectableArrayAdapter<GeoOverlayItem> {

		private static final String PERCENTS = "%";
		private static final String WAVE_DOM_PERIOD_UNIT = "s";
		/**
		 * A reading whose string equals this marker is treated as missing and rendered as NA
		 * instead of being parsed.
		 */
		private static final String ASTERIX = "*";
		private static final String NA = "N/A";
		private static final String NEW_LINE = "\n";
		private static final String WHITESPACE = " ";

		private final WSIMapMeasurementUnitsSettings mSettings;

		public BuoyGeoCalloutListAdapterImpl(Context context, int resource,
				int textViewResourceId, List<GeoOverlayItem> items,
				WSIMapSettingsHolder settingsManager) {
			super(context, resource, textViewResourceId, items);

			// Kept for every bind call; each temperature, distance, speed, height and pressure
			// value below is formatted against these settings.
			mSettings = settingsManager.getSettings(WSIMapMeasurementUnitsSettings.class);
		}

		/**
		 * Fills one row from the item's buoy data: the name, the time label, then two columns
		 * built as "label value" lines joined by newlines. The item's geo object must be a buoy
		 * for asBuoy to apply.
		 */
		void bindBuoyDetails(View buoyDetailsView, GeoOverlayItem item,
				Resources resources) {

			Buoy data = item.getGeoObject().asBuoy();

			// stationID name
			((TextView) buoyDetailsView.findViewById(R.id.buoy_geo_callout_name))
					.setText(data.getName());

			//date and time
			TextView timeTextLabel = (TextView) buoyDetailsView.findViewById(R.id.buoy_geo_callout_date);
			// A new formatter is built on each bind, with its pattern taken from resources, so the
			// shown time follows the localized pattern string.
			final SimpleDateFormat sdf = new SimpleDateFormat();
			sdf.applyPattern(resources.getString(R.string.geo_callout_time_pattern));

			// The label is the localized caption, then the raw date string, then the date and time
			// strings joined by a space, parsed into a Date and reformatted with the pattern.
			timeTextLabel.setText( getContext().getString(R.string.geo_callout_time)
								   + WHITESPACE + data.getDate()+ WHITESPACE
								   + sdf.format(new Date(data.getDate() + WHITESPACE + data.getTime())));

			//first column: data
			StringBuilder buoyFirstColValues = new StringBuilder();
			// air temperature
			buoyFirstColValues.append(resources.getString(R.string.geo_callout_buoy_air_temp)).append(WHITESPACE);
			// Temperatures that are not "*" are parsed with 0f as the fallback argument to
			// floatValue and then formatted in the current temperature units.
			buoyFirstColValues.append( ASTERIX.equals(data.getTemp()) ?
										NA :
										 StringsHelper.applyTemperatureUnits(
											resources,
											ParserUtils.floatValue(data.getTemp(), 0f),
											mSettings))
								    .append(NEW_LINE);

			// feels like
			buoyFirstColValues.append(resources.getString(R.string.geo_callout_buoy_feels_like)).append(WHITESPACE);
			buoyFirstColValues.append( ASTERIX.equals(data.getFeelsLike())?
										NA :
										StringsHelper.applyTemperatureUnits(
											resources,
											ParserUtils.floatValue(data.getFeelsLike(), 0f),
											mSettings))
								      .append(NEW_LINE);

			//dew point
			buoyFirstColValues.append(resources.getString(R.string.geo_callout_buoy_dew_point)).append(WHITESPACE);
			// Unlike the temperatures around it, the dew point is appended as the reported string,
			// with no parsing or unit formatting.
			buoyFirstColValues.append( ASTERIX.equals(data.getDewpt())?
										NA :
										data.getDewpt())
									 .append(NEW_LINE);

			// humidity
			buoyFirstColValues.append(resources.getString(R.string.geo_callout_buoy_humidity)).append(WHITESPACE);
			// Humidity is rounded to the nearest whole number before the percent sign is added, so
			// "67.5" is shown as 68%.
			buoyFirstColValues.append( ASTERIX.equals(data.getHumidity())?
										NA :
										Math.round(ParserUtils.floatValue(data.getHumidity(),0f))+PERCENTS)
									   .append(NEW_LINE);

			//water temperature
			buoyFirstColValues.append(resources.getString(R.string.geo_callout_buoy_water_temp)).append(WHITESPACE);
			buoyFirstColValues.append( ASTERIX.equals(data.getWaterTemp()) ?
										NA :
										StringsHelper.applyTemperatureUnits(
											resources,
											ParserUtils.floatValue(data.getWaterTemp(), 0f),
											mSettings))
								      .append(NEW_LINE);
			//visibility
			buoyFirstColValues.append(resources.getString(R.string.geo_callout_buoy_visibility)).append(WHITESPACE);
			buoyFirstColValues.append( ASTERIX.equals(data.getVisibility()) ?
										NA :
										StringsHelper.applyDistanceUnitsForValue(
											resources,
											ParserUtils.floatValue(data.getVisibility(), 0f),
											false,
											mSettings))
								      .append(NEW_LINE);
			// setting the result string to the first column of the details table
			((TextView) buoyDetailsView.findViewById(R.id.buoy_geo_callout_first_column))
						.setText(buoyFirstColValues.toString());

			//second column: data
			StringBuilder buoySecondColValues = buoyFirstColValues.delete(0, buoyFirstColValues.length()); //reset content of the first column

			//wind speed
			buoySecondColValues.append(resources.getString(R.string.geo_callout_buoy_wind)).append(WHITESPACE);
			buoySecondColValues.append( ASTERIX.equals(data.getWindSpeed()) ?
										NA :
										StringsHelper.applySpeedUnitsForMpsValue(
												resources,
												ParserUtils.floatValue(data.getWindSpeed(), 0f),
												mSettings))
								       .append(NEW_LINE);
			//wind gusts
			buoySecondColValues.append(resources.getString(R.string.geo_callout_buoy_gusts)).append(WHITESPACE);
			buoySecondColValues.append( ASTERIX.equals(data.getGustSpeed())?
										NA :
										StringsHelper.applySpeedUnitsForMpsValue(
												resources,
												ParserUtils.floatValue(data.getGustSpeed(), 0f),
												mSettings))
								       .append(NEW_LINE);
			//wave height
			buoySecondColValues.append(resources.getString(R.string.geo_callout_buoy_wave_height)).append(WHITESPACE);
			buoySecondColValues.append( ASTERIX.equals(data.getWaveHt())?
										NA :
										StringsHelper.applyHeightUnitsForValue(
												resources,
												ParserUtils.floatValue(data.getWaveHt(), 0f),
												mSettings))
								       .append(NEW_LINE);
			//dominant wave period

			buoySecondColValues.append(resources.getString(R.string.geo_callout_buoy_dom_wave_period)).append(WHITESPACE);
			// The wave period keeps its reported string and only gains the seconds suffix, so "8"
			// is shown as "8s".
			buoySecondColValues.append( ASTERIX.equals(data.getWavePd())?
										NA :
										(data.getWavePd()+WAVE_DOM_PERIOD_UNIT))
								   .append(NEW_LINE);
			//pressure
			buoySecondColValues.append(resources.getString(R.string.geo_callout_buoy_pressure)).append(WHITESPACE);
			buoySecondColValues.append( ASTERIX.equals(data.getPressure())?
										NA :
										StringsHelper.applyPressureUnitsForValue(
												resources,
												ParserUtils.floatValue(data.getPressure(), 0f),
												mSettings))
									   .append(NEW_LINE);
			//lat/lng
			buoySecondColValues.append(resources.getString(R.string.geo_callout_buoy_lat_long)).append(WHITESPACE);
			// Latitude is formatted with the N/S direction strings and longitude with E/W, each
			// cast to float first. The column ends without a trailing newline.
			buoySecondColValues.append( StringsHelper.formatMapCoordinates(
											resources.getString(R.string.wind_direction_n),
											resources.getString(R.string.wind_direction_s),
											(float) data.getPosition().latitude))
									      .append(WHITESPACE);
			buoySecondColValues.append( StringsHelper.formatMapCoordinates(
											resources.getString(R.string.wind_direction_e),
											resources.getString(R.string.wind_direction_w),
											(float) data.getPosition().longitude));
			// setting the result string to the second column of the details table
			((TextView) buoyDetailsView.findViewById(R.id.buoy_geo_callout_second_column))
						.setText(buoySecondColValues.toString());

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as given; only a null convertView causes a new row to be
			// inflated.
			View buoyDetailsView = convertView;

			if (buoyDetailsView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				buoyDetailsView = inflater.inflate(
						R.layout.geo_callout_buoy_list_item, null);
			}

			GeoOverlayItem item = getItem(position);
			Resources resources = getContext().getResources();
			bindBuoyDetails(buoyDetailsView, item, resources);

			// Only the last row hides its separator. Other rows set it back to visible because a
			// recycled view may still carry GONE from an earlier last position.
			if( position == getCount() - 1 ) {
				buoyDetailsView.findViewById(R.id.geo_callout_list_separator).setVisibility(View.GONE);
			} else {
				buoyDetailsView.findViewById(R.id.geo_callout_list_separator).setVisibility(View.VISIBLE);
			}

			return buoyDetailsView;
		}

	}

}
