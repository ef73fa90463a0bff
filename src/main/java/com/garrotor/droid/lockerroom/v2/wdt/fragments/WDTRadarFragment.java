/*
 * Shows a weather radar map: a MapView whose GoogleMap carries a WDT swarm overlay built from the
 * chosen overlay and base layer, with a time label, a legend image and buttons for settings,
 * moving to the user's location and resizing. The view setup runs in onViewCreated, and onVStart
 * runs it again if it failed. When onMapReady delivers the map, the swarm manager is configured if
 * WDT credentials exist, the camera is centred, settings are applied and the overlay is added.
 * addOverlay and removeOverlay share the handler and swarmOverlay fields: each add replaces the
 * overlay and posts a rebuild one minute later, and pause removes both. Settings are re-read on
 * resume, so changes made in the settings screen apply when the user returns.
 */
package com.garrotor.droid.lockerroom.v2.wdt.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.fragments.VerveFragment;
import com.garrotor.droid.lockerroom.v2.wdt.WDTOnOverlayChangedListener;
import com.garrotor.droid.lockerroom.v2.wdt.activities.WDTRadarSettingsActivity;
import com.garrotor.droid.lockerroom.v2.wdt.model.WDTLocation;
import com.garrotor.droid.lockerroom.v2.weather.WeatherActivity;
import com.valteno.android.googlemapslib.WDTSwarmManager;
import com.valteno.android.googlemapslib.WDTSwarmOverlay;
import com.valteno.android.googlemapslib.WDTSwarmOverlayListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WDTRadarFragment extends VerveFragment
        implements GoogleMap.OnCameraChangeListener, OnMapReadyCallback, WDTSwarmOverlayListener {

    /**
     * Passed to setMaxFrames in addOverlay, so it caps the number of overlay frames rather than
     * any camera zoom.
     */
    static final int DEFAULT_MAX_ZOOM = 10;
    public final static String DEFAULT_OVERLAY = "overlaynone";
    public final static String DEFAULT_BASE_LAYER = "lowaltradarcontours";
    public final static int DEFAULT_TRANSPARENCY = 40;
    /**
     * Zoom returned by getZoomForRadius when no radius can be read or parsed.
     */
    public final static float DEFAULT_ANIMATION_ZOOM = 7.0f;
    public final static boolean DEFAULT_SHOW_LEGEND = true;
    /**
     * Two request codes let onRequestPermissionsResult tell a request made when the map loads
     * apart from one made by a tap on the location button.
     */
    public static final int PERMISSION_REQUEST_GOOGLE_MAP_LOCATION_ENABLED = 3333;
    public static final int PERMISSION_REQUEST_ZOOM_TO_LOCATION = 3334;
    /**
     * Delay between overlay rebuilds: 60 * 1000 = 60000 ms, one minute.
     */
    private static final long REFRESH_INTERVAL_MS = 60 * 1000;
    public final static String BASE_LAYER_SATELLITE = "irsatellitegrid";
    /**
     * Same value as DEFAULT_BASE_LAYER. applySettings compares the saved base layer with it to
     * pick the radar legend; any other layer gets the clouds legend.
     */
    public final static String BASE_LAYER_RADAR = "lowaltradarcontours";
    private View rootView;

    private TextView timerText;
    private ImageView legendView;

    private GoogleMap googleMap;

    private MapView mapView;
    private EventLogger eventLogger;
    private WDTSwarmOverlay swarmOverlay;

    /**
     * Toggled by the resize button and reported to the listener; starts collapsed.
     */
    private boolean mapExpanded = false;
    private boolean isLargeScreen = false;

    /**
     * Held weakly so this fragment does not keep the listener alive; cleared in onVDestroy.
     */
    private WeakReference<RadarFragmentInteractionListener> listenerRef;

    /**
     * Overlay opacity as a fraction of the saved percentage, e.g. 40 gives 0.4.
     */
    private float transparency;

    /**
     * Created by addOverlay and nulled by removeOverlay, so a null handler means no rebuild is
     * pending.
     */
    private Handler handler;
    private String baseLayer;
    private String overlay;
    /**
     * Its query parameters latitude, longitude and radius feed moveCameraToLocation and
     * getZoomForRadius; when null or empty, the forecast block is used instead.
     */
    private String pseudoUrl = null;

    private WDTOnOverlayChangedListener overlayChangedListener;

    public void setPseudoUrl(String pseudoUrl) {
        this.pseudoUrl = pseudoUrl;
    }

    /**
     * addOverlay posts this again on every run, so the overlay is rebuilt each minute until
     * removeOverlay cancels it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            addOverlay();
        }
    };

    public void setRadarFragmentInteractionListener(RadarFragmentInteractionListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        // Compares enum ordinals, so LARGE and any size after it count as large; initControls
        // reads this flag for the resize button.
        isLargeScreen = VerveUtils.getScreenSize(getContext()).ordinal() >= VerveUtils.ScreenSize.LARGE.ordinal();

        eventLogger = VerveApplication.getInstance().getEventLogger();

        transparency = SettingsManager.getInstance().getWDTOverlayTransparency() / 100f;

        // Filled only while still null, so values this instance already holds are kept;
        // applySettings later overwrites both from settings.
        if (baseLayer == null) {
            baseLayer = SettingsManager.getInstance().getWDTMapBaseLayer();
        }

        if (overlay == null) {
            overlay = SettingsManager.getInstance().getWDTMapOverlay();
        }
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wdt_mapview, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before the listener is built, so the map view and controls exist, or the error is
        // shown, by then.
        setupMap(savedInstanceState, view);

        // Built once per instance and kept if the view is created again.
        if (overlayChangedListener == null) {
            overlayChangedListener = new WDTOnOverlayChangedListener() {
                @Override
                public void onOverlayChanged(String inOverlayGroup) {
                    // Acts only on a non-null group that differs from the current overlay name;
                    // addOverlay then rebuilds using the overlay field as it stands.
                    if (inOverlayGroup != null && !overlay.equals(inOverlayGroup)) {
                        addOverlay();
                    }
                }
            };
        }

        // Invoked right away with the current overlay name; since that equals the field, the
        // overlay is added later by onMapReady.
        overlayChangedListener.onOverlayChanged(overlay);
    }

    @Override
    public void onVStart() {
        super.onVStart();
        // mapView stays null when initMapView has failed, so starting again retries the whole
        // setup on the kept root view with no saved state.
        if (mapView == null && rootView != null) {
            setupMap(null, rootView);
        }
    }

    @Override
    public void onVDestroy() {
        super.onVDestroy();
        if (listenerRef != null) {
            listenerRef.clear();
            listenerRef = null;
        }
        if (mapView != null) {
            try {
                mapView.e();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onVResume() {
        super.onVResume();

        // Settings are re-read here, so changes made in the settings activity take effect on
        // return.
        if (mapView != null) {
            try {
                mapView.a();
            } catch (Exception e) {
                e.printStackTrace();
            }
            applySettings();
        }

        // The camera listener was detached in onVPause; it is reattached, and the overlay rebuild
        // restarts the one-minute cycle.
        if (googleMap != null) {
            googleMap.setOnCameraChangeListener(this);
            addOverlay();
        }
    }

    @Override
    public void onVPause() {
        super.onVPause();
        // Removing first cancels the pending rebuild, so no overlay is created while paused.
        removeOverlay();
        if (mapView != null) {
            try {
                mapView.b();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (googleMap != null) {
            try {
                googleMap.setOnCameraChangeListener(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onVSaveInstanceState(Bundle outState) {
        if (mapView != null) {
            try {
                mapView.b(outState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            try {
                mapView.f();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onOverlayFrameProcessed(int inNumFrames, int inTotalFrames) {
    }

    // Update the date/time display of the current overlay
    @Override
    public void onOverlayDateChanged(Calendar date) {
        if (timerText != null) {
            // The "%l:%M %p" format gives hour, minutes and the am/pm marker, which formatTime
            // upper-cases.
            String text = formatTime(date.getTimeInMillis(), "%l:%M %p");
            timerText.setText(text);
        }
    }

    // On Failed Overlay
    @Override
    public void onOverlayCreationFailed(String inOverlayName) {
        // This also cancels the pending rebuild, so nothing is retried until addOverlay runs again
        // from resume or onMapReady.
        removeOverlay();
    }

    /**
     * On success the controls are wired and any earlier error is hidden; on failure the error stub
     * shows R.string.error_999.
     */
    private void setupMap(Bundle bundle, View rootView) {
        if (initMapView(bundle, rootView)) {
            initControls(rootView);
            // Make sure any error that was being presented is hidden
            hideError(rootView);
        } else {
            showError(rootView, getString(R.string.error_999));
        }
    }

    private boolean initMapView(Bundle bundle, View rootView) {
        mapView = (MapView) rootView.findViewById(R.id.mapView);

        // An IllegalStateException or NullPointerException, including one from a layout without
        // R.id.mapView, marks the map as unusable.
        try {
            mapView.a(bundle);
            mapView.getMapAsync(this);
        } catch (IllegalStateException | NullPointerException e) {
            e.printStackTrace();

            // hide the unusable map view and drop the reference to it
            if (mapView != null) {
                mapView.setVisibility(View.GONE);
            }
            // Leaving the field null makes the lifecycle methods skip the map view and lets
            // onVStart retry.
            mapView = null;

            return false;
        }
        return true;
    }

    private void initControls(View rootView) {
        timerText = (TextView) rootView.findViewById(R.id.textViewTimer);
        legendView = (ImageView) rootView.findViewById(R.id.imageViewBaseLegend);

        final ImageButton settingsButton = (ImageButton) rootView.findViewById(R.id.buttonSettings);
        final ImageButton locationButton = (ImageButton) rootView.findViewById(R.id.buttonLocation);
        final ImageButton resizeButton = (ImageButton) rootView.findViewById(R.id.buttonResize);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToLastKnownLocation(true);
            }
        });
        // On large screens the resize button gets no click handler.
        if (isLargeScreen) {
            resizeButton.setVisibility(View.GONE);
        } else {
            resizeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The flag is flipped first, so the listener and the icon both see the new
                    // state: expanded shows the collapse arrow.
                    mapExpanded = !mapExpanded;

                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onMapResize(mapExpanded);
                    }
                    if (mapExpanded) {
                        resizeButton.setImageResource(R.drawable.arrow_collapse);
                    } else {
                        resizeButton.setImageResource(R.drawable.arrow_expand);
                    }
                }
            });
        }
        // This check runs last: landscape hides the resize button, portrait makes it visible.
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            resizeButton.setVisibility(View.GONE);
        } else {
            resizeButton.setVisibility(View.VISIBLE);
        }
    }

    private void showError(View rootView, String errorMessage) {
        if (rootView != null) {
            // The stub is found only until its first inflate replaces it, so a later call finds no
            // stub and leaves the earlier error text in place.
            ViewStub stub = (ViewStub) rootView.findViewById(R.id.stub_error);
            if (stub != null) {
                View inflatedRoot = stub.inflate();
                View errorContainer = inflatedRoot.findViewById(R.id.wdt_error_container);
                errorContainer.setVisibility(View.VISIBLE);

                TextView errorText = (TextView) errorContainer.findViewById(R.id.wdt_text_error);
                errorText.setText(errorMessage);
            }
        }
    }

    private void hideError(View rootView) {
        // Null when the error stub was never inflated, in which case there is nothing to hide.
        View errorContainer = rootView.findViewById(R.id.wdt_error_container);
        if (errorContainer != null)
            errorContainer.setVisibility(View.GONE);
    }

    // Recreates the swarm overlay and schedules the next refresh
    private void addOverlay() {
        // Clearing first keeps at most one overlay and one pending rebuild at a time.
        removeOverlay();

        // Without a map nothing is created and no rebuild is posted, so the cycle starts only
        // after onMapReady.
        if (googleMap != null) {
            swarmOverlay = WDTSwarmManager.getInstance()
                    .createOverlayWithBase(overlay, baseLayer);

            if (swarmOverlay != null) {
                swarmOverlay.setMaxFrames(DEFAULT_MAX_ZOOM);
                swarmOverlay.setUseFrameList(true);
                swarmOverlay.setOpacity(transparency);
            } else {
                eventLogger.logDebugWeather("WDTRadarFragment-addOverlay", "No overlay for map!");
            }

            // removeOverlay just nulled the handler, so each call creates a new one.
            if (handler == null) {
                handler = new Handler();
            }

            // Posted even when no overlay was created, so creation is tried again a minute later.
            handler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
        }
    }

    private void removeOverlay() {
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
            handler = null;
        }
        if (swarmOverlay != null) {
            swarmOverlay.clear();
            swarmOverlay = null;
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Forwards camera moves so the overlay can follow the visible region.
        if (swarmOverlay != null) {
            swarmOverlay.onCameraChanged(cameraPosition);
        }
    }

    private void applySettings() {
        SettingsManager sm = SettingsManager.getInstance();

        transparency = sm.getWDTOverlayTransparency() / 100f;

        if (legendView != null) {
            if (sm.isWDTLegendEnabled()) {
                legendView.setVisibility(View.VISIBLE);
            } else {
                legendView.setVisibility(View.GONE);
            }
        }

        if (googleMap != null) {
            // The map type setting chooses satellite imagery; otherwise the normal map is shown.
            if (sm.isWDTRMapTypeGPS()) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }

        baseLayer = sm.getWDTMapBaseLayer();
        // Only the radar base layer gets the radar legend; every other saved layer, satellite
        // included, gets the clouds legend.
        if (baseLayer.equals(BASE_LAYER_RADAR)) {
            // From API 21 the drawable is resolved with the context theme; older versions go
            // through ContextCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                legendView.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_radar, getContext().getTheme()));
            } else {
                legendView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.map_legend_radar));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                legendView.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_clouds, getContext().getTheme()));
            } else {
                legendView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.map_legend_clouds));
            }
        }

        // Read last; onMapReady and onVResume call addOverlay after this, so the new overlay uses
        // these names and the new transparency.
        overlay = sm.getWDTMapOverlay();
    }

    private static String formatTime(long t, String format) {
        boolean replaced = false;

        // handle %Z ourselves instead of leaving it to Time
        if (format.contains("%Z")) {
            // Hides %Z from Time.format behind a marker; the zone is put back near the end.
            format = format.replace("%Z", "*Z*");
            replaced = true;
        }

        // format the time
        Time time;
        time = new Time();
        time.set(t);
        String result = time.format(format);

        // make am/pm upper case
        if (format.contains("%p") && result.contains(" am")) {
            result = result.replace(" am", " AM");
        }

        if (format.contains("%p") && result.contains(" pm")) {
            result = result.replace(" pm", " PM");
        }

        // if hour is before 10 am, then strip off the leading 0
        if (result.startsWith("0")) {
            result = result.substring(1);
        }

        // now replace *Z* with the current time zone abbreviation
        if (replaced) {
            // get the time zone string
            SimpleDateFormat dst = new SimpleDateFormat("zzz", Locale.US);
            Date now = new Date();
            String nowType = dst.format(now);

            // replace the placeholder
            result = result.replace("*Z*", nowType);
        }

        // strip off leading 0 in the day of month (09/20 -> 9/20)
        return result.replaceAll("/0", "/");

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            this.googleMap = googleMap;

            // The WDT app id and key must both be non-empty before the swarm manager is configured
            // and initialised with this fragment as overlay listener; otherwise an error dialog
            // appears, and the rest of the setup still runs.
            if (!TextUtils.isEmpty(VerveUtils.getWDTApiKey()) && !TextUtils.isEmpty(
                VerveUtils.getWDTAppId())) {
                WDTSwarmManager.getInstance().setAppId(VerveUtils.getWDTAppId());
                WDTSwarmManager.getInstance().setAppKey(VerveUtils.getWDTApiKey());
                WDTSwarmManager.getInstance().init(getActivity(), googleMap, this);
            } else {
                VerveUtils.showDialogOK(
                        getString(R.string.wdt_radar_error_title),
                        getString(R.string.wdt_radar_error_message),
                        getActivity()
                );

            }
            MapsInitializer.initialize(getContext());

            // Centres the camera before the overlay is built.
            moveCameraToLocation();
            googleMap.setOnCameraChangeListener(this);

            // true allows a permission prompt when neither location permission is held.
            requestLocationPermission(true);

            UiSettings mapSettings = googleMap.getUiSettings();
            mapSettings.a(false);
            mapSettings.h(false);
            mapSettings.c(false);

            this.googleMap.setOnCameraChangeListener(this);
            // Settings are applied before addOverlay, so the first overlay uses the current base
            // layer, overlay and transparency.
            this.applySettings();
            this.addOverlay();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both paths call back with false, so a denied result does not prompt again; unknown codes
        // are ignored.
        switch (requestCode) {
            case PERMISSION_REQUEST_GOOGLE_MAP_LOCATION_ENABLED: {
                requestLocationPermission(false);
                break;
            }
            case PERMISSION_REQUEST_ZOOM_TO_LOCATION: {
                // Moves to the user's location if permission was granted, otherwise shows the
                // denied toast.
                moveToLastKnownLocation(false);
                requestLocationPermission(false);
                break;
            }
        }
    }

    private void requestLocationPermission(boolean requestPermissions) {
        // Either fine or coarse location is enough; the request happens only when both are
        // missing.
        if (ActivityCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            if (requestPermissions) {
                // The request is deferred by 1000 ms; the isAdded check below skips it if the
                // fragment has gone by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The map may have been left (another tab) within that second.
                        if (isAdded()) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_GOOGLE_MAP_LOCATION_ENABLED);
                        }
                    }
                }, 1000);
            }
        } else {
            if (googleMap != null) {
                googleMap.d(true);
            }
        }
    }

    private void openSettings() {
        startActivity(WDTRadarSettingsActivity.createIntent(getActivity()));
    }

    private void moveCameraToLocation() {
        if (googleMap != null) {
            LatLng latLng = null;
            WDTLocation selectedLocation;
            // The pseudo location is used when the hosting WeatherActivity has a non-empty pseudo
            // URL; otherwise the saved selected location is used.
            if ((getActivity() instanceof WeatherActivity) && !TextUtils.isEmpty(((WeatherActivity) getActivity()).getPseudoUrl())) {
                selectedLocation = SettingsManager.getInstance().getWDTSelectedPseudoLocation();

            } else {
                selectedLocation = SettingsManager.getInstance().getWDTSelectedLocation();
            }
            // Order of sources: the selected location's coordinates, then latitude and longitude
            // from pseudoUrl, then the forecast block; a missing or unparsable parameter also
            // falls back to the forecast block.
            if (selectedLocation != null && selectedLocation.getLocationCoordinates() != null) {
                latLng = new LatLng(selectedLocation.getLocationCoordinates().latitude, selectedLocation.getLocationCoordinates().longitude);
            } else if (!TextUtils.isEmpty(pseudoUrl)) {
                double lon = 0;
                double lat = 0;
                try {
                    lon = Double.parseDouble(Uri.parse(pseudoUrl).getQueryParameter("longitude"));
                    lat = Double.parseDouble(Uri.parse(pseudoUrl).getQueryParameter("latitude"));
                    latLng = new LatLng(lat, lon);
                } catch (NumberFormatException | NullPointerException e) {
                    Logger.logDebug("Cannot parse coordinates from data block:" + e.getMessage());
                    latLng = getForecastLatLng();
                }
            } else {
                latLng = getForecastLatLng();
            }

            // latLng is null only when every source failed; the camera then stays where it is.
            if (latLng != null) {
                googleMap.a(CameraUpdateFactory.newLatLngZoom(latLng, getZoomForRadius()));
                googleMap.setOnCameraChangeListener(WDTRadarFragment.this);
            }
        }
    }

    private void moveToLastKnownLocation(boolean requestPermissions) {
        if (ActivityCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            // true comes from the button tap and prompts the user; false comes from the permission
            // callback and only shows a toast, so the user is not prompted again and again.
            if (requestPermissions) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_ZOOM_TO_LOCATION);
            } else {
                Toast.makeText(getActivity(), R.string.permission_denied_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (googleMap != null) {
                LatLng latLng = null;
                LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                // Default criteria and only enabled providers; a null provider skips straight to
                // the saved location.
                String provider = locationManager.getBestProvider(criteria, true);
                Location location = provider != null ? locationManager.getLastKnownLocation(provider) : null;

                // Fallbacks in order: the provider's last fix, then the saved last location, then
                // the forecast block.
                if (location == null) {
                    location = SettingsManager.getInstance().getLastLocation();
                }

                if (location != null) {
                    latLng = new LatLng(location.getLatitude(), location.getLongitude());
                } else {
                    latLng = getForecastLatLng();
                }
                if (latLng != null) {
                    googleMap.a(CameraUpdateFactory.newLatLngZoom(latLng, getZoomForRadius()));
                    googleMap.setOnCameraChangeListener(WDTRadarFragment.this);
                }
            }
        }
    }

    private LatLng getForecastLatLng() {
        LatLng latLng = null;
        try {
            // A missing link anywhere in this chain throws NullPointerException, which is caught,
            // so callers receive null.
            double lat = VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getLatitude();
            double lon = VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getLongitude();
            latLng = new LatLng(lat, lon);
        } catch (NumberFormatException | NullPointerException e) {
            eventLogger.logDebugWeather("WDTRadarFragment-revertToHierarchyValues", "Cannot parse coordinates from data block:" + e.getMessage());
        }

        return latLng;
    }

    private float getZoomForRadius() {
        float zoomLevel = DEFAULT_ANIMATION_ZOOM;
        int radius = 0;
        try {
            if (TextUtils.isEmpty(pseudoUrl)) {
                // The value read is multiplied by 1000 before the zoom formula; a missing
                // parameter or block throws and keeps the default zoom.
                radius = VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getRadius() * 1000;
            } else {
                radius = Integer.parseInt(Uri.parse(pseudoUrl).getQueryParameter("radius")) * 1000;
            }
            // Each doubling of the radius above 500 lowers the zoom by one from 16. For 50 the
            // radius is 50000, 50000/500 = 100 in integer division, log2(100) ≈ 6.64, so the zoom
            // ≈ 9.36; for 1 it is 16 - 1 = 15.
            zoomLevel = (float) (16 - Math.log(radius / 500) / Math.log(2));
        } catch (NumberFormatException | NullPointerException e) {
            // fall back to the default zoom
        }
        return zoomLevel;
    }

    /**
     * Implemented by the host to react when the resize button expands or collapses the map; the
     * argument is the new expanded state.
     */
    public interface RadarFragmentInteractionListener {
        void onMapResize(boolean isResized);
    }
}
