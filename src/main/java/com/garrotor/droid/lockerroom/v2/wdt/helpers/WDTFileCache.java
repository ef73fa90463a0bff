/*
 * Maps URLs to FileCache entries by converting each one with DensityUtils.toKey, done the same way
 * in every method so that put, get, getLastModified and remove reach the same file.
 */
package com.garrotor.droid.lockerroom.v2.wdt.helpers;

import com.garrotor.droid.lockerroom.data.FileCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import si.garratia.inuit.android.ui.DensityUtils;

class WDTFileCache {

    private FileCache cache;

    WDTFileCache(final FileCache cache) {
        this.cache = cache;
    }

    public void put(final String url, final InputStream data) throws IOException {
        final String diskCacheKey = DensityUtils.toKey(url);
        cache.put(diskCacheKey, data);
    }

    long getLastModified(String url) {
        String diskCacheKey = DensityUtils.toKey(url);
        File imgDir = cache.getFile(diskCacheKey);
        if (imgDir != null && imgDir.exists()) {
            return imgDir.lastModified();
        } else {
            return 0;
        }
    }

    public InputStream get(final String imgRequest) throws IOException {
        String diskCacheKey = DensityUtils.toKey(imgRequest);
        File imgDir = cache.getFile(diskCacheKey);
        if (imgDir != null && imgDir.exists()) {
            // A new stream is opened on each call and left for the caller to close.
            return new FileInputStream(imgDir);
        } else {
            return null;
        }
    }

    /**
     * The argument is converted like a URL, so pass the same URL given to put, not an already
     * converted key.
     */
    public boolean remove(String key) {
        final String diskCacheKey = DensityUtils.toKey(key);
        return cache.remove(diskCacheKey);
    }

}
