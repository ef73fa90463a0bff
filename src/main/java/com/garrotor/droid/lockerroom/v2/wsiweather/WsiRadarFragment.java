package com.garrotor.droid.lockerroom.v2.wsiweather;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.LocationDialogHandler;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveFragmentActivity;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.fragments.VerveFragment;
import com.belronor.android.framework.map.WSIMap;
import com.belronor.android.framework.map.WSIMapGeoOverlay;
import com.belronor.android.framework.map.WSIMapRasterLayer;
import com.belronor.android.framework.map.WSIMapRasterLayerDataDisplayMode;
import com.belronor.android.framework.map.WSIMapRasterLayerTimeDisplayMode;
import com.belronor.android.framework.map.WSIMapType;
import com.belronor.android.framework.map.WSIMapView;
import com.belronor.android.framework.map.WSIMapViewDelegate;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.belronor.android.framework.map.settings.MapConfigInfo;
import com.belronor.android.framework.settings.MeasurementUnitsSystem;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This {@link VerveFragment} hosts an interactive {@link WSIMapView}.
 *
 */
public class WsiRadarFragment extends VerveFragment implements OnMapReadyCallback, WSIMapViewDelegate {

	public static final String ARG_IS_TRAFFIC = "WsiRadarFragment.IsTraffic";

  public static final int PERMISSION_REQUEST_GOOGLE_MAP_LOCATION_ENABLED = 3333;
  public static final int PERMISSION_REQUEST_ZOOM_TO_LOCATION = 3334;


  /** Middle transparency */
	public static final int DEFAULT_MAP_TRANSPARENCY = 40;

	/** Dialog tag for the geo data update failure dialog */
	private static final String GEO_DATA_FAILED_DIALOG_TAG = "geo_data_update_failed_dialog_fragment_tag";

	/** Tag for NVP which identifies whether the default visible area has already been set for this map view*/
	private static final String DEFAULT_VISIBLE_AREA_KEY = "is_default_visible_area_set";

	/** Settings activity request code */
	private static final int REQUEST_CODE_SETTINGS = 1234;

	/** The name of the traffic incidents geo overlay */
	private static final String TRAFFIC_INCIDENTS_OVERLAY = "Traffic Incidents";

	/**
	 * Locale.US keeps the AM/PM marker in the format fixed, for example "3:05 PM EST". The time
	 * zone is the device default.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a zz", Locale.US);

	/** The internal radar map view */
	private WSIMapView mapView;

	/** The location handler, displaying arriving alerts from location service. */
	LocationDialogHandler locationHandler;

	/** The main fragments' view */
	private View fragmentView;

	/** The view with layer name text*/
	private TextView currentLayerText = null;

	/** The view with current tile timestamp */
	private TextView currentLayerTime = null;

	/** The view with current layer's legend */
  private ImageView currentLayerLegend = null;

	/** The settings button */
	private ImageButton settingsButton;

	/** The move to my location button */
	private ImageButton myLocationButton;

	/** The animate layer button */
	private ToggleButton animateButton;

	/** Initial parameters to set on WSI Radar Map */
	private WsiRadarParameters radarParameters;

	/** Flag whether the fragment is created for traffic maps */
	private boolean isTraffic;

	/** Last state of Google Play errors dialog */
	private boolean googleErrorDialogShowing;

	/** References to Dialog for Google Play errors dialog */
	private WeakReference<Dialog> googleErrorDialog;

	/** Last state of errors dialog */
	private boolean errorDialogShowing;

	/** References to Dialog for errors dialog */
	private WeakReference<DialogFragment> errorDialog = new WeakReference<>(null);

	/** Time the error dialog was last shown; the error is shown at most once within 10 seconds */
	private long lastErrorDialogTime = 0;

	/** Is looping supported on map */
	private boolean loopingSupported;

	/** Current network connection */
	private boolean networkConnected;

	/**
	 * Is the default map zoom level set. It's set only once after the first
	 * layout. It allows to restore zoom level changed by the user after each
	 * rotation or fragment recreation.
	 */
	private boolean defaultVisibleAreaSet;

	/**
	 * Produces the instance of the fragment for the provided type of WSI Radar
	 * map. The difference is only in overlays and settings displayed/provided
	 * for configurations. There are currently two available types - "Weather" and
	 * "Traffic".
	 * 
	 * @param isTraffic
	 *          is traffic version of the fragment
	 * @return new instance for creating
	 */
	public static WsiRadarFragment instance(boolean isTraffic) {

		// Arguments are set only for traffic maps. Without arguments, onVCreate leaves isTraffic
		// false.
		WsiRadarFragment fragment = new WsiRadarFragment();
		if (isTraffic) {
			Bundle extras = new Bundle();
			extras.putBoolean(ARG_IS_TRAFFIC, true);
			fragment.setArguments(extras);
		}

		return fragment;
	}

	/**
	 * Receives initial parameters and prepares the fragment to display them.
	 * 
	 * @param encodedParameters
	 *          the encoded query with the radar parameters
	 * 
	 * @throws WsiRadarParameters.WsiRadarParametersException
	 *           if parameters are not in correct or expected format
	 */
	public void setUriQuery(String encodedParameters) throws WsiRadarParameters.WsiRadarParametersException {

		// set the radar parameters required for map initialization
		radarParameters = new WsiRadarParameters(encodedParameters);
	}

	/**
	 * See the explanation above for {@link VerveFragment#onVCreate(Bundle)}
	 */
	@Override
	public void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);

		// Restore state variables (so it should be done before UI has started)
		restoreState(savedInstanceState);

		locationHandler = new LocationDialogHandler();

		networkConnected = VerveUtils.checkForNetworkConnectivity(getActivity().getApplicationContext());

		if (getArguments() != null) {
			isTraffic = getArguments().getBoolean(ARG_IS_TRAFFIC);
		}

		if (Logger.isDebugEnabled()) {
			MapConfigInfo.enableLogging(true);
		}
	}

	@Override
	public void onNetworkStatusChanged(boolean isConnected) {
		super.onNetworkStatusChanged(isConnected);
		networkConnected = isConnected;
	}

	/**
	 * See the explanation above for {@link VerveFragment#onVCreateView(LayoutInflater, ViewGroup, Bundle)}
	 */
	@Override
	public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

		fragmentView = inflater.inflate(R.layout.wsi_radar_fragment, container, false);
		rootLayout = (RelativeLayout) fragmentView.findViewById(R.id.rootView);

		// Init the execution visualization (before UI has started)
		initMap(bundle, fragmentView);

		return fragmentView;
	}

	/**
	 * See the explanation above for {@link VerveFragment#onVStart()}
	 */
	@Override
	public void onVStart() {
		super.onVStart();

		// This runs when the view survived but the map was destroyed in onVDestroyView or dropped
		// after a setup failure.
		if (mapView == null && fragmentView != null) {
			// the map view was released, reinit map
			initMap(null, fragmentView);
		}

		if (mapView != null) {
			try {
				mapView.onStart();
			} catch (Exception e) {
				// ignored
			}
		}
	}
	
	private void applyTransparency() {
		// set transparency with exception handling, the call may fail with an
		// invalid value/map state
		int transparency = SettingsManager.getInstance().getWsiRadarTransparency(isTraffic);
		// All exceptions are caught here, including a null mapView, and a warning is logged only
		// when an active layer exists.
		try {
		  mapView.getWSIMap().setActiveRasterLayerTransparency(transparency);
		} catch (Exception e) {
			if (mapView != null && mapView.getWSIMap() != null && mapView.getWSIMap().getActiveRasterLayer() != null) {
				Logger.logWarning("Invalid transparency value:" + transparency + " for layer:" + mapView.getWSIMap().getActiveRasterLayer().getName());
			}
		}
	}

	/**
	 * See the explanation above for {@link VerveFragment#onVResume()}
	 */
	@Override
	public void onVResume() {
		super.onVResume();

		if (mapView != null) {
			try {
			  mapView.onResume();
			} catch (Exception e) {
				// ignored
			}
			if (mapView.isReady()) {
				updateUnits();
			}
		}

		// handle a pending location
		locationHandler.handleLocation(getActivity());

		DisplayBlock displayBlock;
		if (getActivity() instanceof NavigationActivity) {
			displayBlock = ((NavigationActivity) getActivity()).getVisibleBreakingNewsBarDisplayBlock();
		} else {
			displayBlock = null;
		}

		DisplayBlock currentDisplayBlock = getDisplayBlock();
		// getDisplayBlock must not return null here, because its XML URL is read directly.
		VerveApplication.getInstance().getCAPI().reportStaticLinking(currentDisplayBlock, null, currentDisplayBlock.getXmlUrl(), displayBlock);
			
		applyTransparency();
	}

	/**
	 * See the explanation above for {@link VerveFragment#onVPause()}
	 */
	@Override
	public void onVPause() {
		super.onVPause();

		if (mapView != null) {
			try {
			  mapView.onPause();
			} catch (Exception e) {
				// ignored
			}
		}

		// Only during an orientation change is the error dialog dismissed here, before the
		// activity is recreated.
		if (((VerveFragmentActivity) getActivity()).isChangingOrientation()) {
			// hide the error message before the activity is recreated
			dismissMapError();
		}
	}

	/**
	 * See the explanation above for {@link VerveFragment#onVStop()}
	 */
	@Override
	public void onVStop() {
		super.onVStop();

		if (mapView != null) {
			try {
			  mapView.onStop();
			} catch (Exception e) {
				// ignored
			}
		}
	}

	/**
	 * See the explanation above for {@link VerveFragment#onVDestroyView()}
	 */
	@Override
	public void onVDestroyView() {
		super.onVDestroyView();
		// The Play services dialog is held only weakly, so it may already be gone, and it is
		// dismissed only if it is still showing.
		Dialog dialog = (googleErrorDialog != null) ? googleErrorDialog.get() : null;
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		if (mapView != null) {
			// The delegate is cleared before onDestroy so that map callbacks no longer reach this
			// fragment once its views are gone.
			mapView.setDelegate(null);
			try{
			mapView.onDestroy();
			} catch (Exception e) {
				// ignored
			}
			// A null mapView makes onVStart rebuild the map with initMap(null, fragmentView) if
			// the fragment view still exists.
			mapView = null;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			try{
			mapView.onLowMemory();
			} catch (Exception e) {
				// ignored
			}
		}
	}

	@Override
	public void onVSaveInstanceState(Bundle outState) {
		super.onVSaveInstanceState(outState);

    // Map state is saved only for a ready map.
    if (mapView != null && mapView.isReady()) {
			try {
       mapView.onSaveInstanceState(outState);
			} catch (Exception exc) {
				// ignored
			}
    }

		// store default zoom flag
		outState.putBoolean(DEFAULT_VISIBLE_AREA_KEY, defaultVisibleAreaSet);

		// store its parameters
		outState.putParcelable("initParameters", radarParameters);
	}

	/**
	 * Extracts fragment's state variable values from the provided {@link Bundle}
	 * 
	 * @param bundle
	 *          storage of saved state variables to restore
	 */
	private void restoreState(Bundle bundle) {
		if (bundle != null) {
			defaultVisibleAreaSet = bundle.getBoolean(DEFAULT_VISIBLE_AREA_KEY);
			// Restoring the parameters means setUriQuery need not be called again after
			// recreation. The default-area flag comes back with them.
			radarParameters = (WsiRadarParameters) bundle.getParcelable("initParameters");
		}
	}

	/**
	 * Creates and initializes a new map object based on the provided parameters
	 * and {@link Bundle}
	 * 
	 * @param bundle
	 *          the initialization vector if available
	 * @param view
	 *          the view which stores a {@link WSIMapView}
	 */
	private void initMap(Bundle bundle, View view) {

		// find, adjust and store the map view
		mapView = (WSIMapView) view.findViewById(R.id.map_view);
		// radarParameters must already be set, by setUriQuery or by restoreState in onVCreate,
		// before the view is created. Otherwise this line throws.
		mapView.setMemberIdAndMapId(radarParameters.getMemberId(), radarParameters.getMapId());
		mapView.setDelegate(this);

		try {
			// Map setup is deferred to onMapReady, which runs setupMap and setupControls.
			mapView.setOnMapReadyCallback(this);//we initialize and draw map later
			mapView.onCreate(bundle);
		} catch (GooglePlayServicesNotAvailableException e) {
			showPlayServicesError(e.errorCode);
			mapView.setDelegate(null);
			mapView.setVisibility(View.GONE);
			mapView = null;
		}
	}

	/*
	 * Configures the map after it's initialized
	 */
	private boolean setupMap() {

		try {
			WSIMap map = mapView.getWSIMap();
			
			map.setMapType(WSIMapType.HYBRID);
			
			// Units mode 0 means English and any other value means metric. This uses the weather
			// setting even on traffic maps; setupControls then calls updateUnits, which applies
			// the traffic setting when isTraffic is set.
			MeasurementUnitsSystem units = SettingsManager.getInstance().getWsiWeatherUnitsMode() == 0 ? MeasurementUnitsSystem.ENGLISH : MeasurementUnitsSystem.METRIC;
			map.setMeasurementUnitsSystem(units);

			// set initial transparency
			int transparency = SettingsManager.getInstance().getWsiRadarTransparency(isTraffic);
			try {
			  map.setActiveRasterLayerTransparency(transparency);
			} catch (IllegalArgumentException exc) {
				if (map.getActiveRasterLayer() != null) {
					Logger.logWarning("Invalid transparency value:" + transparency + " for layer:" + map.getActiveRasterLayer().getName());
				}
			}

      // This may start a permission request. The result comes back through
      // onRequestPermissionsResult, which calls this with false so the user is not asked again in
      // a loop.
      updateLocationLayer(true);

			if (mapView.getVisibility() != View.VISIBLE) {
				mapView.setVisibility(View.VISIBLE);
			}

			// get previously selected layer name
			String selectedLayerName = SettingsManager.getInstance().getWsiRadarSelectedMapLayer(isTraffic);
			// The layer is picked in this order: the saved selection, then a custom layer, then
			// "Traffic" for traffic maps, then the first available layer, skipping a leading
			// "None" when another exists.
			if (selectedLayerName == null) {
				// check if we have a customized layer name
				WsiRadarLayer customLayer = WsiRadarLayerFactory.getCustomSelectedLayer(isTraffic);
				if (customLayer != null) {
					selectedLayerName = customLayer.getLayerName();
				} else {
					// never selected (default behavior)
					String[] layerNamesArray = getLayerNames(map);

					// default for traffic is Traffic layer
					if (isTraffic && WsiRadarLayerFactory.isLayerAvailable("Traffic", layerNamesArray)) {
						selectedLayerName = "Traffic";
					}

					// With no available layers the name stays null and no layer is activated.
					if (selectedLayerName == null && layerNamesArray.length > 0) {
						// take first if available
						selectedLayerName = layerNamesArray[0];

						// is it the None layer?
						if ("None".equals(selectedLayerName) && layerNamesArray.length > 1) {
							// but one index ahead in that case
							selectedLayerName = layerNamesArray[1];
						}
					}
				}
			}
			// A name that matches no available layer leaves the active layer unchanged.
			if (!TextUtils.isEmpty(selectedLayerName)) {
				for (WSIMapRasterLayer layer : map.getAvailableRasterLayers()) {
					if (layer.getName().equals(selectedLayerName)) {
						map.setActiveRasterLayer(layer);
						break;
					}
				}
			}

			return true;
		} catch (IllegalStateException | NullPointerException ise) {
			VerveApplication.getInstance().getEventLogger().logErrorOther("initMap-WsiRadarFragment", ise.getMessage());
			if(mapView != null) {
				mapView.setDelegate(null);
				mapView.setVisibility(View.GONE);
			}
			mapView = null;
		}
		return false;
	}

	private void updateLocationLayer(boolean requestPermission){
    // Either the fine or the coarse location permission is enough to enable the location layer.
    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

      if (requestPermission)
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_GOOGLE_MAP_LOCATION_ENABLED);
    }else if (mapView != null){
      mapView.getWSIMap().setMyLocationEnabled(true);
      mapView.getWSIMap().getUiSettings().setMyLocationButtonEnabled(false);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String permissions[], @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case PERMISSION_REQUEST_GOOGLE_MAP_LOCATION_ENABLED: {
          // The permission is not requested again here. If it was denied, the layer simply stays
          // off.
          updateLocationLayer(false);
        break;
      }
      case PERMISSION_REQUEST_ZOOM_TO_LOCATION:{
          updateLocationLayer(false);
          // Passing false means a denial shows a toast instead of asking again.
          moveToMyLocation(false);
        break;
      }
      default: {

      }
    }
  }

  @Override
	public void onMapReady(GoogleMap googleMap) {
    if (googleMap != null && setupMap()) {
      setupControls(fragmentView);
      updateLayerInfo();

      registerLayoutListener();

      // The overlay is turned off first because setTrafficOverlayEnabled acts only on a state
      // change. Switching it back on through refreshTrafficOverlay then runs turnOnOverlay and
      // updateOverlayLocation with the parameters' centre and radius.
      if (isTraffic) {
				setTrafficOverlayEnabled(false);
        refreshTrafficOverlay(mapView.getWSIMap());
      }else{
				setTrafficOverlayEnabled(false);
			}
			hideError(fragmentView);
    } else {
			showError(fragmentView, getString(R.string.error_999));
		}
  }

	private void setupControls(View view) {
		// hide build-in zoom controls if there is multi-touch
		ViewGroup zoomControlsView = (ViewGroup) view.findViewById(R.id.zoom_controls);
		// On-screen zoom controls are added only for devices without multi-touch.
		boolean isMultitouch = VerveApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
		if (isMultitouch) {
			zoomControlsView.setVisibility(View.GONE);
		} else {
			zoomControlsView.setVisibility(View.VISIBLE);
			zoomControlsView.addView(mapView.getZoomControls());
		}

		// setup the Settings button
		settingsButton = (ImageButton) view.findViewById(R.id.button_settings);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettings();
			}
		});

		// setup the "Go to my location" button
		myLocationButton = (ImageButton) view.findViewById(R.id.button_my_location);
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToMyLocation(true);
			}
		});

		// setup the animation button
		animateButton = (ToggleButton) view.findViewById(R.id.button_animate);
		animateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WSIMap map = mapView.getWSIMap();
				// A switch from static to looping needs a network connection. On failure the
				// toggle is reset to unchecked.
				if (map.getActiveRasterLayerDataDisplayMode() == WSIMapRasterLayerDataDisplayMode.STATIC) {
					if(!networkConnected) {
						showMapError();
						animateButton.setChecked(false);
						return;
					}
					try {
						if (loopingSupported) {
							map.setActiveRasterLayerDataDisplayMode(WSIMapRasterLayerDataDisplayMode.LOOPING);
						} else {
							animateButton.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						showMapError();
						animateButton.setChecked(false);
					}
				} else {
					map.setActiveRasterLayerDataDisplayMode(WSIMapRasterLayerDataDisplayMode.STATIC);
				}
			}
		});

		// set up the "Current Layer" UI elements to display current layer ID and
		// time frame details
		currentLayerText = (TextView) view.findViewById(R.id.current_layer_text);
		currentLayerTime = (TextView) view.findViewById(R.id.current_layer_time);
		currentLayerLegend = (ImageView) view.findViewById(R.id.current_layer_legend);
		updateLayerInfo();

		updateUnits();
	}

  private void showError(View view,String errorMessage){
    if (view != null) {
      // A ViewStub can be inflated only once. After that it is removed from the hierarchy and this
      // lookup returns null.
      ViewStub layoutStub = ((ViewStub) view.findViewById(R.id.stub_error));
      if (layoutStub != null) {
        View errorLayout = layoutStub.inflate();
        errorLayout = errorLayout.findViewById(R.id.wsiradar_error_container);
        errorLayout.setVisibility(View.VISIBLE);
				TextView error = (TextView) errorLayout.findViewById(R.id.wsiradar_text_error);
				error.setText(errorMessage);

      }
    }
  }

	private void hideError(View view) {
		// The error container exists only after the stub was inflated, so the null check covers
		// the case where no error was ever shown.
		View errorView = view.findViewById(R.id.wsiradar_error_container);
		if (errorView != null) {
			errorView.setVisibility(View.GONE);
		}
	}

	/**
	 * Moves the camera to the current location.
	 * 
	 * @param requestPermission allows fragment to ask user for confirmation
	 */
	private void moveToMyLocation(boolean requestPermission) {
    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			if (requestPermission) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
												Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_ZOOM_TO_LOCATION);
			} else {
				Toast.makeText(getActivity(), R.string.permission_denied_error, Toast.LENGTH_SHORT).show();
			}
		} else {

			WSIMap wsiMap = mapView.getWSIMap();
			Location myLocation = wsiMap.getMyLocation();
			// The location may be null before a fix is available, and then the camera does not
			// move.
			if (myLocation != null){
				wsiMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(),myLocation.getLongitude())));
			}
		}
	}
	
	/**
	 * Opens the Settings screen
	 */
	private void openSettings() {
		WSIMap map = mapView.getWSIMap();
		if (map != null) {
			String[] layerNames = getLayerNames(map);
			String activeLayerName = map.getActiveRasterLayer() != null ? map.getActiveRasterLayer().getName() : null;
			int transparency = map.getActiveRasterLayerTransparency();
			Intent intent = WsiRadarSettingsActivity.createIntent(getActivity(), layerNames, activeLayerName, transparency, isTraffic);
			startActivityForResult(intent, REQUEST_CODE_SETTINGS);
		}
	}

	/**
	 * Handles the Settings screen result, applies the traffic overlay changes
	 */
	@Override
	public void onVActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result goes to the location handler first, whatever the request code.
		locationHandler.handleActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SETTINGS && resultCode == Activity.RESULT_OK) {
			WSIMap map = mapView.getWSIMap();
			if (map != null) {

				// select back the layer in the map
				String layerName = data.getStringExtra("active_layer_name");
				if (layerName != null) {
					for (WSIMapRasterLayer layer : map.getAvailableRasterLayers()) {
						if (layer.getName().equals(layerName)) {
							map.setActiveRasterLayer(layer);
							break;
						}
					}
				}
				// When the result holds no transparency extra, the default of 40 is used.
				int transparency = data.getIntExtra("transparency", DEFAULT_MAP_TRANSPARENCY);
				// set transparency with exception handling, the call may fail with an
				// invalid value/map state
				try {
					map.setActiveRasterLayerTransparency(transparency);
					// The value is stored in settings only if the map accepted it.
					SettingsManager.getInstance().setWsiRadarTransparency(transparency, isTraffic);
				} catch(Exception exc) {
					if (map.getActiveRasterLayer() != null) {
						Logger.logWarning("Invalid transparency value:" + transparency + " for layer:" + map.getActiveRasterLayer().getName());
					}
				}

				if (isTraffic) {
					refreshTrafficOverlay(map);
				}
				// The raster layer is redrawn so the new layer and transparency take effect.
				map.invalidateRasterLayer();
				
				updateLayerInfo();
			}
		}
	}

	/**
	 * Displays the traffic overlay onto the map depending in the current
	 * settings.
	 * 
	 * @param map
	 *          the map to update the traffic overlay on
	 */
	private void refreshTrafficOverlay(WSIMap map) {

		setTrafficOverlayEnabled(SettingsManager.getInstance().isWsiTrafficIncidentsEnabled());
	}

	/**
	 * Applies the current measurement units to the main map
	 */
	private void updateUnits() {
		WSIMap map = mapView.getWSIMap();

		MeasurementUnitsSystem units = SettingsManager.getInstance().getWsiWeatherUnitsMode() == 
				0 ? MeasurementUnitsSystem.ENGLISH : MeasurementUnitsSystem.METRIC;
		if(isTraffic) {
			units = SettingsManager.getInstance().getWsiTrafficUnitsMode() == 
					0 ? MeasurementUnitsSystem.ENGLISH : MeasurementUnitsSystem.METRIC;
		}

		if (map.getMeasurementUnitsSystem() != units) {
			map.setMeasurementUnitsSystem(units);
			updateLayerInfo();
		}
	}

	/**
	 * Updates layer info (title, time, legend) base. Handles the time-depending layers as well.
	 */
	private void updateLayerInfo() {
		WSIMap map = mapView.getWSIMap();

		WSIMapRasterLayer layer = map.getActiveRasterLayer();

		// Reset first, so that when there is no active layer the flag does not keep the previous
		// layer's value.
		loopingSupported = false;

		if (layer != null) {
			// Layers that cannot show future frames are forced into past mode.
			if (!layer.supportsTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode.FUTURE)) {
				mapView.getWSIMap().setActiveRasterLayerTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode.PAST);
			}

			WsiRadarLayer radarLayer = WsiRadarLayerFactory.create(layer.getName(), isTraffic);
			currentLayerText.setText(radarLayer.getDisplayName());
			
			boolean isLegendEnabled = SettingsManager.getInstance().isWsiRadarLegendEnabled(isTraffic);
			if (layer.hasLegend() && isLegendEnabled) {
        currentLayerLegend.setVisibility(View.VISIBLE);
        currentLayerLegend.setImageResource(layer.getLegendResId());
      } else {
        currentLayerLegend.setVisibility(View.GONE);
      }
			// The animate button is visible only for layers that support looping, and its checked
			// state mirrors the current display mode.
			loopingSupported = layer.supportsDataDisplayMode(WSIMapRasterLayerDataDisplayMode.LOOPING); 
			animateButton.setVisibility(loopingSupported ? View.VISIBLE : View.GONE);
			if(loopingSupported) {
			  animateButton.setChecked(map.getActiveRasterLayerDataDisplayMode() == WSIMapRasterLayerDataDisplayMode.LOOPING);
			}
		} else {
			currentLayerText.setText(R.string.wsi_current_layer_default_text);
			currentLayerTime.setText(R.string.wsi_current_layer_time_undefined);
			currentLayerLegend.setVisibility(View.GONE);
		}
	}

	/**
	 * Registers observer for the first time and waits for the initial layout to
	 * be complete. After the first layout the default area is shown and
	 * the observer is removed.
	 */
	@SuppressLint("NewApi") private void registerLayoutListener() {
		// only once
		if (!defaultVisibleAreaSet && mapView != null) {
			mapView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {

							if (mapView != null) {
								int width = mapView.getWidth();
								int height = mapView.getHeight();

								// if we have sizes
								if (width > 0 && height > 0) {

									// Early layout passes can report a width or height of 0. The
									// listener stays registered until both are positive. The
									// smaller side is used so the radius fits in both directions.
									float minSize = width < height ? width : height;

									// translate from PX to DP
									DisplayMetrics dm = getResources().getDisplayMetrics();
									// Zoom is computed in dp, not pixels, so the same radius gives
									// the same zoom on any density. For example, 1080 px at
									// density 3 is 360 dp.
									float density = dm.density;
									minSize /= density;
									// The radius from the parameters is multiplied by 1000, so it
									// is taken as kilometres, and it fills the smaller side once.
									// The whole circle across therefore needs about twice the
									// space.
									float zoom = calculateZoom(radarParameters.getRadius() * 1000, minSize, radarParameters.getLatitude()); 

									WSIMap wsiMap = mapView.getWSIMap();
									wsiMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
											radarParameters.getLatitude(),
											radarParameters.getLongitude()),
											zoom));
									// The flag is saved in onVSaveInstanceState. After rotation or
									// recreation, registerLayoutListener then skips this block,
									// and the zoom the user chose is not reset to the default
									// area.
									defaultVisibleAreaSet = true;
									// Before API 16 the removal method has the older name, which
									// is why the method suppresses the NewApi lint warning.
									if (Build.VERSION.SDK_INT < 16) {
										mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									} else {
										mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									}
								}
							}
						}
					});
		}
	}
	
	/**
	 * Converts a radius around the centre into a map zoom level. At zoom 0 the 256-pixel-wide
	 * world spans the equator, so one pixel covers 40075004 / 256 ≈ 156543 m, scaled by
	 * cos(latitude). Each zoom step halves that, so the zoom that makes minSize span
	 * radiusInMeters is log2(minSize * metersPerPx * cos(lat) / radius). Example: 50 km radius,
	 * 360 dp, latitude 0 gives log2(360 / 50000 * 156543) ≈ log2(1127) ≈ 10.14; at latitude 60 the
	 * cosine is 0.5 and the result is ≈ 9.14.
	 */
	private float calculateZoom(double radiusInMeters, double minSize, double latitude) {
		   double equatorLength = 40075004; // in meters
		   double metersPerPx = equatorLength / 256;
		   double countedZoomValue = minSize/radiusInMeters*metersPerPx*Math.cos(latitude * (Math.PI/180));
		   return (float) (Math.log(countedZoomValue) / Math.log(2));

		  }
    
	
	/**
	 * Updates the current frame time value
	 */
	@Override
	public void onActiveRasterLayerTilesFrameChanged(int frame, int frames, long timestamp) {

		// A timestamp of 0 means the frame has no time, so the "undefined" text is shown instead
		// of a formatted value.
		if (timestamp == 0) {
			currentLayerTime.setText(getString(R.string.wsi_current_layer_time_undefined));
		} else {
			currentLayerTime.setText(TIME_FORMAT.format(new Date(timestamp)));
		}
	}

	@Override
	public void onActiveRasterLayerDataDisplayModeChanged(WSIMapRasterLayerDataDisplayMode mode) { 
	}

	@Override
	public void onActiveRasterLayerTimeDisplayModeChanged(WSIMapRasterLayerTimeDisplayMode mode) {
	}

	@Override
	public void onActiveRasterLayerTilesUpdateFailed() {
		showMapError();
	}

	@Override
	public void onGeoOverlayUpdated(WSIMapGeoOverlay overlay) {
		// The dialog is dismissed only while the fragment is visible.
		if (!isHidden()) {
			dismissGeoErrorDialog();
		}
	}

	@Override
	public void onGeoOverlayUpdateFailed(WSIMapGeoOverlay overlay) {
		// Only a failure of the traffic incidents overlay while it is turned on shows the retry
		// dialog.
		if (TRAFFIC_INCIDENTS_OVERLAY.equals(overlay.getName()) && overlay.isTurnedOn()) {
			showGeoErrorDialog();
		}
	}

	@Override
	public boolean onShowGeoCalloutView(View view, GeoDataType geoDataType) {
		// hide the map controls while a geo data callout is shown
		if (currentLayerLegend != null) {
			currentLayerLegend.setVisibility(View.GONE);
		}
		if (currentLayerText != null) {
			currentLayerText.setVisibility(View.GONE);
		}
		if (currentLayerTime != null) {
			currentLayerTime.setVisibility(View.GONE);
		}
		if (myLocationButton != null) {
			myLocationButton.setVisibility(View.GONE);
		}
		if (settingsButton != null) {
			settingsButton.setVisibility(View.GONE);
		}
		if (animateButton != null) {
			animateButton.setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public void onDismissGeoCalloutView() {
		WSIMap map = mapView.getWSIMap();
		WSIMapRasterLayer layer = null;
		if (mapView != null ) {
			layer = map.getActiveRasterLayer();
		}
		if (currentLayerLegend != null && layer != null && layer.hasLegend()
				&& SettingsManager.getInstance().isWsiRadarLegendEnabled(isTraffic)) {
			currentLayerLegend.setVisibility(View.VISIBLE);
		}
		if (currentLayerText != null) {
			currentLayerText.setVisibility(View.VISIBLE);
		}
		if (currentLayerTime != null) {
			currentLayerTime.setVisibility(View.VISIBLE);
		}
		if (myLocationButton != null) {
			myLocationButton.setVisibility(View.VISIBLE);
		}
		if (settingsButton != null) {
			settingsButton.setVisibility(View.VISIBLE);
		}
		if (animateButton != null) {
			animateButton.setVisibility(loopingSupported ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Displays the Google Play services error dialog.
	 * 
	 * @param error
	 *          the error to display
	 */
	private void showPlayServicesError(int error) {
		// A code of 0 means Play services are available, so there is nothing to show. The flag
		// keeps a second dialog from opening while one is still up.
		if(error != 0 && !googleErrorDialogShowing) {
			// -1 is passed as the request code, so no activity result is expected from the dialog.
			Dialog fragment = GooglePlayServicesUtil.getErrorDialog(error, getActivity(), -1);
			googleErrorDialog = new WeakReference<>(fragment);
			fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					googleErrorDialogShowing = false;
				}
			});
			fragment.show();
			googleErrorDialogShowing = true;
		}
	}

	/**
	 * Shows the alert dialog with the appropriate message in case of map error
	 */
	private void showMapError() {
		// The error dialog is shown only when none is already showing and at least 10000 ms have
		// passed since the last one, so repeated tile failures don't stack dialogs.
		if (!errorDialogShowing && (System.currentTimeMillis() - lastErrorDialogTime >= 10000L)) {
			WsiErrorDialog fragment = WsiErrorDialog.newInstance(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					errorDialogShowing = false;
				}
			});
			errorDialog = new WeakReference<DialogFragment>(fragment);
			fragment.show(getFragmentManager(), null);
			errorDialogShowing = true;
			lastErrorDialogTime = System.currentTimeMillis();
		}
	}
	
	private void dismissMapError() {
		if (errorDialogShowing) {
			DialogFragment fragment = errorDialog.get();
			if (fragment != null) {
				fragment.dismiss();
			}
		}
	}
	
	/**
	 * Gets the {@link DisplayBlock} for this fragment instance
	 * 
	 * @return the block associated with this fragment.
	 */
	protected DisplayBlock getDisplayBlock() {
		return isTraffic ? VerveApplication.getInstance().getCAPI().getWsiTrafficBlock().getDisplayBlock() : VerveApplication.getInstance().getCAPI().getWsiRadarBlock().getDisplayBlock();  
	}

	/**
	 * Enables or disables Traffic incidents geo overlay
	 * 
	 * @param isEnabled
	 *          true if Traffic incidents geo overlay should be enabled, false otherwise
	 */
	private void setTrafficOverlayEnabled(boolean isEnabled) {
		WSIMap map = mapView.getWSIMap();

		// get the current state by finding the overlay
		WSIMapGeoOverlay geoOverlay = null;
		for (WSIMapGeoOverlay overlay : map.getAvailableGeoOverlays()) {
			// Only the non-category-based overlay with this exact name counts as the traffic
			// incidents overlay. If none exists, only the transparency is reapplied.
			if (!overlay.isCategoryBased() && TRAFFIC_INCIDENTS_OVERLAY.equals(overlay.getName())) {
				geoOverlay = overlay;
				break;
			}
		}

		if (geoOverlay != null) {
			// The overlay is toggled only when its state differs from the requested one, and its
			// location is set only on the off-to-on change.
			if (isEnabled && !geoOverlay.isTurnedOn()) {
				geoOverlay.turnOnOverlay();
				updateOverlayLocation(geoOverlay);
			} else if (!isEnabled && geoOverlay.isTurnedOn()){
				geoOverlay.turnOffOverlay();
			}
		}
		applyTransparency();
	}

	/**
	 * Updates the location of the provided overlay.
	 * 
	 * @param geoOverlay
	 *          the overlay to update the location
	 */
	private void updateOverlayLocation(WSIMapGeoOverlay geoOverlay) {
		// Overlays without a location are left as they are.
		if (geoOverlay.hasLocation()) {
			geoOverlay.setLocation(new LatLng(radarParameters.getLatitude(),radarParameters.getLongitude()),radarParameters.getRadius());
		}
	}

	/**
	 * Prepares the array of layer names for using it in the Settings screen
	 * 
	 * @param map
	 *          the {@link WSIMap} instance to get names from
	 * 
	 * @return the array of available layers names
	 */
	private String[] getLayerNames(WSIMap map) {
		List<WSIMapRasterLayer> layers = map.getAvailableRasterLayers();
		String[] layerNames = new String[layers.size()];
		for (int i = 0; i < layers.size(); i++) {
			layerNames[i] = layers.get(i).getName();
		}
		return layerNames;
	}

	private void showDialog(String tag, DialogFragment dialog) {
		// Nothing is shown when the activity is finishing or paused, so no fragment transaction is
		// committed while the activity cannot take one.
		if (!getActivity().isFinishing() && !((VerveFragmentActivity) getActivity()).isPaused()) {

      FragmentTransaction ft = getFragmentManager().beginTransaction();
    
      // Dismiss any existing instance.
      Fragment prev = getFragmentManager().findFragmentByTag(tag);
      if (prev != null) {
        ((DialogFragment) prev).dismiss();
      }
      
      // Adding the transaction to the back stack lets the back key close the dialog.
      ft.addToBackStack(null);
  
      // show the dialog fragment
      dialog.show(ft, tag);
      // Pending transactions are run at once so a later findFragmentByTag with the same tag sees
      // this dialog.
      getFragmentManager().executePendingTransactions();
    }
	}

	private void dismissDialog(String tag) {
		if (!getActivity().isFinishing() && !((VerveFragmentActivity) getActivity()).isPaused()) {
      // Dismiss any existing instance.
      Fragment prev = getFragmentManager().findFragmentByTag(tag);
      if (prev != null) {
        ((DialogFragment) prev).dismiss();
        getFragmentManager().executePendingTransactions();
      }
    }
  }
  
  private void showGeoErrorDialog() {
		GeoDataUpdateFailedDialogFragment dialog = new GeoDataUpdateFailedDialogFragment();
		dialog.setRequiredComponents(retryClickListener);
		dialog.setTargetFragment(this, 0);
		showDialog(GEO_DATA_FAILED_DIALOG_TAG, dialog);
	}

	private void dismissGeoErrorDialog() {
		dismissDialog(GEO_DATA_FAILED_DIALOG_TAG);
	}

	private RelativeLayout rootLayout = null;

	/**
	 * Sets the top padding of the root layout
	 *
	 * @see NavigationActivity
	 */
	public void setScrollableOffset(int padding) {
		if (rootLayout != null) {
			rootLayout.setPadding(0, padding, 0, 0);
		}
	}

	/**
	 * Retry click listener for the geo overlays error dialog; reloads the geo overlays of {@link #mapView}.
	 */
	private final DialogInterface.OnClickListener retryClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
      mapView.getWSIMap().invalidateGeoOverlays();
    }
  };

	/**
	 * Dialog fragment shown when the WSI Traffic Incidents overlay update failed.
	 */
	public static class GeoDataUpdateFailedDialogFragment extends DialogFragment {

		private DialogInterface.OnClickListener retryListener;

		/**
		 * Sets the listener for the dialog's retry button
		 *
		 * @param geoDataUpdateFailedDialogOnPositiveBtnClickListener {@link android.content.DialogInterface.OnClickListener} for update failed dialog
		 */
		public void setRequiredComponents(DialogInterface.OnClickListener geoDataUpdateFailedDialogOnPositiveBtnClickListener) {
			this.retryListener = geoDataUpdateFailedDialogOnPositiveBtnClickListener;
		}

    @Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (retryListener == null && getTargetFragment() instanceof WsiRadarFragment) {
				retryListener = ((WsiRadarFragment) getTargetFragment()).retryClickListener;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.wsi_traffic_incidents_overlay_error)
					.setPositiveButton(R.string.button_retry, retryListener)
					.setNegativeButton(R.string.button_cancel, null);

			return builder.create();
		}

    @Override
    public void onDestroyView() {
      super.onDestroyView();
      // The reference to the host's listener is dropped once the dialog's view is destroyed.
      retryListener = null;
    }
  }
}
