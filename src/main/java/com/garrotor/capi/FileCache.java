package com.garrotor.capi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;

/**
 * Stores one file per key, named by the key, in a single directory. With a positive maxSize, total
 * bytes are capped by evicting the least recently written keys. Reads do not change the eviction
 * order.
 */
public class FileCache {
    protected static final String LOG_TAG = "FileCache";

    private final File cacheDir;
    private final long maxSize;
    private long  cacheSize = 0;
    private LinkedHashSet<String> lruKeys;

    /**
     * Constructor for the caching system.
     */
    public FileCache(File cacheDirectory) {
        // A limit of 0 disables eviction: lruKeys stays null and only the size is tracked.
        this(cacheDirectory, 0);
    }

    /**
     * Constructor for the caching system.
     */
    public FileCache(File cacheDirectory, long maxSize) {
        this.cacheDir = cacheDirectory;
        this.maxSize = maxSize;
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                throw new IllegalStateException("Cannot create directory for cache. Directory: "+ cacheDirectory);
            }
        }

        File[] files = cacheDir.listFiles();
        if (maxSize > 0) {
            lruKeys = new LinkedHashSet<String>();
            // Files are sorted oldest-modified first, so leftovers from earlier runs are evicted
            // before newer ones.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    long x = lhs.lastModified();
                    long y = rhs.lastModified();
                    return (x < y) ? -1 : ((x == y) ? 0 : 1);
                }
            });
        }

        for (File file : files) {
            cacheSize += file.length();
            if (lruKeys != null) {
                lruKeys.add(file.getName());
            }
        }

    }



    /**
     * Remove a file from the cache given a key.
     *
     * @param key The key (unique ID/filename).
     * @return {@code false} if there was a problem deleting the file, else {@code true}.
     */
    public synchronized boolean remove(String key) {
        File f = new File(cacheDir, key);

        // The length is taken before deleting, because a deleted file reports 0. A missing key
        // counts as success and subtracts 0.
        long len = f.length();
        if (f.exists() && !f.delete()) {
            Logger.logWarning("Could not delete " + f);
            return false;
        }

        cacheSize -= len;

        if (lruKeys != null) {
            lruKeys.remove(key);
        }
        return true;
    }

    public synchronized void clear() {
        File[] fs = cacheDir.listFiles();
        for (File f : fs) {
            // no need to log error, we are doing it in delete
            FileUtil.purge(f);
        }
        // Only the byte count is reset here.
        cacheSize = 0;
    }

    public File getFile(String key) {
        // Returns the path whether or not a file exists.
        return new File(cacheDir, key);
    }
    /**
     * Put an InputStream into the cache. The passed InputStream is read completely and closed,
     * and a new InputStream reading the cached file is returned.
     *
     * @param key The key to put in with.
     * @param is  The InputStream to read.
     * @return The new InputStream from the cache, if it was successfully cached, or the passed
     *         InputStream if the cache file could not be removed or its directory created.
     * @throws IOException If there was some problem with I/O.
     */
    public synchronized InputStream put(String key, InputStream is) throws IOException {
        InputStream ret = null;

        // The old copy is removed first so its bytes are not counted twice. If it cannot be
        // deleted, the source stream is returned unread and unclosed.
        if (!remove(key)) {
            Logger.logWarning(key + " was not cached because we could not remove " + key);
            return is;
        }

        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                Logger.logWarning(key + " was not cached because the directory does not exist and can not be created");
                return is;
            }
        }

        File f = new File(cacheDir, key);
        try {
            byte[] buffer = new byte[4096];
            int qty;
            FileOutputStream fos = new FileOutputStream(f);
            try {
                qty = is.read(buffer);
                while (qty >= 0) {
                    fos.write(buffer, 0, qty);
                    qty = is.read(buffer);
                }
                // ret is set only after the full copy, so a failed read or write leaves it null.
                ret = new BufferedInputStream(new FileInputStream(f), 8192);
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    // we can ignore this
                }

                if (ret == null) {
                    // Drops the partial file when the copy failed.
                    remove(key);
                }
            }
        } finally {
            // always close the source stream
            is.close();
        }

        // Only reached after a successful copy; a failure propagates before the size changes.
        cacheSize += f.length();

        if (lruKeys != null) {
            // Evicts oldest keys until under the limit, stopping early if the oldest cannot be
            // deleted. The new key is not yet in the set, so it
            // never evicts itself. For example, with a limit of 100, entries of 60 and 30, and a
            // new 50 (140 total), evicting the 60 leaves 80. A single file larger than the limit
            // empties the rest of the cache but stays.
            while (cacheSize > maxSize && !lruKeys.isEmpty()) {
                String firstKey = lruKeys.iterator().next();
                Logger.logWarning("Cache limit exceeded " + cacheSize + " > " + maxSize + ", delete lru -> " + firstKey);
                if (!remove(firstKey)) {
                    break;
                }
            }
            // Added last, so it becomes the newest entry.
            lruKeys.add(key);
        }
        return ret;
    }

    /**
     * Get the file from the cache by key. If it exists, an InputStream is returned, else
     * {@code null}.
     *
     * @param key The key for which to look up the file.
     * @return The InputStream, if any.
     */
    public synchronized InputStream get(String key) throws IOException {
        File f = new File(cacheDir, key);
        // Unbuffered, and it does not refresh the eviction order; the caller must close it.
        return f.exists() ? new FileInputStream(f) : null;
    }

}
