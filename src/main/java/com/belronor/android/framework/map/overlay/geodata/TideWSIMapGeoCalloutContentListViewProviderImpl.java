/*
 * Builds the list adapter for tide callouts, with one row per station. Each row has a title made
 * of the name and coordinates, and a table of each tide event's time, height and type. getView
 * reuses or inflates the row and passes it to bindTideDetails. That method keeps the header at
 * table child 0 and reuses, inflates or trims event rows so the table holds exactly one row per
 * tide time. The unit settings are fetched once in createListAdapter and handed to the adapter for
 * height formatting.
 */
package com.belronor.android.framework.map.overlay.geodata;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.overlay.geodata.model.Tide;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.utils.ParserUtils;
import com.belronor.android.framework.utils.StringsHelper;
import com.belronor.android.framework.utils.UnselectableArrayAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

class TideWSIMapGeoCalloutContentListViewProviderImpl extends
		AbstractWSIMapGeoCalloutContentListViewProviderImpl {

	@Override
	protected ListAdapter createListAdapter(Context context,
			WSIMapSettingsHolder settingsManager, List<GeoOverlayItem> items) {
		return new TideItemCalloutListAdapterImpl(context,
				R.layout.tide_geocallout_list_item, R.id.tide_geocallout_content,
				items, settingsManager.getSettings(WSIMapMeasurementUnitsSettings.class));
	}

	@Override
	protected int getGeoCalloutContentViewLayout() {
		return R.layout.geo_callout_tide_content_layout;
	}

	private static class TideItemCalloutListAdapterImpl extends UnselectableArrayAdapter<GeoOverlayItem> {

		private final WSIMapMeasurementUnitsSettings mSettings;

		private TideItemCalloutListAdapterImpl(Context context, int resource,
				int textViewResourceId, List<GeoOverlayItem> items, WSIMapMeasurementUnitsSettings settings) {
			super(context, resource, textViewResourceId, items);
			mSettings = settings;
		}

		void bindTideDetails(View tideDetailsView, GeoOverlayItem item,
				Resources resources) {

			// The item's geo object must be a tide. The title joins the name, the latitude with
			// N/S strings and the longitude with E/W strings, separated by " - " and "/".
			Tide data = item.getGeoObject().asTide();
			// stationID name
			((TextView) tideDetailsView.findViewById(R.id.tide_geo_callout_name))
					.setText(data.getName()
							+ "  -  "
							+ StringsHelper.formatMapCoordinates(resources
									.getString(R.string.wind_direction_n), resources
									.getString(R.string.wind_direction_s), (float) data
									.getPosition().latitude)
							+ "/"
							+ StringsHelper.formatMapCoordinates(resources
									.getString(R.string.wind_direction_e), resources
									.getString(R.string.wind_direction_w), (float) data
									.getPosition().longitude));

			TableLayout tideTable = (TableLayout) tideDetailsView
					.findViewById(R.id.tide_geocallout_table);
			// setting header content

			tideTable.getChildAt(0).setVisibility(View.VISIBLE);
			((TextView) tideTable.getChildAt(0).findViewById(
					R.id.tide_geo_callout_time_column)).setText(resources
					.getString(R.string.tide_time));
			((TextView) tideTable.getChildAt(0).findViewById(
					R.id.tide_geo_callout_height_column)).setText(R.string.tide_height);
			((TextView) tideTable.getChildAt(0).findViewById(
					R.id.tide_geo_callout_type_column)).setText(R.string.tide_name);

			// The three lists are read in step by index, so types and heights must hold at least
			// as many entries as times.
			List<String> tideTimes = data.getTideTimes();
			List<String> tideTypes = data.getTideTypes();
			List<String> tideHeights = data.getTideHeights();

			// Adding tideTimes details to table
			for (int i = 0; i < tideTimes.size(); i++) {

				TableRow tableRow;
				TextView timeTextLabel;
				TextView heightTextLabel;
				TextView typeTextLabel;
				// Row i+1 holds event i because index 0 is the header. A row left in a recycled
				// view is reused; otherwise a new row is inflated and appended, which places it at
				// i+1 because every earlier index already exists.
				if (tideTable.getChildAt(i + 1) != null) { // if table row already
															// exist in the table
															// layout
					tableRow = (TableRow) tideTable.getChildAt(i + 1);
				} else { // table do not contain table row, so creating it
					LayoutInflater inflater = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					tableRow = (TableRow) inflater.inflate(
							R.layout.tide_geocallout_item_row, null);
					tideTable.addView(tableRow);
				}
				timeTextLabel = (TextView) tableRow
						.findViewById(R.id.tide_geo_callout_time_column);
				heightTextLabel = (TextView) tableRow
						.findViewById(R.id.tide_geo_callout_height_column);
				typeTextLabel = (TextView) tableRow
						.findViewById(R.id.tide_geo_callout_type_column);
				// Each time string is parsed into a Date and reformatted with the localized
				// pattern, using a new formatter for each event.
				Date dateObj = new Date(tideTimes.get(i));
				final SimpleDateFormat sdf = new SimpleDateFormat();
				sdf.applyPattern(resources.getString(R.string.geo_callout_time_pattern));

				timeTextLabel.setText(sdf.format(dateObj));
				typeTextLabel.setText(tideTypes.get(i));
				// Heights are parsed as floats with 0f as the fallback argument and formatted in
				// the current height units.
				heightTextLabel.setText(StringsHelper.applyHeightUnitsForValue(resources,
						ParserUtils.floatValue(tideHeights.get(i), 0f), mSettings));
			}
			// Rows beyond the current station's tide events are removed.
			if (tideTable.getChildCount() > tideTimes.size() + 1) {
				// For example, a recycled table with a header plus 5 rows (6 children) bound to 3
				// tide times removes 2 views starting at index 4, leaving the header and 3 rows.
				tideTable.removeViews(tideTimes.size() + 1,
						tideTable.getChildCount() - tideTimes.size() - 1);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row still holds the table rows of the station it last showed;
			// bindTideDetails reuses them or trims the surplus.
			View tideDetailsView = convertView;

			if (tideDetailsView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				tideDetailsView = inflater
						.inflate(R.layout.tide_geocallout_list_item, null);
			}

			GeoOverlayItem item = getItem(position);
			Resources resources = getContext().getResources();
			bindTideDetails(tideDetailsView, item, resources);

			// Non-last rows set the separator back to visible because a recycled view may have had
			// it hidden while it was last.
			if( position == getCount() - 1 ) {
				tideDetailsView.findViewById(R.id.geo_callout_list_separator).setVisibility(View.GONE);
			} else {
				tideDetailsView.findViewById(R.id.geo_callout_list_separator).setVisibility(View.VISIBLE);
			}

			return tideDetailsView;
		}

	}

}
