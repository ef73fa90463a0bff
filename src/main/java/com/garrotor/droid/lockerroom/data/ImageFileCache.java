/*
 * Stores downloaded images in a FileCache under a key derived from the URL and decodes them into
 * drawables sized toward a target. Decoding first reads only the image bounds to pick a
 * power-of-two sample size, then decodes with it. After an out-of-memory error it doubles the
 * sample size and retries, up to retryCount times, and it finally crops and scales to the target
 * with ThumbnailUtils. get removes a file that fails to decode as broken, and an interrupted
 * thread makes get and decoding return null.
 */
package com.garrotor.droid.lockerroom.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import com.garrotor.droid.lockerroom.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import si.garratia.inuit.android.cache.StreamUtils;
import si.garratia.inuit.android.ui.DensityUtils;

/**
 * Class for handling drawables in a file cache
 */
public class ImageFileCache {

	private FileCache fileCache;
	private Resources resources;
	/**
	 * Number of extra decode attempts after OutOfMemoryError; with 0, the first such error is
	 * thrown.
	 */
	private final int retryCount;

	public ImageFileCache(FileCache fileCache, Resources resources, int retryCount) {
		this.fileCache = fileCache;
		this.resources = resources;
		this.retryCount = retryCount;
	}

	public Drawable put(String url, int width, int height, InputStream is) throws Exception {
		String key = DensityUtils.toCacheKey(url);
		File file = fileCache.put(key, is);
		// A null file means the cache refused the write, so no decode is attempted.
		return file == null ? null : decodeDrawable(file, width, height, computeSampleSize(file, width, height));
	}

	public Drawable get(String url) throws IOException {
		// Passing -1 for both sides skips sampling and scaling, so the image decodes at full size.
		return get(url, -1, -1);
	}

	public Drawable get(String url, int targetWidth, int targetHeight) throws IOException {
		String key = DensityUtils.toCacheKey(url);
		File f = fileCache.getFile(key);
		if (f == null || ! f.exists()) {
			return null;
		}

		int inSampleSize = 1;
		try {
			// If reading the bounds fails, the sample size of 1 is kept and the decode below
			// decides whether the file is usable.
			inSampleSize = computeSampleSize(f, targetWidth, targetHeight);
		} catch (IOException e) {
			// do nothing
		}

		// Thread.interrupted also clears the interrupt flag.
		if (Thread.interrupted()) {
			return null;
		}

		Drawable drawable;
		try {
			drawable = decodeDrawable(f, targetWidth, targetHeight, inSampleSize);
		} catch (Exception e) {
			// Remove broken image from cache
			fileCache.remove(key);
			Logger.logWarning("ImageFileCache - Invalid image in cache:" + url, e);
			return null;
		}
		return drawable;
	}

	private int computeSampleSize(File f, int width, int height) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		int inSampleSize = 1;
		FileInputStream fis = new FileInputStream(f);
		BitmapFactory.decodeStream(fis, null, o);
		StreamUtils.closeQuietly(fis);
		
		// Halves while both halves still reach the target. A 2000x1000 image for 300x200 halves to
		// 1000x500, then 500x250, and 250x125 would be too small, so the result is 4. A negative
		// side never stops the loop, so the other side decides.
		if (width > 0 || height > 0) {
			inSampleSize = 1;
			
			while (true) {
				int targetWidth = o.outWidth / inSampleSize / 2;
				int targetHeight = o.outHeight / inSampleSize / 2;
				if (targetWidth < width || targetHeight < height) {
					break;
				}
				inSampleSize *= 2;
			}
			
		}
		
		return inSampleSize;
	}

	private Drawable decodeDrawable(File f, int width, int height, int inSampleSize) throws Exception {

		return decodeWithRetry(f, width, height, inSampleSize, 0);

	}

	private Drawable decodeWithRetry(File f, int layoutWidth, int layoutHeight, int inSampleSize, int count) throws Exception {
		Drawable outDrawable;
		try {
			
			outDrawable = decodeBitmap(f, layoutWidth, layoutHeight, inSampleSize);
			
		} catch (OutOfMemoryError e) {
			// Try to garbage collect twice, which should help
			System.gc();
			System.gc();
			// The count check comes after the two gc calls, and the last failure rethrows the
			// original error.
			if (count >= retryCount || Thread.interrupted()) {
				throw e;
			}
			Logger.logWarning("ImageLoader - Could not load image into memory with inSampleSize " + inSampleSize + ", retrying:" + count, e);
			// Each retry doubles the sample size, for example from 4 to 8, which quarters the
			// pixel count.
			outDrawable = decodeWithRetry(f, layoutWidth, layoutHeight, inSampleSize * 2, count+1);
		}
		return outDrawable;
	}

	private Drawable decodeBitmap(File f, int layoutWidth, int layoutHeight, int inSampleSize) throws IOException {
		Bitmap bm;

		BitmapFactory.Options out = new BitmapFactory.Options();
		out.inSampleSize = inSampleSize;

		FileInputStream fis = new FileInputStream(f);
		try {
			bm = BitmapFactory.decodeStream(fis, null, out);
			if (bm == null) {
				throw new IllegalArgumentException("Not a valid image stream");
			}
		} finally {
			StreamUtils.closeQuietly(fis);
		}

		// Scale to the requested size
		if (layoutWidth > 0 || layoutHeight > 0) {

			// After a real decode, outWidth and outHeight hold the sampled bitmap's size, so the
			// ratio comes from the decoded image.
			double bitmapAspectRatio = (double) out.outWidth / out.outHeight;

			// A missing side is derived from the other: a target height of 300 for a 2:1 image
			// gives a width of 600.
			int w = layoutWidth;
			if (w < 0) {
				w = (int) (layoutHeight * bitmapAspectRatio);
			}

			int h = layoutHeight;
			if (h < 0) {
				h = (int) (layoutWidth / bitmapAspectRatio);
			}

			// Break if cancelled
			if (Thread.interrupted()) {
				Logger.logWarning("ImageFileCache - image decoding interruppted - " + f.getName());
				return null;
			}

			// Crops to the target aspect ratio and scales; OPTIONS_RECYCLE_INPUT recycles the
			// decoded bitmap.
			bm = ThumbnailUtils.extractThumbnail(bm, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

		}

		if (bm == null) {
			Logger.logWarning("ImageFileCache - Could not decode image");
			return null;
		}

		return new BitmapDrawable(resources, bm);

	}

}
