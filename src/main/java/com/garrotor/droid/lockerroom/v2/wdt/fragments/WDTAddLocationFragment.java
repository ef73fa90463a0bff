/*
 * Lets the user type a place name, shows geocoded suggestions in a list, and hands the chosen
 * WDTLocation to WDTForecastLocationActivity.switchToWDTLocationManager. Each text change in
 * WDTSearchView goes to the inner adapter's Filter, which calls
 * GeocodingHelper.getLocationsForQueryBlocking on the filter's worker thread and then republishes
 * the adapter contents on the UI thread. Submitting the query picks the first suggestion shown,
 * while tapping a row picks that row. The keyboard is opened when the view is created and hidden
 * on selection and on destroy.
 */
package com.garrotor.droid.lockerroom.v2.wdt.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.v2.GeocodingHelper;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.fragments.VerveFragment;
import com.garrotor.droid.lockerroom.v2.wdt.WDTSearchView;
import com.garrotor.droid.lockerroom.v2.wdt.activities.WDTForecastLocationActivity;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTLocation;

import java.util.ArrayList;

/**
 * Must be hosted by WDTForecastLocationActivity, because both selection paths cast getActivity()
 * to it and would throw ClassCastException otherwise.
 */
public class WDTAddLocationFragment extends VerveFragment {

    private WDTSearchView searchView;
    private EventLogger eventLogger;
    /**
     * Created lazily inside performFiltering on the first non-null query, so it is built on the
     * filter's worker thread and reused for later queries.
     */
    private GeocodingHelper geocodingHelper;

    @Override
    public void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.wdt_add_location_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchView = (WDTSearchView) view.findViewById(R.id.searchViewLocations);
        ListView autoCompleteListView = (ListView) view.findViewById(R.id.listViewAutoCompleteLocationsList);

        // Starts empty; its rows come only from the filter's publishResults.
        final AutoCompleteLocationsAdapter autoCompleteLocationsAdapter = new AutoCompleteLocationsAdapter(getContext(), R.layout.wdt_autocomplete_item);
        autoCompleteListView.setAdapter(autoCompleteLocationsAdapter);

        // IME_FLAG_NO_EXTRACT_UI stops the full-screen extract editor from covering the suggestion
        // list, for example in landscape.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.setOnQueryTextListener(new WDTSearchView.OnQueryTextListener() {

            @Override
            public void onQueryTextSubmit(String query) {
                // Uses whatever suggestions are already published; if the lookup for the latest
                // text has not returned yet, an older list is used, and an empty adapter makes
                // submit do nothing.
                if (autoCompleteLocationsAdapter.getCount() > 0) {
                    WDTLocation firstItem = autoCompleteLocationsAdapter.getItem(0);
                    hideKeyboard();
                    ((WDTForecastLocationActivity) getActivity()).switchToWDTLocationManager(firstItem);
                }
            }

            @Override
            public void onQueryTextChange(String newText) {
                // Starts an asynchronous geocoding lookup; the list changes later, when
                // publishResults runs.
                autoCompleteLocationsAdapter.onQuery(newText);
            }
        });

        autoCompleteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int index, long item) {
                // The position maps straight to the adapter because no header views are added to
                // this list.
                WDTLocation selectedLocation = autoCompleteLocationsAdapter.getItem(index);
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                // A null selection is logged as the text "null" but is still passed on to
                // switchToWDTLocationManager below.
                eventLogger.logDebugWeather("WDTAddLocationFragment-setOnItemClickListener", "Selected location : " + ((null != selectedLocation) ? selectedLocation.getLocationName() : "null"));
                ((WDTForecastLocationActivity) getActivity()).switchToWDTLocationManager(selectedLocation);
            }
        });

        searchView.setFocusableInTouchMode(true);
        // Focus has to be taken before showSoftInput, which only opens the keyboard for the
        // focused view; SHOW_IMPLICIT leaves the system free to decline.
        searchView.requestFocus();
        InputMethodManager imgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {

        // searchView is null when onViewCreated never ran, for example if the fragment is
        // destroyed before its view exists.
        if (searchView != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }

    }

    @Override
    public void onVDestroy() {
        // Hides the keyboard first so it does not stay open after the fragment is gone.
        hideKeyboard();

        // Guarded for the same reason as in hideKeyboard: searchView is only assigned in
        // onViewCreated.
        if (searchView != null) {
            searchView.recycleOnQueryTextListener();
        }

        super.onVDestroy();
    }

    /**
     * Adapter whose rows are replaced only by its own filter; getFilter exposes that same filter
     * to any widget that asks for it.
     */
    private class AutoCompleteLocationsAdapter extends ArrayAdapter<WDTLocation> {

        Filter locationFilter = new Filter() {

            @Override
            public String convertResultToString(Object resultValue) {
                // The text an autocomplete widget would write into its field for a chosen result
                // is the location name alone, without the country.
                return ((WDTLocation) (resultValue)).getLocationName();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults;

                // A null constraint yields results with count 0, which publishResults ignores.
                if (constraint != null) {
                    try {

                        if (geocodingHelper == null) {
                            geocodingHelper = new GeocodingHelper(getContext());
                        }

                        ArrayList<WDTLocation> suggestions = geocodingHelper.getLocationsForQueryBlocking(constraint.toString());

                        filterResults = new FilterResults();
                        if (null != suggestions) {
                            filterResults.values = suggestions;
                            filterResults.count = suggestions.size();
                        }
                    } catch (Exception ex) {
                        filterResults = new FilterResults();
                    }
                } else {
                    filterResults = new FilterResults();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                ArrayList<WDTLocation> filterList = (ArrayList<WDTLocation>) results.values;

                // With zero results the list is left as it was: if "Lon" showed suggestions and
                // "Lonxq" finds none, the "Lon" suggestions stay.
                if (results.count > 0) {
                    clear();
                    for (WDTLocation autoCompleteLocation : filterList) {
                        add(autoCompleteLocation);
                    }
                    notifyDataSetChanged();
                }
            }
        };

        private int layoutResource;

        public AutoCompleteLocationsAdapter(Context context, int resource) {
            super(context, resource);

            this.layoutResource = resource;
        }

        public void onQuery(String query) {
            locationFilter.filter(query);
        }

        @Override
        public Filter getFilter() {
            return locationFilter;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            View row = view;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the row layout's root layout parameters are not
                // applied.
                row = inflater.inflate(layoutResource, null);
            }

            WDTLocation location = getItem(pos);
            if (location != null) {

                TextView textView = (TextView) row.findViewById(R.id.textViewItemText);

                if (textView != null) {
                    // String.valueOf turns a null name into "null", and %s does the same for a
                    // null country; a name "Lyon" with country "France" shows "Lyon, France".
                    textView.setText(String.format("%s, %s", String.valueOf(location.getLocationName()), location.getLocationCountry()));
                }
            }

            return row;
        }

    }

}
