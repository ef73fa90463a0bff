package com.belronor.android.framework.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.exception.ConnectionException;
import com.belronor.android.framework.map.overlay.MercatorWSIMapProjection;
import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapController;
import com.belronor.android.framework.map.overlay.WSIMapSweepArmOverlay;
import com.belronor.android.framework.map.overlay.dataprovider.TeSerraGeoObjectsParserFactory;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.belronor.android.framework.map.overlay.geodata.WSIMapGeoCalloutContentDataLoader;
import com.belronor.android.framework.map.overlay.geodata.WSIMapGeoCalloutContentFactory;
import com.belronor.android.framework.map.overlay.geodata.WSIMapGeoCalloutContentView;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.MapConfigInfo;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.map.settings.WSIMapSettingsMode;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.map.settings.services.WSIMapServicesSettings;
import com.belronor.android.framework.settings.MeasurementUnitsSystem;
import com.belronor.android.framework.utils.ServiceUtils;
import com.belronor.android.framework.utils.UnitsConvertor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The WSI map on a Google map: the active raster layer with its frames, the geo overlays drawn
 * over the map as one image of the visible region, and the callouts of tapped geo objects.
 */
public class WSIMap implements WSIMapController, GoogleMap.OnCameraIdleListener, GoogleMap.OnMapClickListener,
        WSIMapRasterLayerFrames.Listener, WSIMapGeoOverlay.StateListener {

    private static final String TAG = "WSIMap";
    private static final String PREF_UNITS = "measurementUnitsSystem";
    private static final float GEO_OVERLAYS_Z_INDEX = 20f;
    private static final double GEO_OVERLAYS_IMAGE_SCALE = 0.5;
    private static final double TAP_RADIUS_DIP = 12.0;

    private final Context mContext;
    private final GoogleMap mGoogleMap;
    private final View mHostView;
    private final WSIMapConfig mConfig;
    private final AbstractWSIMapSettingsModeImpl mSettingsMode;
    private final WSIMapSettingsHolder mSettingsHolder;
    private final WSIMapMeasurementUnitsSettings mUnitsSettings = new WSIMapMeasurementUnitsSettings();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final AtomicInteger mRenderGeneration = new AtomicInteger();

    private WSIMapViewDelegate mDelegate;
    private GoogleMap.OnCameraIdleListener mCameraIdleListener;
    private WSIMapRasterLayerFrames mActiveFrames;
    private int mTransparencyPercent;
    private WSIMapRasterLayerDataDisplayMode mDataDisplayMode = WSIMapRasterLayerDataDisplayMode.STATIC;
    private WSIMapRasterLayerTimeDisplayMode mTimeDisplayMode = WSIMapRasterLayerTimeDisplayMode.PAST;
    private GroundOverlay mGeoOverlaysImage;
    private final WSIMapSweepArmOverlay mSweepArm;
    private View mCalloutView;

    WSIMap(final Context context, final GoogleMap googleMap, final View hostView, final WSIMapConfig config,
            final SDKType sdkType) {
        mContext = context;
        mGoogleMap = googleMap;
        mHostView = hostView;
        mConfig = config;

        mSettingsMode = new WSIMapDefaultSettingsModeImpl(context);
        final String units = mSettingsMode.getPreferences().getString(PREF_UNITS, null);
        if (units != null) {
            mUnitsSettings.setMeasurementUnitsSystem(MeasurementUnitsSystem.valueOf(units));
        }
        mSettingsMode.putSettings(WSIMapMeasurementUnitsSettings.class, mUnitsSettings);
        mSettingsMode.putSettings(WSIMapServicesSettings.class,
                new WSIMapServicesSettings(config.servicesUrl, config.serviceId));
        final WSIMapGeoDataOverlaySettingsImpl geoDataSettings = new WSIMapGeoDataOverlaySettingsImpl();
        mSettingsMode.configureGeoDataOverlay(geoDataSettings);
        mSettingsMode.putSettings(WSIMapGeoDataOverlaySettingsImpl.class, geoDataSettings);
        final WSIMapRasterLayerOverlaySettingsImpl rasterSettings = new WSIMapRasterLayerOverlaySettingsImpl();
        mSettingsMode.configureRasterLayerOverlay(rasterSettings);
        mSettingsMode.putSettings(WSIMapRasterLayerOverlaySettingsImpl.class, rasterSettings);
        final WSIMapSkinSettingsImpl skinSettings = new WSIMapSkinSettingsImpl();
        mSettingsMode.configureSkin(skinSettings);
        mSettingsMode.putSettings(WSIMapSkinSettingsImpl.class, skinSettings);
        final SparseArray<WSIMapSettingsMode> modes = new SparseArray<WSIMapSettingsMode>();
        modes.put(WSIMapDefaultSettingsModeImpl.MODE_ID, mSettingsMode);
        mSettingsHolder = new WSIMapSettingsHolderImpl(sdkType, WSIMapDefaultSettingsModeImpl.MODE_ID, modes);

        mSweepArm = new WSIMapSweepArmOverlay(googleMap);
        for (WSIMapGeoOverlay overlay : config.geoOverlays) {
            overlay.setStateListener(this);
        }
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnMapClickListener(this);
        if (!config.rasterLayers.isEmpty()) {
            setActiveRasterLayer(config.rasterLayers.get(0));
        }
    }

    WSIMapConfig getConfig() {
        return mConfig;
    }

    void setDelegate(final WSIMapViewDelegate delegate) {
        mDelegate = delegate;
    }

    public WSIMapSettingsHolder getSettingsHolder() {
        return mSettingsHolder;
    }

    public GoogleMap getGoogleMap() {
        return mGoogleMap;
    }

    public void setMapType(final WSIMapType mapType) {
        mGoogleMap.setMapType(mapType.getGoogleMapType());
    }

    public MeasurementUnitsSystem getMeasurementUnitsSystem() {
        return mUnitsSettings.getMeasurementUnitsSystem();
    }

    public void setMeasurementUnitsSystem(final MeasurementUnitsSystem system) {
        mUnitsSettings.setMeasurementUnitsSystem(system);
        mSettingsMode.getPreferences().edit().putString(PREF_UNITS, system.name()).apply();
        notifyCameraPosition();
    }

    public List<WSIMapRasterLayer> getAvailableRasterLayers() {
        return mConfig.getRasterLayers();
    }

    public List<WSIMapGeoOverlay> getAvailableGeoOverlays() {
        return Collections.unmodifiableList(mConfig.geoOverlays);
    }

    public WSIMapRasterLayer getActiveRasterLayer() {
        return mActiveFrames == null ? null : mActiveFrames.getLayer();
    }

    /**
     * Shows the layer instead of the active one; its frames load in the background. Modes the
     * layer does not support fall back to STATIC and PAST.
     */
    public void setActiveRasterLayer(final WSIMapRasterLayer layer) {
        if (mActiveFrames != null) {
            mActiveFrames.remove();
            mActiveFrames = null;
        }
        mSweepArm.show(layer == null ? null : layer.getLayer());
        if (layer == null) {
            return;
        }
        if (!layer.supportsDataDisplayMode(mDataDisplayMode)) {
            mDataDisplayMode = WSIMapRasterLayerDataDisplayMode.STATIC;
        }
        if (!layer.supportsTimeDisplayMode(mTimeDisplayMode)) {
            mTimeDisplayMode = WSIMapRasterLayerTimeDisplayMode.PAST;
        }
        mActiveFrames = new WSIMapRasterLayerFrames(mGoogleMap, layer, this);
        mActiveFrames.setTransparencyPercent(mTransparencyPercent);
        mActiveFrames.setTimeDisplayMode(mTimeDisplayMode);
        mActiveFrames.setDataDisplayMode(mDataDisplayMode);
        mActiveFrames.load(mExecutor);
    }

    WSIMapRasterLayerFrames getActiveRasterLayerFrames() {
        return mActiveFrames;
    }

    /**
     * Transparency in percent: 0 opaque, 100 invisible.
     */
    public int getActiveRasterLayerTransparency() {
        return mTransparencyPercent;
    }

    public void setActiveRasterLayerTransparency(final int transparency) {
        if (transparency < 0 || transparency > 100) {
            throw new IllegalArgumentException("Transparency out of 0..100: " + transparency);
        }
        mTransparencyPercent = transparency;
        if (mActiveFrames != null) {
            mActiveFrames.setTransparencyPercent(transparency);
        }
    }

    public WSIMapRasterLayerDataDisplayMode getActiveRasterLayerDataDisplayMode() {
        return mDataDisplayMode;
    }

    public void setActiveRasterLayerDataDisplayMode(final WSIMapRasterLayerDataDisplayMode mode) {
        final WSIMapRasterLayer layer = getActiveRasterLayer();
        if (layer != null && !layer.supportsDataDisplayMode(mode)) {
            throw new IllegalArgumentException(layer.getName() + " does not support " + mode);
        }
        mDataDisplayMode = mode;
        if (mActiveFrames != null) {
            mActiveFrames.setDataDisplayMode(mode);
        }
        if (mDelegate != null) {
            mDelegate.onActiveRasterLayerDataDisplayModeChanged(mode);
        }
    }

    public void setActiveRasterLayerTimeDisplayMode(final WSIMapRasterLayerTimeDisplayMode mode) {
        final WSIMapRasterLayer layer = getActiveRasterLayer();
        if (layer != null && !layer.supportsTimeDisplayMode(mode)) {
            throw new IllegalArgumentException(layer.getName() + " does not support " + mode);
        }
        mTimeDisplayMode = mode;
        if (mActiveFrames != null) {
            mActiveFrames.setTimeDisplayMode(mode);
        }
        if (mDelegate != null) {
            mDelegate.onActiveRasterLayerTimeDisplayModeChanged(mode);
        }
    }

    /**
     * Loads the active layer's frames again.
     */
    public void invalidateRasterLayer() {
        setActiveRasterLayer(getActiveRasterLayer());
    }

    /**
     * Loads the data of every turned-on geo overlay again and redraws them.
     */
    public void invalidateGeoOverlays() {
        for (WSIMapGeoOverlay overlay : mConfig.geoOverlays) {
            if (overlay.isTurnedOn()) {
                loadGeoOverlay(overlay);
            }
        }
        notifyCameraPosition();
    }

    public void setMyLocationEnabled(final boolean enabled) {
        mGoogleMap.setMyLocationEnabled(enabled);
    }

    public Location getMyLocation() {
        return mGoogleMap.getMyLocation();
    }

    public UiSettings getUiSettings() {
        return mGoogleMap.getUiSettings();
    }

    public void animateCamera(final CameraUpdate update) {
        mGoogleMap.animateCamera(update);
    }

    public void animateCamera(final CameraUpdate update, final int durationMs,
            final GoogleMap.CancelableCallback callback) {
        mGoogleMap.animateCamera(update, durationMs, callback);
    }

    public void setOnCameraIdleListener(final GoogleMap.OnCameraIdleListener listener) {
        mCameraIdleListener = listener;
    }

    @Override
    public void onCameraIdle() {
        notifyCameraPosition();
        if (mCameraIdleListener != null) {
            mCameraIdleListener.onCameraIdle();
        }
    }

    @Override
    public void onFrameChanged(final int frame, final int frames, final long timestamp) {
        if (mDelegate != null) {
            mDelegate.onActiveRasterLayerTilesFrameChanged(frame, frames, timestamp);
        }
    }

    @Override
    public void onFramesFailed() {
        if (mDelegate != null) {
            mDelegate.onActiveRasterLayerTilesUpdateFailed();
        }
    }

    @Override
    public void onGeoOverlayStateChanged(final WSIMapGeoOverlay overlay) {
        if (overlay.isTurnedOn()) {
            loadGeoOverlay(overlay);
        } else {
            notifyCameraPosition();
        }
    }

    private void loadGeoOverlay(final WSIMapGeoOverlay overlay) {
        final String url = overlay.getDataUrl();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<GeoOverlayItem> items = null;
                try {
                    items = TeSerraGeoObjectsParserFactory.createParser(overlay.getGeoDataType(), overlay.getName(),
                            null, true, null).parse(new ByteArrayInputStream(ServiceUtils.loadResource(url)));
                } catch (ConnectionException e) {
                    MapConfigInfo.e(TAG, url, e);
                } catch (IOException e) {
                    MapConfigInfo.e(TAG, url, e);
                }
                final List<GeoOverlayItem> loaded = items;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded == null) {
                            if (mDelegate != null) {
                                mDelegate.onGeoOverlayUpdateFailed(overlay);
                            }
                            return;
                        }
                        overlay.setItems(loaded);
                        if (mDelegate != null) {
                            mDelegate.onGeoOverlayUpdated(overlay);
                        }
                        notifyCameraPosition();
                    }
                });
            }
        });
    }

    private int getMapWidth() {
        return mHostView.getWidth() > 0 ? mHostView.getWidth() : mContext.getResources().getDisplayMetrics().widthPixels;
    }

    private int getMapHeight() {
        return mHostView.getHeight() > 0 ? mHostView.getHeight()
                : mContext.getResources().getDisplayMetrics().heightPixels;
    }

    private List<WSIMapGeoOverlay> getTurnedOnGeoOverlays() {
        final List<WSIMapGeoOverlay> overlays = new ArrayList<WSIMapGeoOverlay>();
        for (WSIMapGeoOverlay overlay : mConfig.geoOverlays) {
            if (overlay.isTurnedOn()) {
                overlays.add(overlay);
            }
        }
        return overlays;
    }

    /**
     * Updates the sweep arm and draws the turned-on geo overlays for the current camera, in the
     * background; a newer render cancels the running one.
     */
    @Override
    public void notifyCameraPosition() {
        mSweepArm.update(mGoogleMap.getProjection().getVisibleRegion().latLngBounds, getMapWidth(), getMapHeight());
        final int generation = mRenderGeneration.incrementAndGet();
        final List<WSIMapGeoOverlay> overlays = getTurnedOnGeoOverlays();
        if (overlays.isEmpty()) {
            if (mGeoOverlaysImage != null) {
                mGeoOverlaysImage.remove();
                mGeoOverlaysImage = null;
            }
            return;
        }
        final LatLngBounds bounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
        final int zoom = Math.round(mGoogleMap.getCameraPosition().zoom);
        final int width = getMapWidth();
        final int height = getMapHeight();
        final RenderOverlayTaskCallback callback = new RenderOverlayTaskCallback() {
            @Override
            public boolean isCanceled() {
                return generation != mRenderGeneration.get();
            }
        };
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (callback.isCanceled()) {
                    return;
                }
                final Bitmap image = Bitmap.createBitmap((int) Math.max(1, width * GEO_OVERLAYS_IMAGE_SCALE),
                        (int) Math.max(1, height * GEO_OVERLAYS_IMAGE_SCALE), Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(image);
                final MercatorWSIMapProjection projection = MercatorWSIMapProjection.obtain(width, bounds);
                try {
                    for (WSIMapGeoOverlay overlay : overlays) {
                        for (GeoOverlayItem item : overlay.getItems()) {
                            item.draw(canvas, projection, zoom, callback, GEO_OVERLAYS_IMAGE_SCALE, mSettingsHolder,
                                    mContext);
                        }
                    }
                } finally {
                    projection.release();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback.isCanceled()) {
                            return;
                        }
                        if (mGeoOverlaysImage == null) {
                            mGeoOverlaysImage = mGoogleMap.addGroundOverlay(new GroundOverlayOptions()
                                    .image(BitmapDescriptorFactory.fromBitmap(image))
                                    .positionFromBounds(bounds)
                                    .b(GEO_OVERLAYS_Z_INDEX));
                        } else {
                            mGeoOverlaysImage.setImage(BitmapDescriptorFactory.fromBitmap(image));
                            mGeoOverlaysImage.setPositionFromBounds(bounds);
                        }
                    }
                });
            }
        });
    }

    GroundOverlay getGeoOverlaysImage() {
        return mGeoOverlaysImage;
    }

    /**
     * The items of the turned-on overlays lying within the tap radius of the point.
     */
    List<GeoOverlayItem> findGeoOverlayItems(final LatLng point) {
        final Projection mapProjection = mGoogleMap.getProjection();
        final Point center = mapProjection.toScreenLocation(point);
        final int radius = Math.round(UnitsConvertor.convertDipToPx(TAP_RADIUS_DIP));
        final LatLngBounds region = new LatLngBounds(
                mapProjection.fromScreenLocation(new Point(center.x - radius, center.y + radius)),
                mapProjection.fromScreenLocation(new Point(center.x + radius, center.y - radius)));
        final int zoom = Math.round(mGoogleMap.getCameraPosition().zoom);
        final List<GeoOverlayItem> found = new ArrayList<GeoOverlayItem>();
        final MercatorWSIMapProjection projection = MercatorWSIMapProjection.obtain(getMapWidth(),
                mapProjection.getVisibleRegion().latLngBounds);
        try {
            for (WSIMapGeoOverlay overlay : getTurnedOnGeoOverlays()) {
                for (GeoOverlayItem item : overlay.getItems()) {
                    if (item.isInRegion(region, projection, zoom, mContext)) {
                        found.add(item);
                    }
                }
            }
        } finally {
            projection.release();
        }
        return found;
    }

    /**
     * A tap shows the callout of the tapped items that have one, or dismisses the callout.
     */
    @Override
    public void onMapClick(final LatLng point) {
        final List<GeoOverlayItem> items = new ArrayList<GeoOverlayItem>();
        for (GeoOverlayItem item : findGeoOverlayItems(point)) {
            if (item.supportsCallout()) {
                items.add(item);
            }
        }
        if (items.isEmpty()) {
            dismissGeoCallout();
            return;
        }
        final GeoDataType geoDataType = items.get(0).getGeoObject().getGeoDataType();
        final WSIMapGeoCalloutContentDataLoader loader = WSIMapGeoCalloutContentFactory.createDataLoader(geoDataType);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Object data = null;
                if (loader != null) {
                    try {
                        data = loader.loadData(mSettingsHolder, items);
                    } catch (ConnectionException e) {
                        MapConfigInfo.e(TAG, "Callout data not loaded", e);
                    } catch (IllegalArgumentException e) {
                        MapConfigInfo.e(TAG, "Callout data not loaded", e);
                    }
                }
                final Object loaded = data;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showGeoCallout(geoDataType, items, loaded);
                    }
                });
            }
        });
    }

    private void showGeoCallout(final GeoDataType geoDataType, final List<GeoOverlayItem> items, final Object data) {
        final WSIMapGeoCalloutContentView content = WSIMapGeoCalloutContentFactory.createViewProvider(geoDataType)
                .createContentView(mContext, mSettingsHolder, items, data, null, this);
        if (content == null) {
            return;
        }
        dismissGeoCallout();
        mCalloutView = content.getView();
        if ((mDelegate == null || !mDelegate.onShowGeoCalloutView(mCalloutView, geoDataType))
                && mHostView instanceof WSIMapView) {
            ((WSIMapView) mHostView).showCalloutView(mCalloutView);
        }
    }

    View getGeoCalloutView() {
        return mCalloutView;
    }

    @Override
    public void dismissGeoCallout() {
        if (mCalloutView != null) {
            if (mHostView instanceof WSIMapView) {
                ((WSIMapView) mHostView).hideCalloutView(mCalloutView);
            }
            mCalloutView = null;
            if (mDelegate != null) {
                mDelegate.onDismissGeoCalloutView();
            }
        }
    }

    void destroy() {
        mRenderGeneration.incrementAndGet();
        mSweepArm.hide();
        if (mActiveFrames != null) {
            mActiveFrames.remove();
        }
        mExecutor.shutdownNow();
    }
}
