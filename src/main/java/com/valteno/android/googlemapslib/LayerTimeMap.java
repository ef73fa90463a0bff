/*
 * Keeps each layer name's list of time strings in a HashMap. putTimes stores the caller's list as
 * is. getLayerNames and getTimes return fresh ArrayList copies, so callers can reverse or edit
 * them freely.
 */
package com.valteno.android.googlemapslib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for maintaining a map of layer names to their corresponding list of times.
 */
final class LayerTimeMap {
    private Map<String, List<String>> layerTimes = new HashMap<String, List<String>>();
    
    public LayerTimeMap() {
    }
    
    boolean isEmpty() {
        return layerTimes.size() == 0;
    }
    
    boolean isNotEmpty() {
        return layerTimes.size() > 0;
    }
    
    void putTimes(String layerName, List<String> times) {
        layerTimes.put(layerName, times);
    }
    
    List<String> getLayerNames() {
        return new ArrayList<String>(layerTimes.keySet());
    }
    
    /**
     * The layer must have been put first: an unknown name gives null from the map, and copying
     * null throws NullPointerException.
     */
    List<String> getTimes(String layerName) {
        return new ArrayList<String>(layerTimes.get(layerName));
    }
}
