/*
 * Loads tiles on a three-thread pool and reports each result to a single listener. Each task tries
 * the disk cache first, then the network, and writes fetched bytes back to the cache. fetchTiles
 * first drops queued tasks for tiles missing from the new list, then queues any tile not already
 * waiting. The loader is a lazily created singleton. Its HTTP client is the manager's client with
 * a ten-second read timeout.
 */
package com.valteno.android.googlemapslib;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class TileLoader {
    private static TileLoader instance;
    private OkHttpClient client;
    private TileCallback listener = null;
    private LinkedBlockingQueue<Runnable> queue = null;
    private ThreadPoolExecutor executor = null;
    private boolean enabled = true;
    
    private TileLoader() {
        this.queue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum size are both 3 and the queue is unbounded. At most three fetches run
        // at once, and the rest wait in this queue.
        this.executor = new ThreadPoolExecutor(3, 3, 30L, TimeUnit.SECONDS, this.queue);   
        this.client = TileUtils.withTimeout(
                WDTSwarmManager.getInstance().getHttpClient(), 10 * 1000);
    }
    
    public static synchronized TileLoader getInstance() {
        // Create the instance if necessary
        if(instance == null) {
            instance = new TileLoader();
        }
        
        return instance;
    }
    
    public void setListener(TileCallback listener) {
        this.listener = listener;
    }
    
    public void fetchTiles(ArrayList<TileKey> tiles, final String layers, String time) {
        if(tiles != null && tiles.size() != 0) {
            ArrayList<TileKey> tilesToFetch = tiles;
            
            // Cancel any stale requests
            this.cancelStaleTasks(tilesToFetch);
            
            // Create a task for each tile and queue it up
            for(final TileKey key : tilesToFetch) {
                FetchTask task = new FetchTask(key);
                
                // queue.contains goes through FetchTask.equals, which compares tiles, so a waiting
                // tile is not queued twice. A task that is already running has left the queue, and
                // its tile can be submitted again.
                if(!queue.contains(task)) {
                    executor.execute(task);
                }
            }
        }
    }
    
    private void cancelStaleTasks(ArrayList<TileKey> tilesToKeep) {
        // The cast is needed because the executor's queue is typed as Runnable. fetchTiles only
        // ever submits FetchTask objects.
        LinkedBlockingQueue<FetchTask> queue = (LinkedBlockingQueue<FetchTask>)(LinkedBlockingQueue)this.queue;
        
        // Removing during iteration is allowed because LinkedBlockingQueue iterators are weakly
        // consistent and do not throw ConcurrentModificationException. tilesToKeep.contains uses
        // TileKey.equals.
        for(final FetchTask task : queue) {
            if(!tilesToKeep.contains(task.getTile())) {
                queue.remove(task);
            }
        }
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    class FetchTask implements Runnable {
        TileKey tile;
        
        public FetchTask(TileKey tile) {
            this.tile = tile;
        }
        
        TileKey getTile() {
            return this.tile;
        }
        
        @Override
        public void run() {
            byte[] data = TileDiskCache.readFromCache(tile);
            
            if(data == null) {
                Request.Builder requestBuilder = new Request.Builder()
                        .url(tile.getUrl());
    
                // When disabled, the request asks for no-cache, so OkHttp must validate with the
                // server instead of serving a stored response.
                if(!TileLoader.this.enabled) {
                    requestBuilder = TileUtils.withCacheControl(requestBuilder);
                }
                
                // Blocks this pool thread. The result is null only if the call or the body read
                // throws, and any returned body is stored.
                data = TileUtils.executeForBytes(client, requestBuilder.build());
                
                // Store if possible
                if(data != null) {
                    TileDiskCache.writeToCache(tile, data);
                }
            }
            
            // Runs on the pool thread, not the main thread; data is null when both the cache and
            // the network failed.
            if(TileLoader.this.listener != null) {
                TileLoader.this.listener.onTileLoaded(tile, data);
            }
        }
        
        @Override
        public boolean equals(Object o) {
            boolean equal = false;
            
            if(this == o) {
                equal = true;
            } else if(!(o instanceof FetchTask)) {
                equal = false;
            } else {
                FetchTask other = (FetchTask)o;
                // Two tasks are equal exactly when their tiles are equal.
                equal = this.tile.equals(other.tile);
            }
            
            return equal;
        }
    }
}
