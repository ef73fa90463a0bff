/*
 * Builds one composed bitmap per animation frame from map tiles covering the visible map area. The
 * constructor picks up to frameCount frame times and their tile keys. Setting a non-null listener
 * reports those times and then calls loadTiles, which fixes the zoom and tile grid and requests
 * every tile for every frame. Tile callbacks are grouped by frame time, and each complete group is
 * drawn by composeFrame and posted to the listener on the main looper with its frame index and map
 * bounds. The grid fields set in loadTiles are read by the later callbacks, so they must be set
 * before any tile arrives.
 */
package com.valteno.android.googlemapslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Handles taking layer tiles and producing a composed frame image
 * for a specific layer and time.
 *
 */
class FrameComposer implements TileCallback {

	/**
	 * Prefix of the per-frame cache keys built by the overlay, giving keys such as frame0 and
	 * frame1.
	 */
	public static final String FRAME_PREFIX = "frame";
	/**
	 * Pixel size of a source tile; frames draw each tile at half this size.
	 */
	private static final int DEFAULT_TILE_SIZE = 256;

	private int frameCount;
	private String baseLayer;
	private String layerName;
	private String layerStyle;

	private GoogleMap mapView;
	private ArrayList<String> frameKeys;
	private ArrayList<Calendar> frameTimes;
	/**
	 * Tiles received so far, keyed by frame time string; an entry is removed once its frame is
	 * complete.
	 */
	private HashMap<String, ArrayList<TileKey>> pendingTiles = new HashMap<String, ArrayList<TileKey>>();

	private FrameImageListener listener;

	private int tileRows;
	private int tileColumns;
	private int zoom;

	/**
	 * Corner tiles of the grid: columns run from bottomRight.x up to topLeft.x and rows from
	 * topLeft.y up to bottomRight.y, as loadTiles and composeFrame both assume.
	 */
	private Point topLeft;
	private Point bottomRight;
	private VisibleRegion visibleRegion;
	private LatLngBounds bounds;

	private Paint paint;
	/**
	 * Reused for every tile drawn; this is only sound because composeFrame runs inside the
	 * pendingTiles lock.
	 */
	private Rect srcRect;
	private Rect dstRect;

	public FrameComposer(GoogleMap map, String baseLayer, String layerName,
						 String layerStyle, LayerTimeMap frames, int frameCount) {
		this.frameCount = frameCount;
		this.baseLayer = baseLayer;
		this.layerName = layerName;
		this.layerStyle = layerStyle;
		this.mapView = map;
		this.paint = new Paint();
		this.srcRect = new Rect();
		this.dstRect = new Rect();

		// preprocess frame index matching their times
		LayerTimeMap aligned = TileUtils.alignTimes(frames, baseLayer);
		frameTimes = (ArrayList<Calendar>) TileUtils.getLatestTimes(aligned, baseLayer, frameCount);
		// frameKeys holds the per-frame time strings used in tile keys; the position of a time in
		// this list becomes the frame index reported to the listener.
		frameKeys = TileUtils.combineTimes(aligned, baseLayer, this.layerName, frameCount);
	}

	public void setListener(FrameImageListener listener) {
		this.listener = listener;
		// Each non-null listener starts a full new tile fetch, and frame times are reported first
		// so the listener has them before any image arrives.
		if (this.listener != null) {
			this.listener.onFrameTimes(frameTimes);
			loadTiles();
		}
	}

	private void loadTiles() {
		// Select zoom level
		zoom = (int) Math.ceil(mapView.a().b);

		// Select rows and columns
		visibleRegion = mapView.n().a();
		LatLng topLeftLatLng = visibleRegion.e.b;
		LatLng bottomRightLatLng = visibleRegion.e.a;

		topLeft = TileUtils.latLngToTile(topLeftLatLng, zoom);
		bottomRight = TileUtils.latLngToTile(bottomRightLatLng, zoom);
		// Inclusive counts: for topLeft.x 5 and bottomRight.x 3 there are 3 columns; rows are
		// counted the same way from topLeft.y to bottomRight.y.
		tileColumns = topLeft.x - bottomRight.x + 1;
		tileRows = bottomRight.y - topLeft.y + 1;

		// get and request tiles
		ArrayList<TileKey> tiles = new ArrayList<TileKey>();
		// Requests frameKeys.size() times columns times rows tiles; for example, 6 frames over a 3
		// by 2 grid gives 36 tiles.
		for (String t : frameKeys) {
			for (int x = bottomRight.x; x <= topLeft.x; x++) {
				for (int y = topLeft.y; y <= bottomRight.y; y++) {
					TileKey tileKey = new TileKey(x, y, zoom, layerName, layerStyle, t);
					tiles.add(tileKey);
				}
			}
		}

		// determine new frame bounds
		double[] topLeftLatLngBounds = TileUtils.tileBoundsLatLng(bottomRight.x, bottomRight.y, zoom);
		// bounds comes from the two corner tiles' own extents, so the composed image, which covers
		// whole tiles, is placed over those tiles rather than over the exact visible region.
		double[] bottomRightLatLngBounds = TileUtils.tileBoundsLatLng(topLeft.x, topLeft.y, zoom);
		bounds = new LatLngBounds(new LatLng(-topLeftLatLngBounds[2], topLeftLatLngBounds[1]), new LatLng(-bottomRightLatLngBounds[0], bottomRightLatLngBounds[3]));

		// request tiles
		TileLoader.getInstance().setListener(this);
		TileLoader.getInstance().fetchTiles(tiles, layerName, layerStyle);
	}

	@Override
	public void onTileLoaded(TileKey tileKey, byte[] payload) {
		int cols = tileColumns;
		int rows = tileRows;
		// Number of tiles that completes one frame; a 3 by 2 grid needs 6 tiles with the same
		// time.
		int area = rows * cols;
		// lazy load
		if (pendingTiles == null) {
			pendingTiles = new HashMap<String, ArrayList<TileKey>>();
		}
		ArrayList<TileKey> tiles;
		// multiple threads can be calling onTileLoaded,
		// synch lists before checking if all tiles are loaded
		synchronized (pendingTiles) {
			tiles = pendingTiles.get(tileKey.getTime());
			if (tiles == null) {
				tiles = new ArrayList<TileKey>();
			}
			// queue tile
			tiles.add(tileKey);
			pendingTiles.put(tileKey.getTime(), tiles);
			// all tiles loaded
			if (tiles.size() == area) {
				pendingTiles.remove(tileKey.getTime());
				composeFrame(tiles);
			}
		}
	}

	private void composeFrame(ArrayList<TileKey> tiles) {
		// Tiles are drawn at half size, so 3 columns and 2 rows give a 384 by 256 image.
		int width = tileColumns * DEFAULT_TILE_SIZE / 2;
		int height = tileRows * DEFAULT_TILE_SIZE / 2;
		Bitmap frameImage = TileUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (frameImage != null) {
			Canvas canvas = new Canvas(frameImage);
			for (TileKey tile : tiles) {
				int col = tile.getColumn();
				int row = tile.getRow();
				// Offsets are relative to the grid corner; a tile at column bottomRight.x + 2
				// lands at x 256.
				int x = (col - bottomRight.x) * DEFAULT_TILE_SIZE / 2;
				int y = (row - topLeft.y) * DEFAULT_TILE_SIZE / 2;
				srcRect.set(0, 0, DEFAULT_TILE_SIZE, DEFAULT_TILE_SIZE);
				dstRect.set(x, y, x + DEFAULT_TILE_SIZE / 2, y + DEFAULT_TILE_SIZE / 2);
				// Tiles are read back from the disk cache by key rather than taken from the
				// callback payload; a tile that is missing or fails to decode leaves its cell
				// undrawn.
				byte[] data = TileDiskCache.readFromCache(tile);
				if (data != null) {
					Bitmap bitmap = TileUtils.decodeBitmap(data, 0, data.length);
					if (bitmap != null) {
						canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
						bitmap.recycle();
					}
				}
			}
		}
		// Delivered even when no bitmap could be created, so the listener still counts the frame;
		// the first tile's time identifies the frame.
		deliverFrame(frameImage, tiles.get(0).getTime());
	}

	private void deliverFrame(final Bitmap bitmap, final String time) {
		// With no listener the bitmap is freed at once. Otherwise it is handed over on the main
		// thread and freed as soon as the listener returns, so the listener must not keep it.
		if (listener == null && bitmap != null) {
			bitmap.recycle();
		} else {
			Context context = WDTSwarmManager.getInstance().getContext();
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Position of the time in frameKeys, or -1 if it is absent.
					int index = frameKeys.indexOf(time);
					// The listener is read again here, so a frame posted before setListener(null)
					// is dropped.
					if (listener != null) {
						listener.onFrameImage(bitmap, index, bounds);
					}
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
			});
		}
	}

}
