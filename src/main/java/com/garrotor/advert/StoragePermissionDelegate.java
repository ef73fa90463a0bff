package com.garrotor.advert;

/**
 * Lets the app decide whether the SDK asks for the storage permission itself.
 */
public interface StoragePermissionDelegate {

    boolean shouldAdLibraryRequestStoragePermission();
}
