/*
 * Asks the system media scanner to index one file. connect starts the binding, the connected
 * callback requests the scan, and completion disconnects.
 */
package com.garrotor.advert.internal.b;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private final String path;
    private final MediaScannerConnection connection;

    MediaScanner(Context context, String path) {
        this.path = path;
        connection = new MediaScannerConnection(context, this);
    }

    void connect() {
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        connection.scanFile(path, null);
    }

    @Override
    public void onScanCompleted(String s, Uri uri) {
        connection.disconnect();
    }

}
