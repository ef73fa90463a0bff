package com.evteno.android.c;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/**
 * Support class for keeping track of required caches and settings.
 * 
 */
public class EvteNoPrefs {

    // Static prefs instance.
    private static SharedPreferences prefs = null;
    
    /**
     * Get the root app directory, including creating it if it doesn't exist.
     * 
     * @return the directory
     */
    public static File getStorageDir() {
        // Prefers external storage when it is mounted, and falls back to the data directory
        // otherwise.
        File rootDir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            rootDir = new File(Environment.getExternalStorageDirectory(), "evteno");
        } else {
            rootDir = new File(Environment.getDataDirectory(), "evteno");
        }
        if (!rootDir.isDirectory()) {
            // mkdir creates only the last level and its result is ignored, so the returned
            // directory may not exist.
            rootDir.mkdir();
        }
        return rootDir;
    }

    /**
     * Get the image cache dir, including creating it if it doesn't exist.
     * 
     * @return the image cache directory
     */
    public static File getImageCacheDir() {
        // Goes through getStorageDir() on every call, so both levels are re-checked each time.
        File imageCacheDir = new File(getStorageDir(), "imagecache");
        if (!imageCacheDir.isDirectory()) {
            imageCacheDir.mkdir();
        }
        return imageCacheDir;
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static boolean hasPrefs() {
        return (prefs != null);
    }

    public static void init(SharedPreferences prefs) {
        // Only the first call takes effect. Later SharedPreferences are ignored for the rest of
        // the process.
        if (EvteNoPrefs.prefs == null) {
            EvteNoPrefs.prefs = prefs;
        }
    }
    
    public static String getUuid() {
        // Until init() runs, every getter returns null, 0 or its default, and every setter does
        // nothing.
        return (prefs != null) ? prefs.getString("u_uuid", null) : null;
    }
    
    /**
     * apply() makes the value readable at once and writes it to disk in the background.
     */
    public static void setUuid(String u_uuid) {
        if (prefs != null) {
            prefs.edit().putString("u_uuid", u_uuid).apply();
        }
    }
    
    public static String getEmail() {
        return (prefs != null) ? prefs.getString("email", null) : null;
    }
    
    public static void setEmail(String email) {
        if (prefs != null) {
            prefs.edit().putString("email", email).apply();
        }
    }
    
    public static String getUserToken() {
        return (prefs != null) ? prefs.getString("userToken", null) : null;
    }

    public static void setUserToken(String userToken) {
        if (prefs != null) {
            prefs.edit().putString("userToken", userToken).apply();
        }
    }

    /**
     * Gets the time when the specified object was cached. If it wasn't cached, returns 0.
     * 
     * @param objectKey the object key to check for
     * @return the time the object was cached, in millis
     */
	public static long getCacheTime(String objectKey) {
        // The key is "cache" plus the object key, e.g. "banner" becomes "cachebanner". 0 means
        // never cached.
        return (prefs != null) ? prefs.getLong("cache" + objectKey, 0) : 0;
    }

    /**
     * Caches the specified object key with the current time in millis.
     * 
     * @param objectKey the object key to cache
     */
    public static void setCacheTime(String objectKey) {
        if (prefs != null) {
            prefs.edit().putLong("cache" + objectKey, System.currentTimeMillis()).apply();
        }
    }

    /**
     * Objects should only be cached for an hour. If their cache date is
     * before 1 hour ago, then this method will return true, meaning that
     * a new version of the object should be fetched (and refresh this cache
     * date with {@link #setCacheTime(String)}).
     * 
     * @param objectKey the object to check for
     * @return true if the object cache has expired
     */
	public static boolean isCacheExpired(String objectKey) {
        // Example: now = 10,000,000 ms gives oneHourAgo = 6,400,000. A cache time of 6,000,000 is
        // then expired. An object that was never cached (0) is always expired.
        Long objectCached = getCacheTime(objectKey);
        // 60 * 60 * 1000 = 3,600,000, well within int range.
        long oneHourAgo = System.currentTimeMillis() - (60 * 60 * 1000);
        return objectCached < oneHourAgo;
    }

    public static String getSecurityQuestions() {
        // A stored value wins. The default JSON is used when there are no prefs or the key is
        // missing.
        return (prefs == null) ? getDefaultSecurityQuestions()
                : prefs.getString("securityQuestions", getDefaultSecurityQuestions());
    }

    public static void setSecurityQuestions(String securityQuestions) {
        if (prefs != null) {
            prefs.edit().putString("securityQuestions", securityQuestions).apply();
        }
    }

    public static String getDefaultSecurityQuestions() {
        return "{\"questions\": [{\"id\":\"1\",\"position\":\"1\",\"text\":\"What is your mother's middle name?\"},{\"id\":\"2\",\"position\":\"2\",\"text\":\"What is your favorite childhood friend's name?\"},{\"id\":\"3\",\"position\":\"3\",\"text\":\"What is the city where your father was born?\"},{\"id\":\"4\",\"position\":\"4\",\"text\":\"What is the street you lived on in 3rd grade?\"},{\"id\":\"5\",\"position\":\"5\",\"text\":\"What is your maternal grandmother's first name?\"},{\"id\":\"6\",\"position\":\"6\",\"text\":\"What is your favorite teacher's last name?\"},{\"id\":\"7\",\"position\":\"7\",\"text\":\"What is your favorite news publication?\"}]}";
    }
    
    public static String getZoneExpiration(String zoneId) {
        // Zone data uses one key per zone id, e.g. "zoneExpiration-" + zoneId.
        return (prefs != null) ? prefs.getString("zoneExpiration-" + zoneId, null) : null;
    }
    
    public static void setZoneExpiration(String zoneId, String expiration) {
        if (prefs != null) {
            prefs.edit().putString("zoneExpiration-" + zoneId, expiration).apply();
        }
    }
    
    public static String getZoneWalls(String zoneId) {
        return  (prefs != null) ? prefs.getString("zoneWalls-" + zoneId, null) : null;
    }
    
    public static void setZoneWalls(String zoneId, String walls) {
        if (prefs != null) {
            prefs.edit().putString("zoneWalls-" + zoneId, walls).apply();
        }
    }
    
    public static int getZoneTickCount(String zoneId) {
        // 0 when the zone has no stored count or prefs are not set up.
        return  (prefs == null) ? 0 : prefs.getInt("zoneTickCount-" + zoneId, 0);
    }
    
    public static void setZoneTickCount(String zoneId, int tickCount) {
        if (prefs != null) {
            prefs.edit().putInt("zoneTickCount-" + zoneId, tickCount).apply();
        }
    }

    /**
     * Clears out the saved prefs, including cached info.
     */
    public static void clearPrefs() {
        if (prefs != null) {
            // Removes every key, including uuid, email, user token, cache times and all zone data.
            prefs.edit().clear().apply();
        }
    }
}
