/*
 * Shows the user's saved weather locations as a reorderable list, in which row 0 is the selected
 * location, and keeps settings and the shown weather in step with it. The inner adapter builds the
 * rows from settings: the selection, an optional GPS row, the saved cities, and a final add row.
 * Clicks, drags, swipes and location-provider broadcasts all reorder or change that list. Any
 * change that touches row 0 reaches onWDTLocationChanged, which stores row 0 as the selected or
 * pseudo-selected location and reloads weather data. When that load is ready, the activity title
 * and the background are refreshed. A location handed in before the view is built is fetched and
 * added at the top, or moved there if it is already listed.
 */
package com.garrotor.droid.lockerroom.v2.wdt.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.common.SwipeLayout;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.GeocodingHelper;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.ripple.RippleHelper;
import com.garrotor.droid.lockerroom.v2.flexibleui.viewholders.ripple.RoundRectangleDrawable;
import com.garrotor.droid.lockerroom.v2.fragments.VerveFragment;
import com.garrotor.droid.lockerroom.v2.wdt.ItemTouchHelperAdapter;
import com.garrotor.droid.lockerroom.v2.wdt.ItemTouchHelperViewHolder;
import com.garrotor.droid.lockerroom.v2.wdt.OnStartDragListener;
import com.garrotor.droid.lockerroom.v2.wdt.OnWDTLocationListener;
import com.garrotor.droid.lockerroom.v2.wdt.WDTException;
import com.garrotor.droid.lockerroom.v2.wdt.WDTWeatherDataListener;
import com.garrotor.droid.lockerroom.v2.wdt.WDTWeatherDownloader;
import com.garrotor.droid.lockerroom.v2.wdt.activities.WDTForecastLocationActivity;
import com.garrotor.droid.lockerroom.v2.wdt.helpers.WDTCacheHandler;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTForecastCity;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTLocation;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.lockerroom.v2.weather.WeatherDataListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the drag starter for its own adapter, so a touch on a row's hamburger icon can begin an
 * ItemTouchHelper drag even though long-press dragging is switched off.
 */
public class WDTLocationManagerFragment extends VerveFragment implements OnStartDragListener {

    private static final String PROVIDERS_CHANGED_ACTION = "android.location.PROVIDERS_CHANGED";
    private final static int ANIMATION_DURATION_MS = 500;
    /**
     * Minimum gap between accepted taps. With a last accepted tap at 1000 ms, a tap at 1250 ms is
     * ignored and one at 1301 ms is accepted.
     */
    private static final int CLICK_DEBOUNCE_MS = 300;
    private ItemTouchHelper itemTouchHelper;
    private WdtLocationsAdapter locationsAdapter;
    /**
     * Shared by the tap-to-select path and the hamburger drag start, so a drag just after a select
     * (or the reverse) is also debounced.
     */
    private long lastClickTime = 0;
    private WDTLocation selectedLocation;
    /**
     * Set from outside before the view is created. onVCreateView reads it, and the fetch callbacks
     * or the move-to-top path clear it.
     */
    private WDTLocation newlyAddedLocation = null;
    private EventLogger eventLogger;
    private LocationSettingsStateReceiver locationSettingsReceiver;
    /**
     * Last known provider state. It is read in onVCreateView and compared in the receiver, so the
     * adapter is only notified when the state really flips.
     */
    private boolean locationEnabled;
    /**
     * Called after the weather load started in onWDTLocationChanged. Failures are ignored, so the
     * title and background then stay as they were.
     */
    private WeatherDataListener weatherDataListener = new WeatherDataListener() {

        @Override
        public void onWeatherDataReady() {

            // The activity may be gone by the time the async load returns. Both calls below need
            // it.
            if (getActivity() != null) {

                ((WDTForecastLocationActivity) getActivity()).refreshTitle();
                updateWeatherBackground();
            }

        }

        @Override
        public void onWeatherDataFailed(Exception e) {

        }
    };

    @Override
    public void onVCreate(Bundle savedInstanceState) {

        super.onVCreate(savedInstanceState);

        eventLogger = VerveApplication.getInstance().getEventLogger();

    }

    /**
     * ItemTouchHelper is created in onVCreateView, so a drag can only start after the view exists.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Selection, added locations and the provider state are all read fresh from settings each
        // time the view is built.
        View mainView = inflater.inflate(R.layout.wdt_location_fragment, null);

        locationEnabled = VerveUtils.isLocationEnabled(getContext());
        SettingsManager settingsManager = SettingsManager.getInstance();
        selectedLocation = settingsManager.getWDTSelectedLocation();
        WDTLocation selectedPseudoLocation = settingsManager.getWDTSelectedPseudoLocation();
        List<WDTLocation> locationItems = settingsManager.getWDTAddedLocations();
        RecyclerView recyclerView = (RecyclerView) mainView.findViewById(R.id.recyclerViewLocationsList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayout.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setMoveDuration(ANIMATION_DURATION_MS);
        animator.setRemoveDuration(ANIMATION_DURATION_MS);
        recyclerView.setItemAnimator(animator);

        // A non-empty pseudo URL on the activity switches the whole screen to the pseudo-selected
        // location. The same test chooses which setting onWDTLocationChanged writes back.
        if (!TextUtils.isEmpty(((WDTForecastLocationActivity)getActivity()).getPseudoURL()))
        {
            locationsAdapter = new WdtLocationsAdapter(selectedPseudoLocation, locationItems, this);
        }
        else
        {
            locationsAdapter = new WdtLocationsAdapter(selectedLocation, locationItems, this);
        }

        // All user actions on rows are routed back here. The adapter calls these methods and holds
        // the listener until onVDestroy clears it.
        locationsAdapter.setWDTLocationItemsListener(new OnWDTLocationListener() {
            @Override
            public void onWDTLocationClicked(int position) {

                // Row 0 is already the selection, so only lower rows act, and only outside the
                // debounce window.
                if (position >= 1 && lastClickTime + CLICK_DEBOUNCE_MS < System.currentTimeMillis()) {
                    // Bubbles the tapped row to the top, then reports a drop with target 1, which
                    // onItemDrop treats as a selection change. Example: on [A, gps, B, add],
                    // tapping row 2 gives [B, A, gps, add] and notifies.
                    locationsAdapter.onItemMove(position, 0);
                    locationsAdapter.onItemDrop(position, 1);
                    lastClickTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onWDTAddLocationClicked() {
                ((WDTForecastLocationActivity) getActivity()).switchToWDTAddLocation();
            }

            @Override
            public void onWDTLocationChanged() {

                // The new selection is always whatever sits in row 0 after the change.
                WDTLocation lastSelectedItem = locationsAdapter.getFirstItem();
                SettingsManager settingsManager = SettingsManager.getInstance();
                String pseudoURL = ((WDTForecastLocationActivity) getActivity()).getPseudoURL();

                eventLogger.logDebugWeather("WDTLocationManagerFragment-onWDTLocationChanged","New selected location: "+lastSelectedItem.getLocationName());

                // An add row in position 0 is not stored. The weather reload below still runs for
                // every view type.
                switch (lastSelectedItem.getViewType()) {
                    case ViewType.LOCATION:
                    case ViewType.LOCATION_GPS:
                        if (TextUtils.isEmpty(((WDTForecastLocationActivity) getActivity()).getPseudoURL()))
                        {
                            settingsManager.setWDTSelectedLocation(lastSelectedItem);
                        }
                        else
                        {
                            settingsManager.setWDTSelectedPseudoLocation(lastSelectedItem);
                        }
                        break;
                }

                // Reloads weather data for the pseudo URL (which may be empty). The result arrives
                // in weatherDataListener, which refreshes the title and background.
                VerveApplication.getInstance().getCAPI().loadWDTWeatherData(true, weatherDataListener, pseudoURL);
            }
        });

        // A location that is neither saved nor the current selection is fetched and added.
        // Otherwise the existing row is moved to the top the same way a tap does, with a toast.
        if (newlyAddedLocation != null) {

            if (!locationItems.contains(newlyAddedLocation) && (selectedLocation == null || !newlyAddedLocation.equals(selectedLocation))) {
                fetchAndAddLocation(newlyAddedLocation, locationsAdapter);
            } else
            {
                // The result is -1 when the location is not in the adapter's rows, and 0 when it
                // is already the selection. In both cases nothing moves.
                int existingLocationPosition = locationsAdapter.getPositionForItem(newlyAddedLocation);
                if (existingLocationPosition > 0) {
                    locationsAdapter.onItemMove(existingLocationPosition, 0);
                    locationsAdapter.onItemDrop(existingLocationPosition, 1);
                    newlyAddedLocation = null;

                    Toast.makeText(getContext(), getString(R.string.wdt_toast_added_existing_location), Toast.LENGTH_LONG).show();
                }
            }
        }

        // The callback is given the adapter so swipes, moves and drops act on the same list the
        // RecyclerView shows.
        LocationsItemTouchHelperCallback callback = new LocationsItemTouchHelperCallback(locationsAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);

        recyclerView.setAdapter(locationsAdapter);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Draws a background from whatever weather data is cached now, before any reload finishes.
        updateWeatherBackground();

        return mainView;
    }

    @Override
    public void onVDestroy() {
        super.onVDestroy();

        // Saves the rows without the GPS and add rows as the added-locations list. The listener is
        // then dropped so late geocoding callbacks no longer reach the fragment.
        if (locationsAdapter != null) {
            SettingsManager.getInstance().setWDTAddedLocations(locationsAdapter.getLocationItems());
            locationsAdapter.recycleWDTLocationItemsListener();
        }
    }

    /**
     * Must be called before onVCreateView to take effect, because only that method reads the
     * field.
     */
    public void setNewlyAddedLocation(WDTLocation newAddedLocation) {

        this.newlyAddedLocation = newAddedLocation;
    }

    /**
     * Builds the background inputs from cached weather: icon code as an int, sunrise and sunset
     * only when both are set, and the location's UTC offset. It then asks the activity to load the
     * matching image. Missing data keeps the defaults below.
     */
    private void updateWeatherBackground() {
        // -1 stays when there is no data or the icon code does not parse as an integer.
        int currentConditionCode = -1;

        String sunriseTime = "";

        String sunsetTime = "";

        double utcOffset = 0;

        WDTWeatherData currentWeatherData = VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData();

        if (currentWeatherData != null && currentWeatherData.getWdtCurrentForecast() != null) {

            String iconCode = currentWeatherData.getWdtCurrentForecast().getIcon_code();

            if (!WDTWeatherData.isEmpty(iconCode)) {

                try {
                    // A non-numeric code is logged and the default kept. Sunrise, sunset and
                    // offset are still read.
                    currentConditionCode = Integer.parseInt(iconCode);
                } catch (NumberFormatException e) {
                    eventLogger.logDebugWeather("WDTLocationManagerFragment-startLoader", "Cannot parse weather icon!");
                }

                if (currentWeatherData.getWdtCurrentForecast() != null) {

                    if (!WDTWeatherData.isEmpty(currentWeatherData.getWdtCurrentForecast().getSunrise()) && !WDTWeatherData.isEmpty(currentWeatherData.getWdtCurrentForecast().getSunset())) {

                        sunriseTime = currentWeatherData.getWdtCurrentForecast().getSunrise();
                        sunsetTime = currentWeatherData.getWdtCurrentForecast().getSunset();
                    }
                }

                // The offset is only read inside the icon-code branch, so a missing icon code also
                // leaves the offset at 0.
                if (currentWeatherData.getLocation() != null) {

                    if (!WDTWeatherData.isEmpty(currentWeatherData.getLocation().getUtc_offset())) {
                        utcOffset = currentWeatherData.getLocation().getUtc_offset();
                    }
                }

            }
        }

        ((WDTForecastLocationActivity) getActivity()).startLoader(VerveUtils.getWDTWeatherBG(currentConditionCode, sunriseTime, sunsetTime, utcOffset));
    }

    /**
     * Shows a progress dialog, downloads weather for the location, and on success inserts it at
     * row 0. Inserting there triggers onWDTLocationChanged and makes it the selection.
     */
    private void fetchAndAddLocation(final WDTLocation location, final WdtLocationsAdapter adapter) {
        // Without coordinates there is nothing to fetch. The dialog is not shown and the field is
        // left as it is.
        if (location == null || location.getLocationCoordinates() == null) {
            return;
        }

        VerveUtils.showProgressDialog(getString(R.string.wdt_progress_location_title), getString(R.string.wdt_progress_location_message), getContext());

        WDTWeatherDownloader weather = new WDTWeatherDownloader(getContext());
        weather.fetchWDTWeatherData(location, new WDTWeatherDataListener() {
            @Override
            public void onSuccess(WDTWeatherData weatherData) {
                // The progress dialog is closed in both callbacks before any toast. Nothing more
                // is done once the user has left, as the fragment then has no context.
                VerveUtils.closeProgressDialog();
                if (getActivity() == null)
                    return;

                // Units, a location block and the location's own self-check are all needed before
                // the row is added. Otherwise a could-not-retrieve toast is shown.
                if (weatherData != null && weatherData.getUnits() != null && weatherData.getLocation() != null && location.selfCheckOK()) {

                    // When the service names a different city for these coordinates, the row takes
                    // the service's city name and a different toast is shown.
                    if (!weatherData.getLocation().getCity().equals(location.getLocationName())) {
                        newlyAddedLocation.setLocationName(weatherData.getLocation().getCity());
                        // For US results the region is stored in the country field, so rows read
                        // "city, region" instead of "city, US".
                        if ("US".equals(weatherData.getLocation().getCountry())) {
                            newlyAddedLocation.setCountry(weatherData.getLocation().getRegion());
                        } else {
                            newlyAddedLocation.setCountry(weatherData.getLocation().getCountry());
                        }
                        Toast.makeText(getContext(), getString(R.string.wdt_toast_added_closest_location), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.wdt_toast_added_location), Toast.LENGTH_LONG).show();
                    }
                    // addNewLocation puts the row at the top and notifies the listener, which
                    // stores it and reloads weather.
                    adapter.addNewLocation(newlyAddedLocation);
                    newlyAddedLocation = null;
                } else {
                    Toast.makeText(getContext(), getString(R.string.wdt_toast_could_not_retrieve), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailed(WDTException error) {
                VerveUtils.closeProgressDialog();
                if (getActivity() == null)
                    return;

                Toast.makeText(getContext(), getString(R.string.wdt_toast_could_not_retrieve), Toast.LENGTH_LONG).show();

                // The pending location is dropped on failure, so a later view creation will not
                // retry it.
                newlyAddedLocation = null;
            }
        });
    }

    /**
     * Clears the cached weather response for a removed city, found by the URL the downloader
     * builds for that location.
     */
    private void removeLocationCache(WDTLocation locationToRemove) {

        // GPS rows are skipped, and so is null input.
        if (locationToRemove == null || locationToRemove.getViewType() == ViewType.LOCATION_GPS) {
            return;
        }

        WDTWeatherDownloader weatherDownloader = new WDTWeatherDownloader(getContext());
        String url = weatherDownloader.constructUrlForCacheRemoval(locationToRemove);

        WDTCacheHandler wdtCacheHandler = WDTCacheHandler.getInstance(getContext());
        wdtCacheHandler.remove(url);
    }

    public WDTLocation getSelectedLocation() {
        return this.selectedLocation;
    }

    /**
     * Ignored until the view has built the adapter.
     */
    private void notifyLocationSettingChanged(boolean enabled) {
        if (locationsAdapter != null) {
            locationsAdapter.locationSettingChanged(enabled);
        }
    }

    @Override
    public void onVResume() {
        super.onVResume();

        // The receiver is only active while the fragment is resumed, so provider changes made
        // while paused are caught by comparing against locationEnabled on the next broadcast.
        locationSettingsReceiver = new LocationSettingsStateReceiver();
        getActivity().registerReceiver(locationSettingsReceiver, new IntentFilter(PROVIDERS_CHANGED_ACTION));
    }

    @Override
    public void onVPause() {
        super.onVPause();

        // Only unregisters a receiver that onVResume created.
        if (locationSettingsReceiver != null) {
            getActivity().unregisterReceiver(locationSettingsReceiver);
        }
    }

    /**
     * Holds the rows in a single list with a fixed layout: row 0 is the selection and the add row
     * is last. The GPS row appears only while location is enabled. Reordering is done by the touch
     * callback, and deletion by swipe or by the delete button of an opened swipe layout.
     */
    public class WdtLocationsAdapter extends RecyclerView.Adapter<WdtLocationsAdapter.LocationItemViewHolder> implements ItemTouchHelperAdapter {
        private final RoundRectangleDrawable whiteDrawable;
        private final RoundRectangleDrawable rippleDrawable;
        private final int rippleColorRes = R.color.appv2_wdt_ripple_color;
        private final int whiteColorRes = R.color.appv2_wdt_white;
        private final WDTLocation addLocationItem;
        private final OnStartDragListener dragStartListener;
        /**
         * Weak reference to the single swipe layout that was opened by a remove tap. It is used to
         * close it before other gestures are accepted.
         */
        private WeakReference<SwipeLayout> openSwipeLayout;
        /**
         * The live rows. getItemViewType, binding and every move or removal index into this list
         * directly.
         */
        private List<WDTLocation> locationItems;
        private WDTLocation gpsLocationItem;
        private WDTLocation selectedLocation;
        private OnWDTLocationListener listener;

        /**
         * Builds rows in order: selection, GPS row (when enabled), the saved cities that are not
         * the selection, then the add row. Example: selected A, saved [A, B], location on gives
         * [A, gps, B, add].
         */
        public WdtLocationsAdapter(WDTLocation defaultSelectedLocation, List<WDTLocation> locationItems, OnStartDragListener dragStartListener) {
            addLocationItem = new WDTLocation(getContext(), ViewType.ADD_LOCATION_ITEM);
            gpsLocationItem = new WDTLocation(getContext(), ViewType.LOCATION_GPS);
            selectedLocation = null;
            whiteDrawable = new RoundRectangleDrawable(ContextCompat.getColor(getContext(), R.color.appv2_wdt_white), 0, 0, 0);
            rippleDrawable = new RoundRectangleDrawable(ContextCompat.getColor(getContext(), R.color.appv2_wdt_ripple_color), 0, 0, 0);

            // Read separately from the fragment's field, so the initial GPS row follows the
            // provider state at the moment the adapter is made.
            boolean locationEnabled = VerveUtils.isLocationEnabled(getContext());

            this.locationItems = new ArrayList<>();

            this.selectedLocation = defaultSelectedLocation;
            this.dragStartListener = dragStartListener;

            // With no stored selection, the GPS row (if enabled) comes first and so acts as the
            // selection.
            if (selectedLocation == null) {
                if (locationEnabled)
                    this.locationItems.add(gpsLocationItem);
            } else {
                // This refers to the passed-in list, not the adapter's own, so the selection is
                // not listed twice.
                if (locationItems.contains(selectedLocation)) {
                    locationItems.remove(selectedLocation);
                }

                // A stored GPS selection replaces the placeholder GPS row, so removals and
                // settings changes later act on that same object.
                if (this.selectedLocation.getViewType() == ViewType.LOCATION_GPS) {
                    gpsLocationItem = defaultSelectedLocation;
                    if (locationEnabled)
                        this.locationItems.add(gpsLocationItem);
                } else {
                    this.locationItems.add(selectedLocation);
                    if (locationEnabled) {
                        this.locationItems.add(gpsLocationItem);
                    }
                }
            }

            // mergeLocations drops duplicates from the head rows and appends the saved list after
            // them.
            if (!locationItems.isEmpty()) {
                this.locationItems = mergeLocations(this.locationItems, locationItems);
            }

            // The add row is appended last. onMove and the insert-before-add logic depend on it
            // staying last.
            this.locationItems.add(addLocationItem);

            // With no selection, GPS off and nothing saved, only the add row exists, so a local
            // city is looked up for row 0.
            addLocalCityIfEmpty();

            notifyDataSetChanged();

            //If there is local city, add it, unless addLocalCityIfEmpty above is already looking it up
            if (this.locationItems.size() > 1 && !SettingsManager.getInstance().wasWDTDefaultLocationAdded() && VerveApplication.getInstance().getCAPI().getWDTForecastBlock().isCached()) {

                // The lookup uses the cached forecast block's coordinates. Any exception there is
                // printed and the lookup is skipped.
                try {
                    final double latitude = VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getLatitude();
                    final double longitude = VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getLongitude();

                    final GeocodingHelper.LocationQueryCallback locationQueryCallback = new GeocodingHelper.LocationQueryCallback() {
                        @Override
                        public void onLocationsForQueryReceived(ArrayList<WDTLocation> locations) {
                            if (!locations.isEmpty()) {
                                WDTForecastCity city = new WDTForecastCity();
                                city.setLatLng(latitude, longitude);
                                city.setStateAbbr(locations.get(0).getLocationCountry());
                                city.setCityName(locations.get(0).getLocationName());
                                city.setDisplayName(locations.get(0).getDisplayName());

                                int indexToInsert = 0;

                                // Goes just before the add row, so row 0, the selection, stays.
                                if (WdtLocationsAdapter.this.locationItems.get(WdtLocationsAdapter.this.locationItems.size() - 1).getViewType() == ViewType.ADD_LOCATION_ITEM) {
                                    indexToInsert = WdtLocationsAdapter.this.locationItems.size() - 1;
                                }

                                WdtLocationsAdapter.this.locationItems.add(indexToInsert, new WDTLocation(city, ViewType.LOCATION));
                                notifyDataSetChanged();
                                // Recorded only when a city was found, so a failed or empty lookup
                                // allows another try on a later adapter build.
                                new SettingsManager().setWDTDefaultLocationAdded(true);
                            }

                            // Notifies even when nothing was found, so the current row 0 is
                            // re-saved and its weather reloaded.
                            if (listener != null) {
                                listener.onWDTLocationChanged();
                            }
                        }
                    };

                    GeocodingHelper geocodingHelper = new GeocodingHelper(getContext());
                    geocodingHelper.getLocationsForCoordinatesAsync(latitude, longitude, locationQueryCallback);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Removes the GPS and add rows from the adapter's own list before returning it, so only
         * the user's cities remain for saving.
         */
        public List<WDTLocation> getLocationItems() {
            List<WDTLocation> items = locationItems;

            items.remove(gpsLocationItem);
            items.remove(addLocationItem);

            return items;
        }

        /**
         * The new row becomes row 0 and therefore the selection once the listener stores it.
         */
        public void addNewLocation(WDTLocation newLocation) {
            locationItems.add(0, newLocation);

            notifyDataSetChanged();

            if (listener != null) {
                listener.onWDTLocationChanged();
            }
        }

        /**
         * A size of 1 means only the add row is left. A city for the cached forecast coordinates
         * is then looked up and inserted at row 0 asynchronously, which counts as the default
         * location being added.
         */
        private void addLocalCityIfEmpty() {
            if (locationItems.size() == 1) {
                try {
                    if (VerveApplication.getInstance().getCAPI().getWDTForecastBlock() != null) {
                        final double latitude = VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getLatitude();
                        final double longitude = VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getLongitude();

                        final GeocodingHelper.LocationQueryCallback locationQueryCallback = new GeocodingHelper.LocationQueryCallback() {
                            @Override
                            public void onLocationsForQueryReceived(ArrayList<WDTLocation> locations) {
                                if (!locations.isEmpty()) {
                                    WDTForecastCity city = new WDTForecastCity();
                                    city.setLatLng(latitude, longitude);
                                    city.setStateAbbr(locations.get(0).getLocationCountry());
                                    city.setCityName(locations.get(0).getLocationName());
                                    city.setDisplayName(locations.get(0).getDisplayName());

                                    locationItems.add(0, new WDTLocation(city, ViewType.LOCATION));
                                    notifyDataSetChanged();
                                    new SettingsManager().setWDTDefaultLocationAdded(true);
                                }

                                if (listener != null) {
                                    listener.onWDTLocationChanged();
                                }
                            }
                        };

                        GeocodingHelper geocodingHelper = new GeocodingHelper(getContext());
                        geocodingHelper.getLocationsForCoordinatesAsync(latitude, longitude, locationQueryCallback);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Throws if the list is empty. The add row keeps it from being empty.
         */
        public WDTLocation getFirstItem() {
            return locationItems.get(0);
        }

        /**
         * Called by the provider receiver only when the enabled state actually changes.
         */
        public void locationSettingChanged(boolean enable) {
            if (enable) {
                // Inserts the GPS row just before the add row. Example: [A, B, add] becomes [A, B,
                // gps, add].
                locationItems.add(locationItems.size() - 1, gpsLocationItem);
            } else {
                // Removing it may leave only the add row, in which case a local city is looked up.
                locationItems.remove(gpsLocationItem);

                addLocalCityIfEmpty();
            }
            notifyDataSetChanged();
        }

        public void setWDTLocationItemsListener(OnWDTLocationListener listener) {
            this.listener = listener;
        }

        /**
         * After this, click, drop, dismiss and geocoding results no longer reach the fragment.
         */
        public void recycleWDTLocationItemsListener() {
            this.listener = null;
        }

        /**
         * The row's own type picks the layout in onCreateViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            return locationItems.get(position).getViewType();
        }

        @Override
        public LocationItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            switch (viewType) {
                case ViewType.LOCATION:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wdt_location_item, parent, false);
                    return new LocationItemViewHolder(view, viewType);
                case ViewType.LOCATION_GPS:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wdt_location_item, parent, false);

                    // GPS rows share the city layout, but cannot be removed.
                    view.findViewById(R.id.imageViewRemoveCircle).setVisibility(View.INVISIBLE);

                    return new LocationItemViewHolder(view, viewType);
                case ViewType.ADD_LOCATION_ITEM:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wdt_add_location_item, parent, false);
                    return new LocationItemViewHolder(view, viewType);
                default:
                    return null;
            }
        }

        /**
         * Only LOCATION and GPS rows need text; the add row layout is static.
         */
        @Override
        public void onBindViewHolder(WdtLocationsAdapter.LocationItemViewHolder holder, int pos) {
            // -1 is RecyclerView's no-position value.
            if (pos == -1)
                return;

            switch (holder.viewType) {
                case ViewType.LOCATION:
                    // City rows show "name, country"; GPS rows show their display name.
                    holder.nameText.setText(String.format("%s, %s", locationItems.get(pos).getLocationName(), locationItems.get(pos).getLocationCountry()));

                    // More than two rows means at least one city besides this one and the add row.
                    // With [A, add] the last city shows no remove control.
                    if (getItemCount() > 2) {
                        holder.removeCircle.setVisibility(View.VISIBLE);
                        holder.removeCircle.setClickable(true);
                    } else {
                        holder.removeCircle.setVisibility(View.INVISIBLE);
                        holder.removeCircle.setClickable(false);
                    }

                    break;

                case ViewType.LOCATION_GPS:
                    holder.nameText.setText(locationItems.get(pos).getDisplayName());
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return locationItems.size();
        }

        /**
         * Moves by adjacent swaps, so rows in between keep their order. Example: from 3 to 1 on
         * [A, B, C, D] gives [A, B, D, C], then [A, D, B, C].
         */
        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(locationItems, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(locationItems, i, i - 1);
                }
            }

            // One moved-item notice lets the item animator slide the row over the configured
            // duration.
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onItemDrop(int fromPosition, int toPosition) {

            // A drop that changes row 0, the selection, notifies: one from or to index 0. A target
            // of 1 notifies too; the click path passes 1 on purpose.
            if (listener != null && (fromPosition == 0 || toPosition <= 1)) {
                listener.onWDTLocationChanged();
            }

        }

        /**
         * Removes the holder's row, drops its cached weather, refills row 0 with a local city when
         * only the add row is left, and notifies the listener.
         */
        @Override
        public void onItemDismiss(WdtLocationsAdapter.LocationItemViewHolder viewHolder) {
            int position = viewHolder.getAdapterPosition();

            if (position >= 0) {
                // Identity comparison, so only the very object passed in as the stored selection
                // clears this field.
                if (selectedLocation != null && locationItems.get(position) == selectedLocation) {
                    selectedLocation = null;
                }

                // The removed row's swipe layout is forgotten so later gestures are not blocked by
                // a layout that no longer shows.
                if (openSwipeLayout != null && openSwipeLayout.get() != null && viewHolder.swipeLayout.equals(openSwipeLayout.get())) {
                    openSwipeLayout = null;
                }

                // The cache is cleared before removal, while the row can still be read by
                // position.
                removeLocationCache(locationItems.get(position));

                locationItems.remove(position);

                addLocalCityIfEmpty();

                notifyDataSetChanged();

                if (listener != null) {
                    listener.onWDTLocationChanged();
                }
            }
        }

        /**
         * Matches by equals and returns the first index, or -1 when absent.
         */
        public int getPositionForItem(WDTLocation location) {
            if (locationItems.contains(location)) {
                for (int i = 0; i < locationItems.size(); i++) {
                    if (locationItems.get(i).equals(location)) {
                        return i;
                    }
                }
            }

            return -1;
        }

        /**
         * Removes from destination every location also in source, then appends all of source.
         * Example: destination [A, gps], source [B, C] gives [A, gps, B, C].
         */
        private List<WDTLocation> mergeLocations(List<WDTLocation> destination, List<WDTLocation> source) {

            for (WDTLocation location : source) {
                if (destination.contains(location))
                    destination.remove(location);
            }

            destination.addAll(source);

            return destination;
        }

        /**
         * Wires each row's controls. Add rows only open the add screen. City and GPS rows get
         * drag, tap-to-select and a ripple, and city rows also get remove and delete.
         */
        public class LocationItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
            TextView nameText;
            SwipeLayout swipeLayout;
            RelativeLayout frontPart;
            /**
             * Stored at creation and used by binding and by the swipe test. A holder is only ever
             * bound to rows of the same type.
             */
            int viewType;
            private TextView deleteButton;
            private ImageView hamburgerIcon;
            private ImageView removeCircle;

            public LocationItemViewHolder(View itemView, int viewType) {
                super(itemView);

                this.viewType = viewType;

                nameText = (TextView) itemView.findViewById(R.id.textViewLocationName);
                frontPart = (RelativeLayout) itemView.findViewById(R.id.frontPart);

                // The add row has no swipe layout or icons, so only its front part is wired.
                if (this.viewType == ViewType.ADD_LOCATION_ITEM) {
                    frontPart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onWDTAddLocationClicked();
                            }
                        }
                    });
                } else {
                    swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipeLayout);
                    hamburgerIcon = (ImageView) itemView.findViewById(R.id.imageViewHamburger);
                    hamburgerIcon.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Starts a drag only on the first touch-down, when no swipe layout is
                            // open, and outside the shared debounce window.
                            if (isSwipeLayoutClosed() && MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN && lastClickTime + CLICK_DEBOUNCE_MS < System.currentTimeMillis()) {
                                dragStartListener.onStartDrag(LocationItemViewHolder.this);
                                lastClickTime = System.currentTimeMillis();
                            }
                            // Always consumes the touch so the hamburger never passes it to the
                            // row's click handling.
                            return true;
                        }
                    });

                    removeCircle = (ImageView) itemView.findViewById(R.id.imageViewRemoveCircle);

                    hamburgerIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

                    // GPS rows get no remove or delete handling, so they can only be dragged and
                    // tapped.
                    if (this.viewType == ViewType.LOCATION_GPS) {
                        removeCircle.setVisibility(View.INVISIBLE);
                    } else {
                        removeCircle.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);

                        // Visibility is also set at bind time, because a recycled holder must
                        // follow the current row count.
                        if (getItemCount() > 2) {
                            removeCircle.setVisibility(View.VISIBLE);
                            removeCircle.setClickable(true);
                        } else {
                            removeCircle.setVisibility(View.INVISIBLE);
                            removeCircle.setClickable(false);
                        }

                        // A tap reveals the delete button by opening the swipe layout and
                        // remembering it as the open one.
                        removeCircle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (isSwipeLayoutClosed()) {
                                    swipeLayout.open();
                                    openSwipeLayout = new WeakReference<>(swipeLayout);
                                }
                            }
                        });

                        deleteButton = (TextView) itemView.findViewById(R.id.backPartDelete);
                        // Clears the open-layout reference first, so the dismiss below starts with
                        // no layout recorded as open.
                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (openSwipeLayout != null) {
                                    openSwipeLayout.clear();
                                    openSwipeLayout = null;
                                }
                                onItemDismiss(LocationItemViewHolder.this);
                            }
                        });
                    }

                    // A tap with a layout open only closes that layout; a tap with none open
                    // reports the row as clicked.
                    frontPart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null && isSwipeLayoutClosed()) {
                                listener.onWDTLocationClicked(getAdapterPosition());
                            }
                        }
                    });

                    // Applies the white background with a ripple in the ripple color to the row's
                    // front part.
                    RippleHelper.applyRipple(whiteDrawable, rippleDrawable, null,
                            ContextCompat.getColor(getContext(), R.color.appv2_wdt_ripple_color), frontPart);
                }
            }

            /**
             * Shows the pressed state while the row is dragged or swiped; onItemClear undoes it.
             */
            @Override
            public void onItemSelected() {
                frontPart.setPressed(true);
            }

            @Override
            public void onItemClear() {
                frontPart.setPressed(false);
            }

            // Closes a swipe layout that is open or opening and returns false; returns true if none was.
            private boolean isSwipeLayoutClosed()
            {
                boolean openable = false;

                if (openSwipeLayout != null && openSwipeLayout.get() != null)
                {
                    SwipeLayout swipeLayout = openSwipeLayout.get();

                    if ((swipeLayout.getOpenStatus() == 2 || swipeLayout.getOpenStatus() == 1))
                    {
                        swipeLayout.close();
                    } else
                    {
                        openable = true;
                    }
                }else if (openSwipeLayout == null || openSwipeLayout.get() == null)
                {
                    openable = true;
                }

                return openable;
            }
        }
    }

    /**
     * Turns ItemTouchHelper drags into adapter moves and swipes into dismissals. It reports one
     * drop per gesture with the first and last positions, so the listener fires once per drag
     * instead of once per step.
     */
    private class LocationsItemTouchHelperCallback extends ItemTouchHelper.Callback {

        private final WdtLocationsAdapter adapter;

        /**
         * Null between gestures. The first onMove of a drag sets fromPosition, and clearView
         * resets both.
         */
        private Integer fromPosition = null;
        private Integer toPosition = null;

        public LocationsItemTouchHelperCallback(WdtLocationsAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Drags start only from the hamburger touch through onStartDrag.
         */
        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        /**
         * Swipes only reach here for LOCATION rows, because getMovementFlags enables a swipe
         * direction only for them.
         */
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            if (viewHolder.getItemViewType() != ViewType.ADD_LOCATION_ITEM || viewHolder.getItemViewType() != ViewType.LOCATION_GPS) {
                adapter.onItemDismiss((WdtLocationsAdapter.LocationItemViewHolder) viewHolder);
            }
        }

        /**
         * Add rows get no movement at all. GPS rows can only be dragged. City rows can be dragged,
         * and swiped to the end only when more than two rows exist and no swipe layout is open.
         */
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = 0;
            if (viewHolder.getItemViewType() == ViewType.LOCATION) {
                // Mirrors the remove-circle rule, so the last remaining city cannot be swiped
                // away.
                int swipe = (adapter.getItemCount() > 2 ? ItemTouchHelper.END : 0);
                // Checking this also closes any open swipe layout, so a swipe can be enabled on a
                // later gesture.
                if (((WdtLocationsAdapter.LocationItemViewHolder) viewHolder).isSwipeLayoutClosed()) {
                    dragFlags = makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, swipe);
                } else {
                    dragFlags = makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                }
            } else if (viewHolder.getItemViewType() == ViewType.LOCATION_GPS) {
                dragFlags = makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            return dragFlags;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                              RecyclerView.ViewHolder target) {
            // Rows cannot move onto or past the add row, which keeps it last.
            if (source.getItemViewType() == ViewType.ADD_LOCATION_ITEM || target.getItemViewType() == ViewType.ADD_LOCATION_ITEM) {
                return false;
            }

            adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());

            // Only the first step of a drag records the start. Example: dragging row 3 up to row 0
            // in three steps leaves from 3 and to 0.
            if (fromPosition == null) {
                fromPosition = source.getAdapterPosition();
            }

            toPosition = target.getAdapterPosition();
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // We only want the active item to change
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof ItemTouchHelperViewHolder) {
                    // Let the view holder know that this item is being moved or dragged
                    ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                    itemViewHolder.onItemSelected();
                }
            }

            super.onSelectedChanged(viewHolder, actionState);
        }

        /**
         * Runs when a drag or swipe ends. The pressed state is cleared, and the recorded span is
         * passed to onItemDrop, which notifies if row 0 was involved.
         */
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                // Tell the view holder it's time to restore the idle state
                ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemClear();
            }

            // Both stay null after a swipe or a drag that never moved, so no drop is reported
            // then.
            if (fromPosition != null && toPosition != null) {
                adapter.onItemDrop(fromPosition, toPosition);
            }

            // Reset so the next gesture starts a new span.
            fromPosition = null;
            toPosition = null;
        }
    }

    /**
     * Re-reads the provider state on each provider-change broadcast and passes only real changes
     * to the adapter.
     */
    private class LocationSettingsStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PROVIDERS_CHANGED_ACTION)) {
                boolean enabled = VerveUtils.isLocationEnabled(context);

                // Repeated broadcasts with the same state are ignored, so the GPS row is not added
                // twice.
                if (locationEnabled != enabled) {
                    locationEnabled = enabled;
                    notifyLocationSettingChanged(locationEnabled);
                }
            }
        }
    }

    /**
     * Source-only constants used both as RecyclerView view types and as the type stored on each
     * WDTLocation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewType {
        int ADD_LOCATION_ITEM = 2;
        int LOCATION = 0;
        int LOCATION_GPS = 1;
    }
}
