/*
 * Bounded cache that evicts least recently used entries once the summed estimated size passes
 * maxSize. The LinkedHashMap keeps insertion order, get moves a hit to the newest position by
 * removing and re-putting it, and the map's eviction hook drops the eldest entry when a put pushes
 * the total over the limit. The SizeEstimator sets each value's cost; the default counts every
 * entry as 1.
 */
package com.garrotor.droid.lockerroom.data;

import com.garrotor.droid.lockerroom.common.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K,V> {

    public static interface SizeEstimator<V>{
        public int sizeOf(V obj);
    }

    public static class UniformItemEsimator<V> implements SizeEstimator<V>{
        @Override
        public int sizeOf(V obj)
        {
            return 1;
        }
    }

	private long maxSize;
    private long currentSize;

	/**
	 * The hook runs once per put, so at most one entry goes per insertion; with maxSize 10 and
	 * items of size 4 a third put reaches 12 and evicts the eldest to 8, but one put of size 20
	 * into an empty cache evicts that new entry itself.
	 */
	private LinkedHashMap<K,V> map = new LinkedHashMap<K,V>() {

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> entry)
        {
            if (currentSize > maxSize) {
                int entrySize = sizeEstimator.sizeOf(entry.getValue());
                Logger.logDebug("LruCache - Peak reached at "+size()+" items, size: " + currentSize+">"+maxSize+", removing: [" + entry.getKey() +", " + entry.getValue() + "] to gain:" + entrySize);
                currentSize -= entrySize;
                return true;
            } else {
                return false;
            }
        }
    };

    private final SizeEstimator<V> sizeEstimator;

	public LruCache(long maxSize, SizeEstimator<V> sizeEstimator){
		this.maxSize = maxSize;
        this.sizeEstimator = sizeEstimator;
	}
	public LruCache(long maxSize){
	    this(maxSize, new UniformItemEsimator<V>());
	}
    /**
     * Removing any old value first keeps currentSize from counting the key twice.
     */
    public V put(K key, V value){
       V old = remove(key);
       // Added before map.put so the eviction hook sees the new total.
       currentSize += sizeEstimator.sizeOf(value);
       map.put(key, value);
       return old;
    }
    /**
     * The remove and re-put move the key to the newest position in the map's order.
     */
    public V get(K key){
        V item = remove(key);
        if (item != null) {
            put(key, item);
        }
        return item;
    }

    /** Returns item from cache but does not apply any LRU logic */
    public V justGet(K key){
        return map.get(key);
    }
    public V remove(K key)
    {
        V item;
        if ((item = map.remove(key)) != null) {
            currentSize -= sizeEstimator.sizeOf(item);
        }
        return item;
    }

    public long cacheSize()
    {
        return currentSize;
    }
    public int size()
    {
        return map.size();
    }
    public void clear()
    {
        map.clear();
        currentSize = 0;
    }
}
