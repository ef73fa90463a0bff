package si.garratia.inuit.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import si.garratia.inuit.android.util.HeaderedValue;

/**
 * Holds the memory cache and the request handler shared by all ImageService instances and notifies the registered
 * services of low memory.
 */
public class ServiceManager extends ServiceRegistry<ImageService, BitmapRequestHandler> {
    private static final String TAG = "ImageServiceManager";

    private static ServiceManager instance;

    private final Cache<String, HeaderedValue<Bitmap>> memoryCache;

    /**
     * The singleton keeps the application context, not the caller's context.
     */
    public static synchronized ServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceManager(context.getApplicationContext());
        }

        return instance;
    }

    public static void removeContext(Context context) {
        // Makes sure the singleton exists, then calls unregister for the given context.
        getInstance(context).unregister(context);
    }

    /**
     * Allocates the memory cache as well as the defered file store cache. The memory cache gets a fifth of the max
     * memory by default. Alternatively it can be set via the system property MaxImageCacheSize.
     * 
     * The disk cache is 20MB by default, but can be changed via the system property MaxImageFileCacheSize.
     */
    private ServiceManager(Context context) {
        long memory = Runtime.getRuntime().maxMemory();

        String sizeValue = System.getProperty("MaxImageCacheSize");
        // With a maxMemory of 64 MB (67,108,864 bytes) the default is 13,421,772 bytes. A property
        // value that is not a number throws NumberFormatException.
        long memoryCacheSize = (sizeValue == null ? (long) (memory * 0.2) : Long.parseLong(sizeValue));

        memoryCache = new ImageMemoryCache((int) memoryCacheSize);

        sizeValue = System.getProperty("MaxImageFileCacheSize");
        // The default is 20 * 1024 * 1024 = 20,971,520 bytes.
        int maxFileCacheSize = (sizeValue == null ? 20 * 1024 * 1024 : Integer.parseInt(sizeValue));

        File cacheRootDir = context.getCacheDir();
        // Files are stored under "bm" in the application's cache directory.
        FileStorage store = new FileStorage(new File(cacheRootDir, "bm"), maxFileCacheSize);

        setRequestHandler(new BitmapRequestHandler(memoryCache, store));
    }

    public synchronized Cache<String, HeaderedValue<Bitmap>> getMemoryCache() {
        return memoryCache;
    }

    /**
     * Trims the memory and notifies all registered services of low memory.
     */
    public void trimMemory() {
        memoryCache.totalSize();

        List<Pair<WeakReference<Context>, ImageService>> services = null;
        synchronized (this) {
            Log.d(TAG, "Reached memory low. Memory occupied by bitmaps:" + memoryCache.totalSize());
            purgeStale();
            // copy the list so that the services are notified outside of the lock
            services = new ArrayList<Pair<WeakReference<Context>, ImageService>>(this.services);
        }

        // notifyLowMemory can block until the main thread has run its update, so holding this lock
        // across it would stall other callers.
        for (Pair<WeakReference<Context>, ImageService> pair : services) {
            pair.second.notifyLowMemory();
        }

        // This only asks for a collection; the runtime may ignore it.
        System.gc();
    }
}
