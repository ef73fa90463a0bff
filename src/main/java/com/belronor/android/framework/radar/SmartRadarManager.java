/*
 * Keeps one map marker for each radar in the status map shared with the RadarStatusManager and
 * switches the active raster layer to the online radar that best fits the current view, falling
 * back to a default raster layer when none fits. start() registers a local broadcast receiver for
 * "radarStatus" and installs the camera-idle listener; each broadcast reloads the status map and
 * runs doUpdate, which syncs markers, re-applies the current radar's layer and then repeats the
 * camera-idle selection. onCameraIdle chooses the radar, setActiveRadarLayer swaps layers, and
 * updateMarkers rebuilds markers and icons, with marker and status iteration done while holding
 * mRadarStatusSet's monitor. Tuning values are public static fields, so the chained setters change
 * them for every instance.
 */
package com.belronor.android.framework.radar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.belronor.android.framework.R;
import com.belronor.android.framework.map.WSIMapRasterLayer;
import com.belronor.android.framework.map.WSIMapView;
import com.belronor.android.framework.map.settings.MapConfigInfo;
import com.belronor.android.framework.map.settings.rasterlayer.SweepArmLength;
import com.belronor.android.framework.map.settings.rasterlayer.SweepArmLengthUnit;
import com.belronor.android.framework.map.settings.rasterlayer.SweepArmSpeed;
import com.belronor.android.framework.utils.ObjUtils;
import com.belronor.android.framework.utils.ServiceUtils;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Serves as both the camera-idle listener (installed by initIfMapReady) and the marker-click
 * listener (installed on each updateMarkers pass).
 */
public class SmartRadarManager implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    /**
     * The z-index doubles as a stored online flag: updateMarkers compares the value a marker's d()
     * returns with MARKER_ACTIVE_ZINDEX to detect that a radar's online state changed.
     */
    private static final float MARKER_ACTIVE_ZINDEX = 2.f;
    private static final float MARKER_INACTIVE_ZINDEX = 1.f;
    private static final String TAG = "SmartRadarManager";
    public static boolean DEBUG = false;
    /**
     * Matched against each raster layer's data provider parameter values to find the fallback
     * layer; being static, setDefaultRaster changes it for all instances.
     */
    public static String DEFAULT_RASTER_TESSERID = "0794";
    /**
     * Padding passed to status.getBounds(true, ...) for the visibility test; onMarkerClick uses it
     * minus 10, so the default 0 frames a clicked radar with -10.
     */
    public static int RADAR_PADDING_KM = 0;
    /**
     * When non-zero, the visibility test uses a sweep box sized rangeKm times this value, e.g. a
     * 200 km range at 0.5 gives Round(100.0) = 100; zero switches to the padded radar box test.
     */
    public static double RADAR_VISIBLE_PERCENT = 0.0;
    /**
     * getShowMarkers yields true only when the visible bounds' diagonal exceeds this, e.g. a 15 km
     * diagonal gives false and markers get 0.01 in setRadarIcon.
     */
    public static double HIDE_BELOW_DIAGONAL_KM = 20.0;
    /**
     * When true, a newly created offline marker gets b(false) if any other radar's center is
     * within 100 km.
     */
    public static boolean DECLUTTER_INACTIVE_MARKERS = false;
    private final Context mContext;
    /**
     * Held weakly so the manager does not keep the view or status manager alive; every use
     * dereferences get() directly.
     */
    private final WeakReference<WSIMapView> mRefWSIMapView;
    private final WeakReference<RadarStatusManager> mRefRadarStatusManager;

    private boolean mRunning;
    /**
     * Reassigned from the RadarStatusManager in the constructor, in start() and on every
     * broadcast; its monitor guards status iteration and marker-map changes.
     */
    private Map<String, RadarStatus> mRadarStatusSet;
    /**
     * Keyed by tesseraId; updateMarkers and removeMarkers are the only code that changes it.
     */
    private final Map<String, Marker> mMapMarkerSet = new HashMap<>();
    /**
     * Holds the last result of getShowMarkers; when the listener's onShowMarkers returns true, the
     * value set through setShowMarkers is returned unchanged.
     */
    private boolean mShowMarkers = true;
    private final LocalReceiver mLocalReceiver;

    /**
     * Public so an app can swap the drawables; start() loads them into descriptors only the first
     * time, so changes after the first start are not picked up.
     */
    public static int RADAR_ONLINE_DRAWABLE = R.drawable.radar_on;
    public static int RADAR_OFFLINE_DRAWABLE = R.drawable.radar_off;
    public static int RADAR_ACTIVE_DRAWABLE = R.drawable.radar_active;
    private BitmapDescriptor mRadarOnIcon;
    private BitmapDescriptor mRadarOffIcon;
    private BitmapDescriptor mRadarActiveIcon;
    private OnSmartRadarListener mOnSmartRadarListener;

    /**
     * A true return from onSetMarker or onShowMarkers suppresses the default handling;
     * onStatusChanged gets the live status values after doUpdate finds a change.
     */
    public interface OnSmartRadarListener {
        void onStatusChanged(Collection<RadarStatus> statuses);
        boolean onSetMarker(Marker marker, RadarStatus status, boolean zoomedIn, boolean active);
        boolean onShowMarkers(SmartRadarManager smartRadarManager, GoogleMap map);
    }

    /**
     * @param wsiMapView must contain a RadarStatusManager {@link WSIMapView.setRadarIds(Set)}
     * @throws NullPointerException if WSIMapView does not have a RadarStatusManager.
     */
    public SmartRadarManager(@NonNull WSIMapView wsiMapView) throws NullPointerException {
        mLocalReceiver = new LocalReceiver();
        mRunning = false;
        mContext = wsiMapView.getContext();
        mRefWSIMapView = new WeakReference<>(wsiMapView);
        // The status manager must already exist on the view, otherwise construction fails with the
        // NullPointerException documented above.
        final RadarStatusManager radarStatusManager = wsiMapView.getRadarStatusManager();
        if (radarStatusManager == null) {
            throw new NullPointerException("Radar Status Manager not available, see WSIMapView.setRadarIds(Set)");
        }
        mRefRadarStatusManager = new WeakReference<>(radarStatusManager);
        // Read here so mRadarStatusSet is non-null for locking even before start() runs.
        mRadarStatusSet = mRefRadarStatusManager.get().getRadarStatusSet();
    }

    /**
     * Enables the manager when the layer is the default raster layer or has the sweeping radar enabled,
     * disables it otherwise.
     */
    public void enableIfSmartLayer(WSIMapRasterLayer activeLayer) {
        final boolean sweepingRadarEnabled = activeLayer.getLayer().isSweepingRadarEnabled();
        setEnabled(isDefaultRasterLayer(activeLayer) || sweepingRadarEnabled);
    }

    /**
     * Only acts when attributes exist for tesseraId; the arm uses the radar's configured
     * transparency when zoomedIn and full opacity 1.0 otherwise.
     */
    public void enableSweepArm(boolean zoomedIn, String tesseraId, WSIMapRasterLayer activeLayer) {
        final RadarAttributes attribs = mRefRadarStatusManager.get().getRadarAttributes().get(tesseraId);
        if (attribs != null) {
            final float alpha = zoomedIn ? attribs.sweepArmTransparency : 1.0f;
            // The camera is notified only on a real change; this runs for the active radar's
            // marker in each updateMarkers pass.
            if (activeLayer.getLayer().getSweepArmTransparency() != alpha) {
                activeLayer.getLayer().setSweepArmTransparency(alpha);
                getWSIMapView().getWSIMapController().notifyCameraPosition();
            }
        }
    }

    public boolean getEnabled() {
        return mRunning;
    }

    /**
     * The listener gets the first say; otherwise the diagonal in km between the two corner points
     * of the map's visible bounds decides, compared with HIDE_BELOW_DIAGONAL_KM.
     */
    public boolean getShowMarkers(GoogleMap map) {
        if (mOnSmartRadarListener == null || !mOnSmartRadarListener.onShowMarkers(this, getWSIMapView().getGoogleMap())) {
            LatLngBounds bounds = map.n().a().e;
            final double diagonalKm = ServiceUtils.kilometersBetweenLatLng(bounds.b, bounds.a);
            mShowMarkers = diagonalKm > HIDE_BELOW_DIAGONAL_KM;
        }
        return mShowMarkers;
    }

    /**
     * Does nothing until the map view is ready; the order installs the camera listener, builds
     * markers, selects a radar, then re-checks the layer, and that last step can call stop() when
     * the active layer is neither the default nor sweeping.
     */
    public void initIfMapReady() {
        if (getWSIMapView().isReady()) {
            getWSIMapView().getWSIMap().setOnCameraIdleListener(this);
            updateMarkers();
            onCameraIdle();
            enableIfSmartLayer(getWSIMapView().getWSIMap().getActiveRasterLayer());
        }
    }

    /**
     * True when any provider-parameter value equals DEFAULT_RASTER_TESSERID; a null layer or null
     * parameter map gives false.
     */
    public boolean isDefaultRasterLayer(WSIMapRasterLayer rasterLayer) {
        if (rasterLayer != null && rasterLayer.getDataProviderParameters() != null) {
            for (String id : rasterLayer.getDataProviderParameters().values()) {
                if (ObjUtils.equals(DEFAULT_RASTER_TESSERID, id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only compares when the active layer belongs to this radar: the arm length in meters is
     * converted to km and rounded, e.g. 151400 m gives 151, so a rangeKm of 148 differs by 3 and
     * counts as changed while 150 does not.
     */
    public boolean isRangeChanged(RadarStatus status, WSIMapRasterLayer activeLayer) {
        final String tesseraId = status.tesseraId;
        boolean changed = false;

        if (activeLayer.getFirstTesseraId().equals(tesseraId)) {
            changed |= Math.abs(Math.round(
                    activeLayer.getLayer().getSweepArmLength().getSweepArmLengthInMeters() / 1000f) - status.rangeKm) > 2;
        }
        return changed;
    }

    @Override
    public void onCameraIdle() {
        // Runs only while started and the map is ready; online radars that fail the visibility
        // test report Double.MAX_VALUE, so they can never be chosen, and on equal distances the
        // first one iterated wins.
        if (getWSIMapView().isReady() && mRunning) {
            MapConfigInfo.d(TAG, "cameraIde");
            double closestDistanceKm = Double.MAX_VALUE;
            RadarStatus closestStatus = null;
            LatLngBounds visBounds = getWSIMapView().getGoogleMap().n().a().e;
            synchronized (mRadarStatusSet) {
                for (final RadarStatus status : mRadarStatusSet.values()) {
                    if (status.isOnline()) {
                        double distanceKm = getRadarVisibleCenterDistanceKm(status, visBounds);
                        if (distanceKm < closestDistanceKm) {
                            closestDistanceKm = distanceKm;
                            closestStatus = status;
                        }
                    }
                }
            }
            // Closest distance still at Double.MAX_VALUE means no radar qualified, so the else
            // branch falls back to the default raster layer.
            if (closestDistanceKm != Double.MAX_VALUE) {
                // setActiveRadarLayer returns a layer only when it actually switched to this
                // radar, so the info window opens only on a real change.
                if (setActiveRadarLayer(closestStatus, false)
                        != null) {
                    showMarkerInfo(mMapMarkerSet.get(closestStatus.tesseraId));
                }
            } else {
                if (setActiveRadarLayer(null, false) != null) {
                }
            }
            // Runs after the layer switch so the active icon and sweep arm follow the newly
            // selected radar.
            updateMarkers();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        boolean consumeEvent = false;
        if (mRunning) {
            GoogleMap map = getWSIMapView().getGoogleMap();
            Projection projection = map.n();
            // The marker position is sent through the projection to screen coordinates and back
            // before use as the camera target.
            final LatLng markerLatLng = projection.fromScreenLocation(projection.toScreenLocation(marker.c()));
            RadarStatus status = getRadarForMarker(marker);
            if (status != null) {
                // Offline radars and those with zero range are just recentred with newLatLngZoom,
                // passing the value read through map.a() as the zoom.
                if (status.rangeKm*1000 == 0 || !status.isOnline()) {
                    map.b(CameraUpdateFactory.newLatLngZoom(markerLatLng, map.a().b));
                } else {
                    LatLngBounds activeBounds = map.n().a().e;
                    // Frames the radar's padded bounds reshaped to the view's aspect ratio, e.g.
                    // 1080 by 1920 gives 0.5625, then animates over 200 ms with no edge padding.
                    LatLngBounds markerBounds = getOutsideBox(status.getBounds(true, (RADAR_PADDING_KM)-10), (double)getWSIMapView().getWidth() / (double)getWSIMapView().getHeight());
                    getWSIMapView().getWSIMap().animateCamera(CameraUpdateFactory.newLatLngBounds(markerBounds, 0), 200, null);
                    if (setActiveRadarLayer(status, false)
                            != null) {
                        showMarkerInfo(marker);
                        updateMarkers();
                    }
                }
                consumeEvent = true;
            }
        }
        return consumeEvent;
    }

    /**
     * Ratios above 1 are inverted so the scale is at most 1, e.g. 1.5 becomes 0.667; c from
     * bounds.b() becomes the centre, and the offset from c to the point bounds.b is scaled and
     * mirrored, so an offset of 3 and 6 degrees becomes 2 and 4, giving a box of c plus or minus
     * those.
     */
    private LatLngBounds getOutsideBox(LatLngBounds bounds, double ratio) {
        if (ratio > 1) ratio = 1 / ratio;
        LatLng c = bounds.b();
        double clat = (bounds.b.a - c.a)*ratio;
        double clon = (bounds.b.b - c.b)*ratio;
        LatLng ne = new LatLng(c.a + clat, c.b + clon);
        LatLng sw = new LatLng(c.a - clat, c.b - clon);
        return LatLngBounds.a().include(ne).include(sw).a();
    }

    /**
     * The value from the marker's o() is used as the tessera id key (updateMarkers tags each
     * marker with it); a missing entry returns null.
     */
    private RadarStatus getRadarForMarker(Marker marker) {
        String tesseraId = (String) marker.o();
        RadarStatus radarStatus = null;
        synchronized (mRadarStatusSet) {
            radarStatus = mRadarStatusSet.get(tesseraId);
        }
        return radarStatus;
    }

    /**
     * With a non-zero visible percent a radar qualifies when no corner of its padded box is in
     * view and every corner of its sweep box is; with zero it qualifies when no padded-box corner
     * is in view and the view's corners all lie inside the padded box.
     */
    private double getRadarVisibleCenterDistanceKm(RadarStatus status, LatLngBounds visBounds) {
        final LatLngBounds sweepBounds = status.getBounds(false, Round(status.rangeKm * RADAR_VISIBLE_PERCENT));
        final LatLngBounds radarBounds = status.getBounds(true, RADAR_PADDING_KM);
        boolean condition = RADAR_VISIBLE_PERCENT != 0
                ? !containsPart(visBounds, radarBounds) && containsAll(visBounds, sweepBounds) : (!containsPart(visBounds, radarBounds) && containsAll(radarBounds, visBounds));
        double distanceKm = Double.MAX_VALUE;
        if (condition) {
            float[] results = new float[1];
            // Location.distanceBetween writes meters into results[0], e.g. 25000 m becomes 25.0
            // km, measured from the radar center to the point visBounds.b().
            Location.distanceBetween(status.center.a , status.center.b,  visBounds.b().a, visBounds.b().b, results);
            distanceKm = results[0] / 1000.0;
        }
        return distanceKm;
    }

    /**
     * Tests four points: target's two stored LatLng values and the two formed by swapping their
     * longitudes, each checked with bounds.a(); containsAll requires all four to pass,
     * containsPart below needs any one.
     */
    private static boolean containsAll(LatLngBounds bounds, LatLngBounds target) {
        final LatLng NE = new LatLng(target.b.a, target.a.b);
        final LatLng SW = new LatLng(target.a.a, target.b.b);
        return bounds.a(target.b) && bounds.a(target.a) && bounds.a(NE) && bounds.a(SW);
    }

    private static boolean containsPart(LatLngBounds bounds, LatLngBounds target) {
        final LatLng NE = new LatLng(target.b.a, target.a.b);
        final LatLng SW = new LatLng(target.a.a, target.b.b);
        return bounds.a(target.b) || bounds.a(target.a) || bounds.a(NE) || bounds.a(SW);
    }

    /**
     * Math.round on a double yields a long, narrowed to int here, e.g. 2.5 gives 3.
     */
    private static int Round(double n){
        return (int) Math.round(n);
    }

    /**
     * Calls a() on each tracked marker and then empties the map, both under the status map's
     * monitor so updateMarkers cannot interleave.
     */
    private void removeMarkers() {
        synchronized (mRadarStatusSet) {
            for (Marker marker : mMapMarkerSet.values()) {
                marker.a();
            }
            mMapMarkerSet.clear();
        }
    }

    /**
     * Static, so it changes the fallback for every instance; a null or empty id makes
     * setActiveRadarLayer use isDefaultRasterLayer instead of the direct match.
     */
    public SmartRadarManager setDefaultRaster(@Nullable String tesserId) {
        DEFAULT_RASTER_TESSERID = tesserId;
        return this;
    }

    /**
     * Enabling only starts when not running; disabling always calls stop(), even when already
     * stopped.
     */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            if (!mRunning) {
                start();
            }
        } else {
            stop();
        }
    }

    /**
     * Static like the other tuning setters; the new value applies from the next marker update or
     * camera idle.
     */
    public SmartRadarManager setHideDiagonalKm(double diagonalKm) {
        HIDE_BELOW_DIAGONAL_KM = diagonalKm;
        return this;
    }

    public void  setOnSmartRadarListener(OnSmartRadarListener listener) {
        mOnSmartRadarListener = listener;
    }

    public SmartRadarManager setPaddingKm(int km) {
       RADAR_PADDING_KM = km;
       return this;
    }

    /**
     * Zero selects the padded-box visibility test in getRadarVisibleCenterDistanceKm; any other
     * value selects the sweep-box test.
     */
    public SmartRadarManager setPercentVisible(double percent) {
        RADAR_VISIBLE_PERCENT = percent;
        return this;
    }

    /**
     * Applies the default icon, alpha and anchor to a radar marker unless the listener handles it.
     * @param marker the marker to set the properties for.
     * @param status the radar status.
     * @param zoomedIn whether the markers and the sweep arm are shown
     * @param activeLayer the active raster layer; the marker is shown as active
     *                    when this layer belongs to the radar and the radar is online
     */
    public void setRadarIcon(Marker marker,
                             com.belronor.android.framework.radar.RadarStatus status,
                             boolean zoomedIn, WSIMapRasterLayer activeLayer) {
        // The sweep arm update runs before the listener is consulted, so it happens even when the
        // listener takes over the marker styling.
        if (activeLayer.getFirstTesseraId().equals(status.tesseraId)) {
            enableSweepArm(zoomedIn, status.tesseraId, activeLayer);
        }
        // A radar counts as active only when the active layer's first tessera id is its own and it
        // is online, so an offline radar never gets the active icon.
        final boolean active = activeLayer.getFirstTesseraId().equals(status.tesseraId) && status.isOnline();
        // return true if you want to ignore the default handler
        if (mOnSmartRadarListener == null || !mOnSmartRadarListener.onSetMarker(marker, status, zoomedIn, active)) {
            // Icon priority is offline first, then active, then plain online; c() gets 1.0 when
            // zoomedIn and 0.01 otherwise, and a() gets 0.5 and 1.0.
            marker.setIcon(!status.isOnline() ? mRadarOffIcon : active ? mRadarActiveIcon : mRadarOnIcon);
            marker.c(zoomedIn ? 1.0f : 0.01f);
            marker.a(0.5f, 1.0f);
        }
    }

    public void setShowMarkers(boolean show) {
        mShowMarkers = show;
    }

    /**
     * Calls h() on the marker at once and i() one second later through a Runnable posted on the
     * map view; a null marker is ignored.
     */
    public void showMarkerInfo(Marker selected) {
        if (selected != null) {
            selected.h();
            final Marker tmpSelected = selected;
            getWSIMapView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tmpSelected.i();
                }
            }, 1000);
        }
    }

    /**
     * Icons load only once; the status map is refreshed before the receiver is registered, and
     * mRunning is set before initIfMapReady because updateMarkers and onCameraIdle return early
     * while it is false.
     */
    public void start() {
        if (!mRunning) {
            MapConfigInfo.d(TAG, String.format("start Thread=%d", Thread.currentThread().getId()));
            if (mRadarOnIcon == null) {
                mRadarOnIcon = BitmapDescriptorFactory.fromResource(RADAR_ONLINE_DRAWABLE);
                mRadarOffIcon = BitmapDescriptorFactory.fromResource(RADAR_OFFLINE_DRAWABLE);
                mRadarActiveIcon = BitmapDescriptorFactory.fromResource(RADAR_ACTIVE_DRAWABLE);
            }
            mRadarStatusSet = mRefRadarStatusManager.get().getRadarStatusSet();
            // Filters on the "radarStatus" action, whose broadcasts carry the message in the extra
            // of the same name read by LocalReceiver.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mLocalReceiver, new IntentFilter("radarStatus"));
            mRunning = true;
            initIfMapReady();
            if (mLocalReceiver != null) {
                mLocalReceiver.start();
            }
        }
    }

    /**
     * Markers are removed and the camera listener cleared only when the map is ready; the
     * marker-click listener stays installed, but onMarkerClick ignores clicks once mRunning is
     * false.
     */
    public void stop() {
        mRunning = false;
        MapConfigInfo.d(TAG, String.format("stop Thread=%d", Thread.currentThread().getId()));
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocalReceiver);
        if (getWSIMapView().isReady()) {
            removeMarkers();
            getWSIMapView().getWSIMap().setOnCameraIdleListener(null);
        }
        if (mLocalReceiver != null) {
            mLocalReceiver.stop();
        }
    }

    private WSIMapView getWSIMapView() {
        return mRefWSIMapView.get();
    }

    /**
     * Reacts to radar status broadcasts and, with DEBUG set, drives a background thread that moves
     * and toggles two fixed test radars.
     */
    private class LocalReceiver extends BroadcastReceiver {

        Thread thread;
        DebugRunnable debugRunnable;
        LatLng debugCenter;
        int debugAngle = 0;

        /**
         * Creates the debug runnable at most once, only with DEBUG set and more than one status;
         * its thread starts only if the status under that key has a center.
         */
        void initDebugRunnable() {
            if (DEBUG && mRadarStatusSet != null && mRadarStatusSet.size() > 1 && debugRunnable == null) {
                debugRunnable = new DebugRunnable();
                final RadarStatus debugStatus = mRadarStatusSet.get("0856");
                debugCenter = debugStatus != null ? debugStatus.center : null;
                if (debugCenter != null) {
                    debugRunnable.start();
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String bcastMsg = intent.getStringExtra("radarStatus");
            // Only the "radarStatusChanged" message forces an update; any other message still
            // refreshes the status map and updates if markers changed.
            final boolean isChanged = "radarStatusChanged".equals(bcastMsg);
            mRadarStatusSet = mRefRadarStatusManager.get().getRadarStatusSet();
            MapConfigInfo.d("LocalReceiver", bcastMsg + " RadarStatus radars=" + mRadarStatusSet.size());
            initDebugRunnable();
            doUpdate(isChanged);
        }

        /**
         * Restarts the debug thread only if initDebugRunnable created it earlier with a center.
         */
        public void start() {
            if (debugRunnable != null && debugCenter != null) {
                debugRunnable.start();
            }
        }

        public void stop() {
            if (debugRunnable != null) {
                debugRunnable.stop();
            }
        }

        class DebugRunnable implements Runnable {
            @Override
            public void run() {
                // Loops every five seconds on its own thread until interrupted; an interrupt
                // during the sleep ends the loop.
                while(!thread.isInterrupted()) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        break;
                    }
                    boolean changed = false;

                    RadarStatus status = mRadarStatusSet.get("0856");
                    if (status != null) {
                        // Moves the debug radar around its original center
                        debugAngle = (debugAngle + 30) % 360;
                        double rad = Math.toRadians(debugAngle);
                        double x = Math.cos(rad);
                        double y = Math.sin(rad);
                        status.center = new LatLng(debugCenter.a + y, debugCenter.b + x);
                        status.status = debugAngle == 0 || debugAngle == 180 ? "offline" : "online";
                        changed = true;
                    }

                    status = mRadarStatusSet.get("0854");
                    if (status != null) {
                        status.status = "online";
                        // Range follows the angle, e.g. 90 degrees gives 190 km, so the layer is
                        // rebuilt with a new arm length.
                        status.rangeKm = debugAngle + 100;
                        changed = true;
                    }

                    if (changed) {
                        // Posted to the map view so doUpdate runs on the UI thread rather than
                        // this worker thread.
                        getWSIMapView().post(new Runnable() {
                            @Override
                            public void run() {
                                doUpdate(true);
                            }
                        });
                    }
                }
            }

            public void start() {
                // Interrupts any earlier thread first so at most one thread per runnable keeps
                // looping.
                stop();
                thread = new Thread(this);
                thread.start();
            }

            public void stop() {
                if (thread != null) {
                    thread.interrupt();
                }
            }
        }
    }

    /**
     * Runs when markers were added or removed or the broadcast reported a change; the current
     * layer's radar is re-applied with force so a new range or center rebuilds its layer, and
     * onCameraIdle may then pick another radar; a layer id with no status falls back to the
     * default layer.
     */
    private void doUpdate(boolean isChanged) {
        if (updateMarkers() || isChanged) {
            final WSIMapRasterLayer activeLayer = getWSIMapView().getWSIMap().getActiveRasterLayer();
            final String tesseraId = activeLayer.getFirstTesseraId();
            setActiveRadarLayer(mRadarStatusSet.get(tesseraId), true);
            onCameraIdle();
            if (mOnSmartRadarListener != null) {
                mOnSmartRadarListener.onStatusChanged(mRadarStatusSet.values());
            }
        }
    }

    /**
     * A marker is kept unless it is missing, its radar moved more than 1 km, or its stored z-index
     * flag disagrees with the radar's online state, e.g. a center moved 1.5 km recreates it; the
     * result is true only when markers were created or removed, not for icon-only changes.
     */
    private boolean updateMarkers() {
        boolean somethingChanged = false;
        if (getWSIMapView().isReady() && mRunning) {
            GoogleMap map = getWSIMapView().getGoogleMap();
            final WSIMapRasterLayer activeLayer = getWSIMapView().getWSIMap().getActiveRasterLayer();
            final boolean zoomedIn = getShowMarkers(map);
            // Captured before the loop because the marker map fills during it, so debug boxes are
            // drawn only on a pass that starts with no markers.
            boolean debug = DEBUG && mMapMarkerSet.size() == 0;
            synchronized (mRadarStatusSet) {
                for (final RadarStatus status : mRadarStatusSet.values()) {
                    final String tesseraId = status.tesseraId;
                    final LatLng location = status.center;
                    Marker marker = mMapMarkerSet.get(tesseraId);
                    boolean changeMarker = marker == null;
                    if (!changeMarker) {
                        boolean isActive = marker.d() == MARKER_ACTIVE_ZINDEX;
                        final double kilometers = ServiceUtils.kilometersBetweenLatLng(marker.c(), location);
                        changeMarker = kilometers > 1.0 || isActive != status.isOnline();
                        if (changeMarker && DEBUG) {
                            if (kilometers > 1.0) {
                                MapConfigInfo.d(TAG, String.format("Moved from %f,%f to %f,%f",
                                        marker.c().a, marker.c().b, status.center.a, status.center.b));
                            }
                            if (isActive != status.isOnline()) {
                                MapConfigInfo.d(TAG, String.format("Changed from %b to %b", isActive, status.isOnline()));
                            }
                        }
                    }
                    if (changeMarker) {
                        if (marker != null) {
                            marker.a();
                            mMapMarkerSet.remove(tesseraId);
                        }
                        // The title prefers the site from the radar attributes and falls back to
                        // the status's own site.
                        RadarAttributes attribs = mRefRadarStatusManager.get().getRadarAttributes().get(status.tesseraId);
                        final String title = attribs != null ? attribs.site : status.site;
                        String snippet = String.format("Range %d km\nLast update:\n%s", status.rangeKm, status.lastUpdatedStr);
                        marker = map.addMarker(new MarkerOptions().a(title).b(snippet).
                                position(location).
                                a(!status.isOnline() ? MARKER_INACTIVE_ZINDEX : MARKER_ACTIVE_ZINDEX));
                        // The tag lets getRadarForMarker map a clicked marker back to its status.
                        marker.setTag(status.tesseraId);
                        mMapMarkerSet.put(tesseraId, marker);
                        if (DECLUTTER_INACTIVE_MARKERS) {
                            if (!status.isOnline()) {
                                // Every other status is checked, online or offline, and any one
                                // within 100 km is enough.
                                for (RadarStatus s : mRadarStatusSet.values()) {
                                    if (!s.equals(status)) {
                                        if (ServiceUtils.kilometersBetweenLatLng(s.center, location) < 100) {
                                            marker.b(false);
                                            }
                                        }
                                    }
                                }
                            }
                        if (debug && status.isOnline()) {
                            if (RADAR_VISIBLE_PERCENT != 0) {
                                addBox(map, status.getBounds(false,
                                        Round(status.rangeKm * RADAR_VISIBLE_PERCENT)), Color.BLUE);
                            }
                            addBox(map, status.getBounds(true, 0), Color.RED);
                            if (RADAR_PADDING_KM != 0) {
                                addBox(map, status.getBounds(true, RADAR_PADDING_KM), Color.GREEN);
                            }
                        }
                        somethingChanged = true;
                       }
                    if (marker != null) {
                        // Runs on every pass for every marker so icons, visibility and the sweep
                        // arm follow the active layer and zoom state.
                        setRadarIcon(marker, status, zoomedIn, activeLayer);
                       }
                }
                // Iterates over a copy of the keys so entries can be removed during the loop;
                // markers whose radar left the status map are dropped.
                for (String tesseraId : new HashSet<>(mMapMarkerSet.keySet())) {
                    if (!mRadarStatusSet.containsKey(tesseraId)) {
                        mMapMarkerSet.get(tesseraId).a();
                        mMapMarkerSet.remove(tesseraId);
                        somethingChanged = true;
                    }
                }
            }
            map.setOnMarkerClickListener(this);
        }
        MapConfigInfo.d(TAG, "updateMarkers changed=" + somethingChanged);
        return somethingChanged;
    }

    /**
     * Outlines bounds as a closed polygon of five points that ends back at the first, coloured
     * through a().
     */
    private void addBox(GoogleMap map, LatLngBounds bounds, int color) {
        LatLng NE = new LatLng(bounds.b.a, bounds.a.b);
        LatLng SW = new LatLng(bounds.a.a, bounds.b.b);
        map.addPolygon(new PolygonOptions()
                .add(NE, bounds.b, SW, bounds.a, NE).
                a(color));
    }

    /**
     * Returns a layer only when it switched to an online radar (forced or a different id), or when
     * the status is null and a default layer is found; an online radar that is already active
     * without force returns null and changes nothing.
     */
    private WSIMapRasterLayer setActiveRadarLayer(RadarStatus radarStatus, boolean force) {
        WSIMapRasterLayer selected_layer = getWSIMapView().getWSIMap().getActiveRasterLayer();
        if (radarStatus != null && radarStatus.isOnline()) {
            MapConfigInfo.d(TAG, "setActiveRadarLayer " + radarStatus.site);
            if (force || !selected_layer.getFirstTesseraId().equals(radarStatus.tesseraId)) {
                RadarAttributes attribs = mRefRadarStatusManager.get().getRadarAttributes().get(radarStatus.tesseraId);
                // The arm length follows the radar's current range in km, while speed,
                // transparency and tint come from the radar's attributes.
                SweepArmLength len = new SweepArmLength(SweepArmLengthUnit.KILOMETERS, radarStatus.rangeKm);
                SweepArmSpeed speed = attribs.sweepArmSpeed;
                final float alpha = attribs.sweepArmTransparency;
                final LatLng center = radarStatus.center;
                final int tint = attribs.sweepArmTint;
                selected_layer = getWSIMapView().setActiveRadarLayer(radarStatus.tesseraId, attribs.site, center, len, speed, alpha, tint);
                if (selected_layer != null) {
                    return selected_layer;
                } else {
                    // A failed switch is logged and falls through to the default-layer search,
                    // which then returns null because a status was given.
                    MapConfigInfo.e(TAG, "Failed to set active radar layer " + radarStatus.site);
                }
            } else {
                return null;
            }
        }
        // Fall back to the default raster layer
        List<WSIMapRasterLayer> layers = getWSIMapView().getWSIMap().getAvailableRasterLayers();
        if (layers != null && layers.size() != 0) {
            for (WSIMapRasterLayer layer : layers) {
                // A non-empty default id is matched directly against each layer's parameters; the
                // first matching layer is activated unless it is already the selected object, and
                // searching stops there.
                if (!TextUtils.isEmpty(DEFAULT_RASTER_TESSERID)) {
                    if (layer.getDataProviderParameters() != null) {
                        for (String id : layer.getDataProviderParameters().values()) {
                            if (ObjUtils.equals(DEFAULT_RASTER_TESSERID, id)) {
                                if (selected_layer != layer) {
                                    getWSIMapView().getWSIMap().setActiveRasterLayer(layer);
                                }
                                // The default layer is returned only when no radar was requested,
                                // so an offline or failed radar never looks like a successful
                                // switch to callers.
                                return radarStatus == null ? layer : null;
                            }
                        }
                    }
                } else if (isDefaultRasterLayer(layer)) {
                    if (selected_layer != layer) {
                        getWSIMapView().getWSIMap().setActiveRasterLayer(layer);
                    }
                    return radarStatus == null ? layer : null;
                }
            }
        }
        return null;
    }
}
