// Stand-in for ExoPlayer r1 com.google.android.exoplayer.util.ManifestFetcher: loads and parses a manifest once.
package com.google.android.b.k;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.b.j.o;

import java.io.IOException;
import java.io.InputStream;

public class h<T> {

    /** ManifestCallback */
    public interface b_2<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    public interface Parser<T> {
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }

    private final String manifestUrl;
    private final o dataSource;
    private final Parser<T> parser;

    public h(String manifestUrl, o dataSource, Parser<T> parser) {
        this.manifestUrl = manifestUrl;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    /**
     * singleLoad: loads on a worker thread, answers on the callback looper.
     */
    public void a(Looper callbackLooper, final b_2<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        new Thread(new Runnable() {
            @Override
            public void run() {
                T manifest = null;
                IOException error = null;
                try (InputStream in = dataSource.open(Uri.parse(manifestUrl))) {
                    manifest = parser.parse(manifestUrl, in);
                } catch (IOException e) {
                    error = e;
                }
                final T loaded = manifest;
                final IOException failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            callback.onSingleManifestError(failure);
                        } else {
                            callback.onSingleManifest(loaded);
                        }
                    }
                });
            }
        }, "ManifestFetcher").start();
    }
}
