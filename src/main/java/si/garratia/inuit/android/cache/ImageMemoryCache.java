/*
 * Keeps decoded bitmaps with their headers in an LRU cache limited by estimated byte size. Bitmaps
 * evicted from the LRU are kept in a side map only as weak references, so on a later miss create
 * can hand back one that has not been garbage collected yet. totalSize counts both the LRU
 * contents and these still-live bitmaps.
 */
package si.garratia.inuit.android.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import si.garratia.inuit.android.util.HeaderedValue;
import si.garratia.inuit.android.util.HeaderedValueBuilder;

public class ImageMemoryCache extends LruCache<String, HeaderedValue<Bitmap>> implements Cache<String, HeaderedValue<Bitmap>> {
    private static final String LOG_TAG = "ImageMemoryCache";
	private static final boolean DEBUG = true;
	/**
	 * Evicted entries by key, each with its headers; entries whose bitmap was collected are
	 * dropped in totalSize and create.
	 */
	private Map<String, HeaderedValue<WeakReference<Bitmap>>> bitmaps = new HashMap<String, HeaderedValue<WeakReference<Bitmap>>>();

    public ImageMemoryCache(int maxMemory) {
		super(maxMemory);
	}

	// Entry size is the bitmap size in bytes
	@Override
	protected int sizeOf(String key, HeaderedValue<Bitmap> value) {
		return bitmapByteCount(value.getValue());
	}

	@Override
	public synchronized void clear() {
		// evictAll reports every entry as evicted, which fills the weak map, so the map must be
		// cleared after it, not before.
		evictAll();
		bitmaps.clear();
	}

	private int bitmapByteCount(Bitmap bitmap) {
		// Assumes four bytes per pixel: a 100 by 50 bitmap counts as 20,000 bytes, and a null
		// bitmap counts as zero.
		return bitmap != null ? bitmap.getWidth() * bitmap.getHeight() * 4 : 0;
	}

	// Keeps evicted bitmaps weakly referenced so they can be resurrected
	@Override
	protected synchronized void entryRemoved(boolean evict, String key, HeaderedValue<Bitmap> oldValue, HeaderedValue<Bitmap> newValue) {
		// Only evictions are kept; explicit removals and replacements leave the weak map
		// untouched.
		if (evict) {
			Bitmap bitmap = oldValue.getValue();
			if (bitmap != null) {
				HeaderedValueBuilder<WeakReference<Bitmap>> weakKept = new HeaderedValueBuilder<WeakReference<Bitmap>>();
				weakKept.putHeadersFrom(oldValue);
				weakKept.setValue(new WeakReference<Bitmap>(bitmap));
				bitmaps.put(key, weakKept.build());
			} else {
				bitmaps.remove(key);
			}
		}
	}

	@Override
	public synchronized int totalSize() {
		// With 40,000 bytes in the LRU and two live weak bitmaps of 20,000 each, the result is
		// 80,000; collected entries are removed during the walk.
		int kept = 0;
		Iterator<Map.Entry<String,HeaderedValue<WeakReference<Bitmap>>>> it = bitmaps.entrySet().iterator();
		while (it.hasNext()) {
			Bitmap bitmap = it.next().getValue().getValue().get();
			if (bitmap == null) {
				it.remove();
			} else {
				kept += bitmapByteCount(bitmap);
			}
		}
		return size() + kept;
	}

	private synchronized void removeCollectedBitmaps() {
		Iterator<Map.Entry<String,HeaderedValue<WeakReference<Bitmap>>>> iterator = bitmaps.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String,HeaderedValue<WeakReference<Bitmap>>> entry = iterator.next();
			Bitmap bitmap = entry.getValue().getValue().get();
			if (bitmap == null) {
				if (DEBUG) {
					Log.d(LOG_TAG, "Image " + entry.getKey() + " was garbage collected");
				}
				iterator.remove();
			}
		}
	}

	// Called on a cache miss; resurrects a weakly kept bitmap if it is still alive
	@Override
	protected synchronized HeaderedValue<Bitmap> create(String key) {
		removeCollectedBitmaps();
		HeaderedValue<WeakReference<Bitmap>> value = bitmaps.remove(key);
		Bitmap bitmap = value == null ? null : value.getValue().get();
		HeaderedValue<Bitmap> resurrectedBitmap;
		if (bitmap != null) {
            Log.d(LOG_TAG, "Resurrected image for " + key);
            HeaderedValueBuilder<Bitmap> resurrectedBuilder = new HeaderedValueBuilder<Bitmap>(bitmap);
            resurrectedBuilder.putHeadersFrom(value);
            resurrectedBitmap = resurrectedBuilder.build();
        } else {
			resurrectedBitmap = super.create(key);
		}
		return resurrectedBitmap;
	}
}
