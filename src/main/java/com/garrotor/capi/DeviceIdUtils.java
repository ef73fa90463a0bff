/*
 * Keeps one device id in two places, shared preferences under the key uid and a text file on
 * external storage, and reconciles them on each load. loadOrCreateDeviceId reads both copies, lets
 * the file win when they disagree, copies a value that exists in only one place to the other, and
 * creates a new id when neither exists. The file helpers log failures instead of throwing, so a
 * missing or unwritable external storage still yields an id stored only in preferences.
 */
package com.garrotor.capi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Utility class for loading device id from default preferences or it's automatic creation.
 */
class DeviceIdUtils {

    /** Directory on external storage */
    private File dirForId;

    /** Text file that contains the id */
    private File fileForId;

    /**
     * Both paths are fixed at construction from the external storage root; the id file sits in a
     * garrotor directory there.
     */
    public DeviceIdUtils() {
        String sdCardPath = Environment.getExternalStorageDirectory().getPath();
        dirForId = new File(sdCardPath, "garrotor");
        fileForId = new File(dirForId, "id");
    }

    /**
     * Returns the reconciled id; never null, because the final branch always assigns either an MD5
     * hex string or a random UUID.
     */
    public String loadOrCreateDeviceId(Context context, SharedPreferences prefs) {
        Logger.logDebug("Loading DeviceId from SharedPreferences and file.");
        String fromSP = prefs.getString("uid", null);
        String fromFile = readIdFromFile();
        String id = null;
        if (fromSP != null) {
            if (fromFile != null) {
                // An empty id file reads as an empty string, not null, so it takes part in this
                // comparison like any other value.
                if (fromSP.equals(fromFile)) {
                    Logger.logDebug("DeviceId found in SharedPreferences and file (" + fromSP + ").");
                    id = fromSP;
                } else {
                    Logger.logDebug("DeviceId found in SharedPreferences (" + fromSP + ") but not the same as in file (" + fromFile + "). Updating SharedPreferences.");
                    // update SharedPreferences
                    SharedPreferences.Editor editor = prefs.edit();
                    // The file copy takes precedence over preferences, so preferences are
                    // overwritten with it; commit writes synchronously before the id is returned.
                    editor.putString("uid", fromFile).commit();
                    id = fromFile;
                }
            } else {
                // save to file
                Logger.logDebug("DeviceId found in SharedPreferences (" + fromSP + ") but not in file. Saving it to file.");
                // The preference value is returned even if this write fails, since writeIdToFile
                // only logs errors.
                writeIdToFile(fromSP);
                id = fromSP;
            }
        } else if (fromFile != null) {
            Logger.logDebug("DeviceId not found in SharedPreferences but found in file (" + fromFile + "). Updating SharedPreferences.");
            // update SharedPreferences
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("uid", fromFile).commit();
            id = fromFile;
        } else {
            Logger.logDebug("DeviceId not found.");
            // create one
            final ContentResolver resolver = context.getContentResolver();
            // ANDROID_ID may be null or empty, and the check below also rejects two specific
            // values, in which case a random UUID is used instead.
            String androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);

            // skip known invalid ANDROID_ID values
            if (androidId != null
                    && androidId.length() != 0
                    && !androidId.equals("dead00beef")
                    && !androidId.equals("9774d56d682e549c")) {
                // Hashing the platform id gives a 32-character lowercase hex id that stays the
                // same when regenerated on the same device.
                id = md5Hash(androidId);
                Logger.logDebug("New ANDROID_ID DeviceId (" + id + ") created.");
            } else {
                // A random UUID differs on every creation, so this id survives only through the
                // two saved copies.
                id = UUID.randomUUID().toString();
                Logger.logDebug("New random DeviceId (" + id + ") created.");
            }
            // save everywhere
            Logger.logDebug("Updating SharedPreferences and saving it to file.");
            // The new id is written to both places so the next load takes the matching branch at
            // the top.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("uid", id).commit();
            writeIdToFile(id);
        }

        return id;
    }

    /**
     * Returns null when the file is absent or cannot be read, which makes loadOrCreateDeviceId
     * treat the file copy as missing.
     */
    private String readIdFromFile() {
        String id = null;
        if (fileForId.exists()) {
            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(fileForId, "r");
                // Reads the whole file as the id, with no trimming, using the platform default
                // charset that writeIdToFile also uses.
                byte[] idBytes = new byte[(int) randomAccessFile.length()];
                randomAccessFile.readFully(idBytes);
                id = new String(idBytes);
            } catch (FileNotFoundException e) {
                Logger.logWarning("File cannot be opened.", e);
            } catch (IOException e) {
                Logger.logWarning("I/O error.", e);
            } finally {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        return id;
    }

    private void writeIdToFile(String id) {
        // The directory is created on demand; if that fails nothing is written and the caller
        // still proceeds with the id.
        if (dirForId.exists() || dirForId.mkdirs()) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(fileForId);
                fos.write(id.getBytes());
            } catch (FileNotFoundException e) {
                Logger.logWarning("File cannot be opened.", e);
            } catch (IOException e) {
                Logger.logWarning("I/O error.", e);
            } catch (SecurityException e) {
                Logger.logWarning("Security exception: " + e.getMessage());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        } else {
            Logger.logDebug("Cannot create directory on external storage.");
        }
    }


    /**
     * Returns a fixed-width hex MD5 digest of the string's default-charset bytes, or null for null
     * input.
     */
    private String md5Hash(String str) {
        String value = null;
        if (str == null) {
            return null;
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            // MD5 is standard in Java, so this turns an unexpected absence into an unchecked
            // failure instead of a checked one.
            throw new IllegalStateException("We need md5", e);
        }
        md.update(str.getBytes());
        // The signum 1 keeps the value positive, but toString drops leading zeros; a digest
        // starting with byte 0x0a gives 31 hex digits, and the loop pads it back to 32.
        value = new BigInteger(1, md.digest()).toString(16);
        while (value.length() < 32) {
            value = "0" + value; // pad with leading zero if needed
        }
        return value;
    }
}
