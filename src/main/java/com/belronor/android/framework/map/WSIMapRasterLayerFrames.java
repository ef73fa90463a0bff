package com.belronor.android.framework.map;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.belronor.android.framework.exception.ConnectionException;
import com.belronor.android.framework.map.settings.MapConfigInfo;
import com.belronor.android.framework.utils.ServiceUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The frames of the active raster layer on the map: the layer's valid times are loaded from the
 * weather tile service, each time of the chosen time mode gets its own tile overlay, and only the
 * current frame's overlay is visible. LOOPING steps through the frames on the main thread.
 */
class WSIMapRasterLayerFrames {

    private static final String TAG = "WSIMapRasterLayerFrames";
    static final long FRAME_INTERVAL_MILLIS = 500;
    private static final int TILE_SIZE = 256;
    private static final float RASTER_LAYER_Z_INDEX = 10f;
    private static final String TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    interface Listener {
        void onFrameChanged(int frame, int frames, long timestamp);

        void onFramesFailed();
    }

    private final GoogleMap mMap;
    private final WSIMapRasterLayer mLayer;
    private final Listener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<String> mTimes = new ArrayList<String>();
    private final List<TileOverlay> mOverlays = new ArrayList<TileOverlay>();
    private List<String> mAllTimes;
    private int mCurrentFrame;
    private int mTransparencyPercent;
    private WSIMapRasterLayerDataDisplayMode mDataDisplayMode = WSIMapRasterLayerDataDisplayMode.STATIC;
    private WSIMapRasterLayerTimeDisplayMode mTimeDisplayMode = WSIMapRasterLayerTimeDisplayMode.PAST;
    private boolean mRemoved;

    private final Runnable mStepRunnable = new Runnable() {
        @Override
        public void run() {
            stepFrame();
            mHandler.postDelayed(this, FRAME_INTERVAL_MILLIS);
        }
    };

    WSIMapRasterLayerFrames(final GoogleMap map, final WSIMapRasterLayer layer, final Listener listener) {
        mMap = map;
        mLayer = layer;
        mListener = listener;
    }

    WSIMapRasterLayer getLayer() {
        return mLayer;
    }

    /**
     * Loads the valid times on the executor; the overlays are built on the main thread.
     */
    void load(final Executor executor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<String> times = null;
                try {
                    times = loadTimes();
                } catch (ConnectionException e) {
                    MapConfigInfo.e(TAG, mLayer.getFramesUrl(), e);
                } catch (JSONException e) {
                    MapConfigInfo.e(TAG, mLayer.getFramesUrl(), e);
                }
                final List<String> loaded = times;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRemoved) {
                            return;
                        }
                        if (loaded == null) {
                            mListener.onFramesFailed();
                        } else {
                            mAllTimes = loaded;
                            rebuild();
                        }
                    }
                });
            }
        });
    }

    private List<String> loadTimes() throws ConnectionException, JSONException {
        final JSONObject json = new JSONObject(ServiceUtils.loadResourceAsString(mLayer.getFramesUrl(), "UTF-8"));
        final JSONArray array = json.getJSONArray(mLayer.getProduct());
        final List<String> times = new ArrayList<String>(array.length());
        for (int i = 0; i < array.length(); i++) {
            times.add(array.getString(i));
        }
        return times;
    }

    static long parseTime(final String time) {
        final SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * PAST frames are the times up to now, FUTURE frames the later ones; STATIC shows the newest
     * past frame or the first future one.
     */
    private void rebuild() {
        removeOverlays();
        final long now = System.currentTimeMillis();
        for (String time : mAllTimes) {
            final boolean future = parseTime(time) > now;
            if (future == (mTimeDisplayMode == WSIMapRasterLayerTimeDisplayMode.FUTURE)) {
                mTimes.add(time);
            }
        }
        for (final String time : mTimes) {
            final TileOverlay overlay = mMap.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(new UrlTileProvider(TILE_SIZE, TILE_SIZE) {
                        @Override
                        public URL getTileUrl(final int x, final int y, final int zoom) {
                            try {
                                return new URL(mLayer.getTileUrl(time, zoom, x, y));
                            } catch (MalformedURLException e) {
                                return null;
                            }
                        }
                    })
                    .a(RASTER_LAYER_Z_INDEX));
            overlay.setTransparency(mTransparencyPercent / 100f);
            overlay.setVisible(false);
            mOverlays.add(overlay);
        }
        if (mTimes.isEmpty()) {
            mListener.onFrameChanged(0, 0, 0);
            return;
        }
        showFrame(mTimeDisplayMode == WSIMapRasterLayerTimeDisplayMode.PAST ? mTimes.size() - 1 : 0);
        if (mDataDisplayMode == WSIMapRasterLayerDataDisplayMode.LOOPING) {
            startLooping();
        }
    }

    private void showFrame(final int frame) {
        mCurrentFrame = frame;
        for (int i = 0; i < mOverlays.size(); i++) {
            mOverlays.get(i).setVisible(i == frame);
        }
        mListener.onFrameChanged(frame, mTimes.size(), parseTime(mTimes.get(frame)));
    }

    void stepFrame() {
        if (!mTimes.isEmpty()) {
            showFrame((mCurrentFrame + 1) % mTimes.size());
        }
    }

    int getCurrentFrame() {
        return mCurrentFrame;
    }

    List<String> getFrameTimes() {
        return new ArrayList<String>(mTimes);
    }

    List<TileOverlay> getTileOverlays() {
        return new ArrayList<TileOverlay>(mOverlays);
    }

    void setTransparencyPercent(final int percent) {
        mTransparencyPercent = percent;
        for (TileOverlay overlay : mOverlays) {
            overlay.setTransparency(percent / 100f);
        }
    }

    void setDataDisplayMode(final WSIMapRasterLayerDataDisplayMode mode) {
        mDataDisplayMode = mode;
        mHandler.removeCallbacks(mStepRunnable);
        if (mode == WSIMapRasterLayerDataDisplayMode.LOOPING) {
            startLooping();
        } else if (!mTimes.isEmpty()) {
            showFrame(mTimeDisplayMode == WSIMapRasterLayerTimeDisplayMode.PAST ? mTimes.size() - 1 : 0);
        }
    }

    void setTimeDisplayMode(final WSIMapRasterLayerTimeDisplayMode mode) {
        mTimeDisplayMode = mode;
        if (mAllTimes != null) {
            mHandler.removeCallbacks(mStepRunnable);
            rebuild();
        }
    }

    private void startLooping() {
        mHandler.removeCallbacks(mStepRunnable);
        if (!mTimes.isEmpty()) {
            mHandler.postDelayed(mStepRunnable, FRAME_INTERVAL_MILLIS);
        }
    }

    private void removeOverlays() {
        for (TileOverlay overlay : mOverlays) {
            overlay.remove();
        }
        mOverlays.clear();
        mTimes.clear();
        mCurrentFrame = 0;
    }

    void remove() {
        mRemoved = true;
        mHandler.removeCallbacks(mStepRunnable);
        removeOverlays();
    }
}
