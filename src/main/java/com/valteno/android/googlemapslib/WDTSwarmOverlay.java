/*
 * Shows an animated or static weather layer on the shared Google Map. load() posts a
 * ValidFramesRequest. When times arrive for the current layer, refresh() clears the map and then
 * either adds a tile overlay for the static case or starts a FrameComposer whose images become
 * animation frames. Frames are kept in LruCaches sized to maxFrames and cycled every 500 ms by
 * frameRunnable on this object's handler, which reports dates to the listener and to Observable
 * observers. clear() stops the animation, cancels the composer and the pending request, and
 * removes what this overlay added to the map.
 */
package com.valteno.android.googlemapslib;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.TimeZone;

/**
 * Custom layer class responsible for requesting and displaying a layer on a Google Map.
 *
 * <p>Request process:
 * <ul>
 * <li>try download valid times for {@code layer}</li>
 * <li>onSuccess start download tiles for {@code layer}</li>
 * <li>onFailure notify the listener</li>
 * </ul>
 * </p>
 */
public final class WDTSwarmOverlay extends Observable
        implements FrameListCallback, FrameImageListener {

    /**
     * Number of frames composed unless setMaxFrames picks another count from 2 to
     * MAX_FRAMES_LIMIT.
     */
    private static final int DEFAULT_FRAMES = 6;
    private static final int MAX_FRAMES_LIMIT = 8;

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Chooses the animation mode: true swaps bitmaps on a single ground overlay, while false adds
     * one ground overlay per frame and shows only the current one.
     */
    private static boolean useGroundOverlays = true;

    private WDTSwarmOverlayListener listener;
    // drives the frame animation
    private Handler handler;
    private TileOverlay tileOverlay;
    private GroundOverlay currentGroundOverlay;
    private int currentFrame;
    private int maxFrames;

    private FrameComposer frameComposer;
    private int framesProcessed;
    /**
     * Frame bitmaps keyed by FRAME_PREFIX plus the frame index, sized to maxFrames so that one
     * full cycle fits.
     */
    private android.support.v4.util.LruCache<String, BitmapDescriptor> frameBitmaps;
    private android.support.v4.util.LruCache<String, GroundOverlay> groundOverlayFrames;
    private ValidFramesRequest frameListRequest;
    private float opacity;
    private String baseLayer;
    private String layerName;
    private String layerStyle;

    /**
     * Last accepted frame times; null until the first result arrives, and refresh is skipped until
     * then.
     */
    private LayerTimeMap frameIndex;
    private ArrayList<Calendar> frameTimes;
    private boolean useFrameList;

    /**
     * Runs every 500 ms once the first frame is stored. With maxFrames 6 the index goes 5, then 6,
     * then wraps to 0. A frame not yet composed leaves the previous image shown.
     */
    private Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            currentFrame++;
            if (!useGroundOverlays) {
                updateFrameVisibility();
            } else {
                if (currentFrame >= maxFrames) {
                    currentFrame = 0;
                }
                final BitmapDescriptor frame = frameBitmaps.get(FrameComposer.FRAME_PREFIX + currentFrame);
                if (frame != null && currentGroundOverlay != null) {
                    currentGroundOverlay.setImage(frame);
                    updateDate();
                }
                handler.postDelayed(this, 500);
            }
        }
    };

    public WDTSwarmOverlay() {
        resetState();
    }

    public WDTSwarmOverlay(WDTSwarmOverlayListener listener) {
        setListener(listener);
        resetState();
    }

    private void updateFrameVisibility() {
        // Wraps on the number of stored frames, which can be fewer than maxFrames while composing
        // is still in progress.
        if (currentFrame == groundOverlayFrames.size()) {
            currentFrame = 0;
        }

        int i;
        GroundOverlay groundOverlay;
        for (i = 0; i < groundOverlayFrames.size(); i++) {
            groundOverlay = groundOverlayFrames.get(FrameComposer.FRAME_PREFIX + i);
            if (groundOverlay != null) {
                // Only the current frame's overlay gets true.
                groundOverlay.a(i == currentFrame);
                updateDate();
            }
        }

        // Reposts the shared runnable, which keeps the loop going in this mode.
        handler.postDelayed(frameRunnable, 500);
    }

    private void resetState() {
        opacity = 0;
        currentFrame = 0;
        framesProcessed = 0;
        maxFrames = DEFAULT_FRAMES;
        useFrameList = false;
        // Created on the constructing thread, so that thread needs a looper, and the animation
        // runs on it.
        handler = new Handler();
    }

    public void setListener(WDTSwarmOverlayListener listener) {
        this.listener = listener;
    }

    public int getMaxFrames() {
        return maxFrames;
    }

    public float getMapZoom() {
        // Fallback zoom used when no map is available.
        float zoomLevel = 8f;
        GoogleMap map = getMap();
        if (map != null) {
            zoomLevel = map.a().b;
        }
        return zoomLevel;
    }

    public GoogleMap getMap() {
        return WDTSwarmManager.getInstance().getMap();
    }

    // verify settings, if returns true then the layer should use a frame list
    public boolean isUseFrameList() {
        return useFrameList;
    }

    public int getCurrentFrame() {
        return currentFrame;
    }

    public int getFrameCount() {
        return maxFrames;
    }

    public void setMaxFrames(int value) {
        // Values outside 2 to 8 are ignored; a new count applies to the next composer and the
        // caches created after it.
        if (value > 1 && value <= MAX_FRAMES_LIMIT) {
            maxFrames = value;
        }
    }

    public void setUseFrameList(boolean value) {
        useFrameList = value;
        // Refreshes only once a frame list has arrived; before that, the flag waits for
        // onFrameListLoaded.
        if (frameIndex != null) {
            refresh();
        }
    }

    public void setOpacity(float value) {
        // Clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
        if (value < 0) {
            value = 0;
        }
        if (value > 1) {
            value = 1;
        }

        opacity = value;

        if (!useGroundOverlays) {
            // applies opacity to all of the frames, but only the current
            // one will be visible
            applyOpacity(value);
        } else {
            // all frames share a single ground overlay whose image is
            // swapped, so only that one needs its opacity changed
            if (currentGroundOverlay != null) {
                currentGroundOverlay.d(value);
            }
        }
        if (tileOverlay != null) {
            tileOverlay.b(value);
        }
    }

    public void applyOpacity(float value) {
        if (groundOverlayFrames != null) {
            // Keys come from a snapshot copy because get() changes the cache's access order.
            for (String key : groundOverlayFrames.snapshot().keySet()) {
                GroundOverlay frame = groundOverlayFrames.get(key);
                frame.d(value);
            }
        }
    }

    private void resetProgress() {
        if (listener != null) {
            listener.onOverlayFrameProcessed(0, maxFrames);
        }
    }

    private void advanceProgress() {
        framesProcessed++;
        if (listener != null) {
            listener.onOverlayFrameProcessed(framesProcessed, maxFrames);
        }
        // After the last expected frame the composer is dropped, so later images are ignored and
        // the next camera change may compose again.
        if (framesProcessed == maxFrames) {
            cancelComposer();
        }
    }

    // start an asynchronous load
    // when done display the tiles on the map
    public void load(String base, String layer, String style) {
        // Replacing frameListRequest is what lets onFrameListLoaded accept this request's result;
        // a result without times for this layer is from an earlier load and is dropped.
        // clear() nulls the field, so results that arrive after it are dropped.
        this.baseLayer = base;
        this.layerName = layer;
        this.layerStyle = style;
        frameListRequest = new ValidFramesRequest(this, layer);
        // Posted to this thread's looper, so run() and the network enqueue happen after load
        // returns.
        new Handler().post(frameListRequest);
    }

    public void loadLayer(String base, String layer) {
        load(base, layer, null);
    }

    private void updateDate() {
        if (!useFrameList) {
            List<String> times = frameIndex.getTimes(baseLayer);
            if (times != null) {
                // Without a frame list, the date is the base layer's latest time, parsed as UTC.
                String lastUpdate = times.get(times.size() - 1);
                Calendar date = TileUtils.parseDate(lastUpdate, 0, DATE_PATTERN,
                        TimeZone.getTimeZone("UTC"));
                if (listener != null) {
                    listener.onOverlayDateChanged(date);
                }
                notifyDateObservers(date);
            }
        } else {
            // With a frame list, the date follows the shown frame; frameTimes is set by
            // onFrameTimes before any image arrives.
            Calendar date = frameTimes.get(currentFrame);
            if (listener != null) {
                listener.onOverlayDateChanged(date);
            }
            notifyDateObservers(date);
        }
    }

    private void notifyDateObservers(Calendar date) {
        // Observable ignores notifyObservers unless setChanged has been called first.
        setChanged();
        notifyObservers(date);
    }

    public void onCameraChanged(CameraPosition position) {
        // Ignored while a composer is still running, so camera moves during composing do not
        // restart it.
        if (useFrameList && (frameIndex != null) && (frameComposer == null)) {
            refresh();
        }
    }

    private void refresh() {
        GoogleMap map = getMap();
        if (map != null) {
            // Clearing first also nulls frameListRequest, so any result still in flight is
            // dropped.
            clear();
            if (useFrameList) {
                startTileComposer(map);
            } else {
                addTileOverlay(map);
            }
        }
    }

    private void addTileOverlay(final GoogleMap map){
        final TileOverlayOptions options = new TileOverlayOptions()
                .a(100f);
        // The provider receives the whole frame index and serves 256 by 256 tiles.
        options.tileProvider(new SwarmTileProvider(256, 256, baseLayer,
                layerName, layerStyle, frameIndex));
        tileOverlay = map.addTileOverlay(options);
        tileOverlay.b(opacity);
        updateDate();
    }

    private void startTileComposer(final GoogleMap map) {
        // Progress is reset before the composer starts, and setListener then begins fetching
        // tiles.
        resetProgress();
        frameComposer = new FrameComposer(map, baseLayer, layerName,
                layerStyle, frameIndex, maxFrames);
        frameComposer.setListener(this);
    }

    // cancels all processing of tiles and requests
    private void cancelComposer() {
        if (frameComposer != null) {
            // Clearing the listener makes the composer drop frames that are still being delivered.
            frameComposer.setListener(null);
            frameComposer = null;
        }
    }

    // cancels all processing and removes all tile overlays from the map
    public void clear() {
        cancelComposer();
        currentFrame = 0;
        framesProcessed = 0;
        // Stops the animation loop; the caches are rebuilt, and the loop is restarted, when new
        // frames arrive.
        handler.removeCallbacks(frameRunnable);
        frameListRequest = null;

        if (tileOverlay != null) {
            tileOverlay.a();
            tileOverlay = null;
        }

        if (!useGroundOverlays) {
            if (groundOverlayFrames != null) {
                clearTileOverlays();
            }
        } else {
            if (currentGroundOverlay != null) {
                currentGroundOverlay.a();
                currentGroundOverlay = null;
            }

            if (frameBitmaps != null) {
                frameBitmaps.evictAll();
                frameBitmaps = null;
            }
        }
    }

    private void clearTileOverlays() {
        for (String key : groundOverlayFrames.snapshot().keySet()) {
            GroundOverlay groundOverlay = groundOverlayFrames.get(key);
            groundOverlay.a();
        }
        groundOverlayFrames.evictAll();
        groundOverlayFrames = null;
    }

    @Override
    public void onFrameTimes(List<Calendar> times) {
        // Copied so that later changes to the composer's list do not affect this overlay.
        frameTimes = new ArrayList<Calendar>(times);
    }

    private void addTileFrame(Bitmap image, int index, LatLngBounds bounds) {
        GoogleMap map = getMap();
        if (map == null)
            return;

        GroundOverlay frame = null;
        // A frame with no image, or one that runs out of memory, is skipped but has already been
        // counted in progress.
        if (image != null) {
            try {
                GroundOverlayOptions options = new GroundOverlayOptions()
                        .b(100f);
                options
                        .image(BitmapDescriptorFactory.fromBitmap(image))
                        .anchor(0, 0)
                        .positionFromBounds(bounds);
                frame = map.addGroundOverlay(options);
                if (frame != null) {
                    frame.a(false);
                }
            } catch (OutOfMemoryError err) {
                frame = null;
            }
        }
        if (frame != null) {
            // The first stored frame creates the cache and starts the animation loop.
            if (groundOverlayFrames == null) {
                groundOverlayFrames = new android.support.v4.util.LruCache<String, GroundOverlay>(maxFrames);
                handler.postDelayed(frameRunnable, 500);
            }
            groundOverlayFrames.put(FrameComposer.FRAME_PREFIX + index, frame);
            frame.d(opacity);
        }
    }

    @Override
    public void onFrameImage(Bitmap image, int index, LatLngBounds bounds) {
        GoogleMap map = getMap();
        // Frames arriving after the composer was canceled or the map was released are ignored.
        if (frameComposer == null || map == null)
            return;

        // Counted before the image check, so a null image still advances progress toward
        // maxFrames.
        advanceProgress();
        if (!useGroundOverlays) {
            addTileFrame(image, index, bounds);
        } else {
            if (image != null) {
                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(image);
                // Only the first image creates the ground overlay, placed at that frame's bounds;
                // later frames only add bitmaps, which frameRunnable swaps in.
                if (currentGroundOverlay == null) {
                    try {
                        GroundOverlayOptions options = new GroundOverlayOptions()
                                .b(100f);
                        options
                                .image(bitmap)
                                .anchor(0, 0)
                                .positionFromBounds(bounds);
                        currentGroundOverlay = map.addGroundOverlay(options);
                        currentGroundOverlay.d(opacity);
                    } catch (OutOfMemoryError err) {
                        currentGroundOverlay = null;
                    }
                }
                if (frameBitmaps == null) {
                    frameBitmaps = new android.support.v4.util.LruCache<String, BitmapDescriptor>(maxFrames);
                    handler.postDelayed(frameRunnable, 500);
                }
                if (bitmap != null) {
                    frameBitmaps.put(FrameComposer.FRAME_PREFIX + index, bitmap);
                }
            }
        }
    }

    @Override
    public void onFrameListLoaded(LayerTimeMap response) {
        // A null frameListRequest means clear() ran after load, so this result is dropped. So is a
        // result of an earlier load that has no times for the current layer.
        if (frameListRequest != null
                && response.getLayerNames().containsAll(Arrays.asList(layerName.split(",")))) {
            frameListRequest = null; // release self reference
            // Identical times leave the current display unchanged.
            boolean changed = !response.equals(frameIndex);
            frameIndex = response;
            // refresh if changed
            if (changed) {
                refresh();
            }
        }
    }

    @Override
    public void onFrameListFailed(String error) {
        // The request's error message is passed unchanged to the listener.
        if (listener != null) {
            listener.onOverlayCreationFailed(error);
        }
    }

}
