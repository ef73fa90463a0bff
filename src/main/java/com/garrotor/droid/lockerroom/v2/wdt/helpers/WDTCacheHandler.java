/*
 * Provides a shared disk cache of streams keyed by URL, backed by a FileCache wrapped in
 * WDTFileCache, and turns IOExceptions into false or null results. getInstance lazily creates the
 * shared handler; the public constructor builds an independent one around any FileCache.
 */
package com.garrotor.droid.lockerroom.v2.wdt.helpers;

import android.content.Context;

import com.garrotor.droid.lockerroom.data.FileCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class WDTCacheHandler {

    private static WDTCacheHandler instance;
    private static final int MAX_CACHE_BYTES = 10 * 1024 * 1024;
    private static final String CACHE_DIR_NAME = "WDTFileCache";
    private WDTFileCache fileCache;

    /**
     * The first call fixes the cache to the WDTFileCache folder under the app's cache directory
     * with a 10 MiB limit; later calls return that instance and ignore ctx.
     */
    public static WDTCacheHandler getInstance(final Context ctx) {
        if (instance != null) {
            return instance;
        } else {

            File cacheDir = ctx.getCacheDir();
            FileCache fileCache = new FileCache(new File(cacheDir, CACHE_DIR_NAME), MAX_CACHE_BYTES);
            instance = new WDTCacheHandler(fileCache);
            return instance;
        }
    }

    public WDTCacheHandler(final FileCache fileCache) {
        this.fileCache = new WDTFileCache(fileCache);
    }

    public boolean put(final String url, final InputStream is) {
        try {
            fileCache.put(url, is);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null both when the entry is absent and when reading fails; the caller closes the
     * stream.
     */
    public InputStream get(final String url) {
        try {
            return fileCache.get(url);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the last modification time of the cached entry in epoch milliseconds
     * (see {@link java.io.File#lastModified}), or 0 if the file doesn't exist.
     */
    public long getAge(final String url) {
        return fileCache.getLastModified(url);
    }

    public boolean remove(final String url) {
        return fileCache.remove(url);
    }
}
