/*
 * Notified per tile after loading; data is null when nothing was obtained.
 */
package com.valteno.android.googlemapslib;

interface TileCallback {
    void onTileLoaded(TileKey key, byte[] data);
}
