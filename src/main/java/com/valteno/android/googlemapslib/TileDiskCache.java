/*
 * Saves tile bytes as files in the app cache directory. A static name map gates reads, so only
 * files written by writeToCache in this process are read back. The first read creates a
 * PeriodicRunner with cleanupTask, which deletes old prefixed files and drops their names. Every
 * access to the map synchronizes on it, because loader threads and the cleaner share it.
 */
package com.valteno.android.googlemapslib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

class TileDiskCache {
    private static final String FILE_PREFIX = "iMap";
    static final int MAX_ENTRIES = 500;
    static final int CLEANUP_INTERVAL = TileUtils.ONE_MINUTE_MILLIS * 5;
    /**
     * Used as a set: the key is the file name and the value is always "true". A present key means
     * the file finished writing without error.
     */
    static Map<String, String> cachedFiles = new HashMap<String, String>();
    private static PeriodicRunner cleaner;
    private static Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            // Files whose names start with "iMap" and are over three minutes old are removed.
            // TileKey file names begin with that prefix, so every tile file qualifies.
            long maxAge = TileUtils.ONE_MINUTE_MILLIS * 3;
            File[] existingFiles = WDTSwarmManager.getInstance().getContext().getCacheDir().listFiles();
            long now = System.currentTimeMillis();
            
            // Remove out of date files
            for(int i = 0;i < existingFiles.length;i++) {
                long lastModified = existingFiles[i].lastModified();
                
                if(existingFiles[i].getName().startsWith(FILE_PREFIX) && now - lastModified > maxAge) {
                    existingFiles[i].delete();
                    
                    // Remove from the cached files list
                    synchronized(TileDiskCache.cachedFiles) {
                        // The name is dropped whatever delete returns, so readFromCache stops
                        // trusting that file.
                        TileDiskCache.cachedFiles.remove(existingFiles[i].getName());
                    }
                }
            }
        }
    };
    
    private TileDiskCache() {
        
    }
    
    public static boolean writeToCache(TileKey tileKey, byte[] bytes) {
        boolean wrote = true;
        
        // Write file
        String fileName = tileKey.getFileName();
        
        // Drop the name while the file is being written
        synchronized(cachedFiles) {
            // While the name is absent, readFromCache treats the tile as a miss. This keeps it
            // from reading a half-written file. The name is re-added only after a clean close.
            cachedFiles.remove(fileName);
        }
        
        File file = new File(WDTSwarmManager.getInstance().getContext().getCacheDir(), fileName);
        FileOutputStream fos = null;
        
        try {
            fos = new FileOutputStream(file);
            
            fos.write(bytes);
            // Closing inside the try lets a close failure count as a failed write. Nulling fos
            // keeps the finally block from closing the stream a second time.
            fos.close();
            fos = null;
        } catch (FileNotFoundException e) {
            wrote = false;
        } catch (IOException e) {
            wrote = false;
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        
        // Store the file name
        if(wrote) {
            synchronized(cachedFiles) {
                cachedFiles.put(fileName, "true");
            }
        }
        
        return wrote;
    }
    
    public static byte[] readFromCache(TileKey tileKey) {
        byte[] bytes = null;
        RandomAccessFile raf = null;
        
        // Created lazily, so no cleanup is scheduled until the first cache lookup.
        if(cleaner == null) {
            // Create the cleaner runnable
            cleaner = new PeriodicRunner(cleanupTask, CLEANUP_INTERVAL, CLEANUP_INTERVAL);
        }
        
        // Read file
        String fileName = tileKey.getFileName();
        
        // Make sure file exists
        String namePresent = null;
        
        // Check if we have a copy of the key on disk
        synchronized(cachedFiles) {
            namePresent = cachedFiles.get(fileName);
        }
        
        // A file deleted after this check makes the read fail quietly and return null.
        if(namePresent != null) {
            // File stored on disk
            try {
                File file = new File(WDTSwarmManager.getInstance().getContext().getCacheDir(), fileName);
                
                raf = new RandomAccessFile(file, "r");
                // The whole file is read into an array sized from its length; an empty file yields
                // an empty array, not null.
                bytes = new byte[(int)raf.length()];
                raf.readFully(bytes);
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                try {
                    if(raf != null) {
                        raf.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        // Null means a miss or a read error; TileLoader then fetches from the network.
        return bytes;
    }

}
