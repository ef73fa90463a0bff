/*
 * Supplies Google Maps with Swarm tile URLs. The constructor settles on one comma-joined time
 * string for every configured layer. getTileUrl then formats either a single-layer path URL or a
 * composite-tile query URL, chosen by how many comma-separated layers are set.
 */
package com.valteno.android.googlemapslib;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * URL builder for Swarm tiles.
 */
class SwarmTileProvider extends UrlTileProvider {
    private String layer = null, layers = null, style = null;
    private String times = null;
    /**
     * Only one time set is computed, since timeCount stays 1.
     */
    private int timeCount = 1;
    
    public SwarmTileProvider(int width, int height, String layer, String layers, String style,
                             LayerTimeMap layerTimes) {
        super(width, height);
        
        this.layer = layer;
        this.layers = layers;
        this.style = style;

        // Use newest times across all layers
        LayerTimeMap alignedTimes = TileUtils.alignTimes(layerTimes, this.layer);
        // alignTimes first maps each other layer's times onto the primary layer's times. With a
        // count of 1, combineTimes joins the last listed time of each layer in layers, in order.
        // Its single entry, taken by the get below, is used for every tile. Each of these layers
        // must have at least one aligned time, or the lookups throw.
        ArrayList<String> combinedTimes = TileUtils.combineTimes(alignedTimes, this.layer,
                this.layers, this.timeCount);
        this.times = combinedTimes.get(combinedTimes.size() - 1);
    }
    
    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        URL url = null;
        String path = "";

        // The split is only used to count layers; the URL itself carries the whole comma-joined
        // field.
        String layers[] = this.layers.split(",");
        String baseUrl = WDTSwarmManager.getInstance().getBaseUrl();
        boolean hasStyle = this.style != null && this.style.length() > 0;

        // Example for one layer "radar", time "t", zoom 4, x 2, y 9:
        // base/swarmweb/tile/radar/t/4/2/9.png. With layers "a,b" and times "t1,t2" the URL is
        // instead base/swarmweb/comptile/4/2/9.png?LAYERS=a,b&TIMES=t1,t2, with any style appended
        // as &STYLES=.
        if (layers.length == 1) {
            String styleArg = "";
            if (hasStyle) {
                styleArg = String.format("?STYLE=%s", this.style);
            }

            path = String.format(Locale.US, "%s/swarmweb/tile/%s/%s/%d/%d/%d.png%s", baseUrl,
                    this.layers, this.times, zoom, x, y, styleArg);
        } else {
            String styleArg = "";
            if (hasStyle) {
                styleArg = String.format("&STYLES=%s", this.style);
            }

            path = String.format(Locale.US, "%s/swarmweb/comptile/%d/%d/%d.png?LAYERS=%s&TIMES=%s%s",
                    baseUrl, zoom, x, y, this.layers, this.times, styleArg);
        }

        // A malformed path is swallowed and null is returned.
        try {
            url = new URL(path);
        } catch (MalformedURLException e) {
        }
        return url;
    }
}
