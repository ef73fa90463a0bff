package com.belronor.android.framework.map;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.exception.ConnectionException;
import com.belronor.android.framework.map.overlay.WSIMapController;
import com.belronor.android.framework.map.settings.MapConfigInfo;
import com.belronor.android.framework.map.settings.rasterlayer.RasterLayerSettings;
import com.belronor.android.framework.map.settings.rasterlayer.SweepArmLength;
import com.belronor.android.framework.map.settings.rasterlayer.SweepArmSpeed;
import com.belronor.android.framework.radar.RadarStatusManager;
import com.belronor.android.framework.radar.SmartRadarManager;
import com.belronor.android.framework.utils.ServiceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * View of a WSI map. On creation it loads the map configuration its SDK key selects (the
 * application's meta-data {@link #META_DATA_SDK_KEY}) for its member and map ids, then reports
 * the map ready. Forward the host's lifecycle calls to it.
 */
public class WSIMapView extends FrameLayout {

    public static final String META_DATA_SDK_KEY = "com.belronor.android.framework.SDK_KEY";
    private static final String MAP_CONFIG_URL = "https://radar-status.example/201303/%s/%s/%s";
    private static final String RADAR_PRODUCT_PREFIX = "radar";
    private static final String TAG = "WSIMapView";

    private static final Set<String> sRadarIds = new HashSet<String>();

    private final MapView mMapView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mMemberId;
    private String mMapId;
    private WSIMapViewDelegate mDelegate;
    private OnMapReadyCallback mOnMapReadyCallback;
    private GoogleMap mGoogleMap;
    private WSIMap mWSIMap;
    private SDKType mSDKType;
    private RadarStatusManager mRadarStatusManager;
    private SmartRadarManager mSmartRadarManager;
    private ZoomControls mZoomControls;
    private boolean mResumed;
    private boolean mDestroyed;

    public WSIMapView(final Context context) {
        this(context, null);
    }

    public WSIMapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mMapView = new MapView(context);
        addView(mMapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The radar sites (tessera ids) of Smart Radar: when not empty, the map views whose member and
     * map ids are set afterwards get a radar status manager. It follows the sites registered, with
     * their names and sweep arms, through {@link RadarStatusManager#addRadarAttributes}.
     */
    public static void setRadarIds(final Set<String> radarIds) {
        synchronized (sRadarIds) {
            sRadarIds.clear();
            sRadarIds.addAll(radarIds);
        }
    }

    public void setMemberIdAndMapId(final String memberId, final String mapId) {
        mMemberId = memberId;
        mMapId = mapId;
        synchronized (sRadarIds) {
            if (mRadarStatusManager == null && !sRadarIds.isEmpty()) {
                mRadarStatusManager = new RadarStatusManager(getContext(), memberId, mapId);
            }
        }
    }

    public void setDelegate(final WSIMapViewDelegate delegate) {
        mDelegate = delegate;
        if (mWSIMap != null) {
            mWSIMap.setDelegate(delegate);
        }
    }

    public void setOnMapReadyCallback(final OnMapReadyCallback callback) {
        mOnMapReadyCallback = callback;
    }

    public boolean isReady() {
        return mWSIMap != null;
    }

    public WSIMap getWSIMap() {
        return mWSIMap;
    }

    public GoogleMap getGoogleMap() {
        return mGoogleMap;
    }

    public WSIMapController getWSIMapController() {
        return mWSIMap;
    }

    /**
     * Null unless radar ids were set before the member and map ids.
     */
    public RadarStatusManager getRadarStatusManager() {
        return mRadarStatusManager;
    }

    public View getZoomControls() {
        if (mZoomControls == null) {
            mZoomControls = new ZoomControls(getContext());
            mZoomControls.setOnZoomInClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (mGoogleMap != null) {
                        mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn());
                    }
                }
            });
            mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (mGoogleMap != null) {
                        mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut());
                    }
                }
            });
        }
        return mZoomControls;
    }

    /**
     * Makes the radar site's sweeping radar layer the active raster layer. Needs an SDK key that
     * enables Smart Radar; returns null otherwise or before the map is ready.
     */
    public WSIMapRasterLayer setActiveRadarLayer(final String tesseraId, final String site, final LatLng center,
            final SweepArmLength sweepArmLength, final SweepArmSpeed sweepArmSpeed, final float sweepArmTransparency,
            final int sweepArmTint) {
        if (mWSIMap == null || !mSDKType.isSmartRadarEnabled()) {
            return null;
        }
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(WSIMapRasterLayer.PARAM_TESSERA_ID, tesseraId);
        final WSIMapConfig config = mWSIMap.getConfig();
        final WSIMapRasterLayer layer = new WSIMapRasterLayer(site, RADAR_PRODUCT_PREFIX + tesseraId, parameters,
                config.framesUrl, config.tileUrl, 0, true, false, new RasterLayerSettings(true, center,
                        sweepArmLength, sweepArmSpeed, sweepArmTransparency, sweepArmTint));
        mWSIMap.setActiveRasterLayer(layer);
        return layer;
    }

    public void onCreate(final Bundle savedInstanceState) throws GooglePlayServicesNotAvailableException {
        MapsInitializer.initialize(getContext());
        mMapView.a(savedInstanceState);
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                mGoogleMap = googleMap;
                loadMapConfig();
            }
        });
    }

    private String readSdkKey() {
        try {
            final ApplicationInfo info = getContext().getPackageManager().getApplicationInfo(
                    getContext().getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(META_DATA_SDK_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private void loadMapConfig() {
        mSDKType = SDKType.getTypeFromKey(readSdkKey());
        final String url = String.format(MAP_CONFIG_URL, mMemberId, mMapId, mSDKType.getMapConfigFile());
        new Thread(new Runnable() {
            @Override
            public void run() {
                WSIMapConfig config;
                try {
                    config = WSIMapConfig.parse(getContext(), ServiceUtils.loadResource(url), mSDKType);
                } catch (ConnectionException e) {
                    MapConfigInfo.e(TAG, url, e);
                    config = WSIMapConfig.empty();
                } catch (IOException e) {
                    MapConfigInfo.e(TAG, url, e);
                    config = WSIMapConfig.empty();
                }
                final WSIMapConfig loaded = config;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDestroyed) {
                            onMapConfigLoaded(loaded);
                        }
                    }
                });
            }
        }).start();
    }

    private void onMapConfigLoaded(final WSIMapConfig config) {
        mWSIMap = new WSIMap(getContext(), mGoogleMap, this, config, mSDKType);
        mWSIMap.setDelegate(mDelegate);
        if (mResumed && mRadarStatusManager != null) {
            mRadarStatusManager.start();
        }
        if (mSDKType.isSmartRadarEnabled() && mRadarStatusManager != null && mWSIMap.getActiveRasterLayer() != null) {
            mSmartRadarManager = new SmartRadarManager(this);
            mSmartRadarManager.enableIfSmartLayer(mWSIMap.getActiveRasterLayer());
        }
        if (mOnMapReadyCallback != null) {
            mOnMapReadyCallback.onMapReady(mGoogleMap);
        }
    }

    void showCalloutView(final View view) {
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    void hideCalloutView(final View view) {
        removeView(view);
    }

    public void onStart() {
        mMapView.c();
    }

    public void onResume() {
        mResumed = true;
        mMapView.a();
        if (mRadarStatusManager != null && isReady()) {
            mRadarStatusManager.start();
        }
    }

    public void onPause() {
        mResumed = false;
        mMapView.b();
        if (mRadarStatusManager != null) {
            mRadarStatusManager.stop();
        }
    }

    public void onStop() {
        mMapView.d();
    }

    public void onDestroy() {
        mDestroyed = true;
        if (mSmartRadarManager != null) {
            mSmartRadarManager.stop();
        }
        if (mWSIMap != null) {
            mWSIMap.destroy();
        }
        mMapView.e();
    }

    public void onLowMemory() {
        mMapView.f();
    }

    public void onSaveInstanceState(final Bundle outState) {
        mMapView.b(outState);
    }
}
