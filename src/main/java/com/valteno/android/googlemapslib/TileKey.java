/*
 * Identifies one tile request by column, row, zoom, comma-joined layers, optional style and time.
 * It builds its request URL once in the constructor and derives its disk-cache file name on
 * demand. equals compares every field but the URL; TileLoader relies on it to find queued and
 * stale fetch tasks.
 */
package com.valteno.android.googlemapslib;

import java.util.Locale;

class TileKey {
    private static final String CACHE_PREFIX = "iMapTileCache";
    /**
     * Example: column 3, row 5, zoom 7, layers "a,b", time "t" gives iMapTileCache3-5-7-a,b-t.png.
     * A non-empty style adds "-style" before ".png".
     */
    private static final String FILE_NAME_FORMAT = CACHE_PREFIX + "%d-%d-%d-%s-%s.png";
    private int column, row, zoom;
    private String url = null, layers = null, style = null;
    private String time = null;
    
    public TileKey(int column, int row, int zoom, String layers, String style, String time) {
        this.column = column;
        this.row = row;
        this.zoom = zoom;
        this.layers = layers;
        this.style = style;
        this.time = time;
        
        // Build the request url
        buildUrl();
    }

    public String getFileName() {
        if (this.style != null && this.style.length() > 0) {
            return String.format(Locale.US, CACHE_PREFIX + "%d-%d-%d-%s-%s-%s.png", this.column, this.row,
                                 this.zoom, this.layers, this.time, this.style);
        }
        return String.format(Locale.US, FILE_NAME_FORMAT, this.column, this.row, this.zoom, this.layers, this.time);
    }
    
    /**
     * Called from the constructor after all fields are set, since it reads layers, style and time.
     * layers must be non-null because it is split. The base URL is read once here, so a later base
     * URL change does not reach existing keys.
     */
    private void buildUrl() {
        // Only the number of comma-separated parts matters. One part gives the path form with
        // ?STYLE=, and more give the comptile query with LAYERS, TIMES and &STYLES=. Path segments
        // are ordered zoom, column, row.
        String layers[] = this.layers.split(",");
        String baseUrl = WDTSwarmManager.getInstance().getBaseUrl();

        if (layers.length == 1) {
            String styleArg = "";
            if (this.style != null && this.style.length() > 0) {
                styleArg = String.format("?STYLE=%s", this.style);
            }

            this.url = String.format(Locale.US, "%s/swarmweb/tile/%s/%s/%d/%d/%d.png%s",
                                baseUrl, this.layers, this.time, this.zoom, this.column, this.row,
                                styleArg);
        } else {
            String styleArg = "";
            if (this.style != null && this.style.length() > 0) {
                styleArg = String.format("&STYLES=%s", this.style);
            }

            this.url = String.format(Locale.US, "%s/swarmweb/comptile/%d/%d/%d.png?LAYERS=%s&TIMES=%s%s",
                                baseUrl, this.zoom, this.column, this.row, this.layers, this.time,
                                styleArg);
        }
    }
    
    public int getColumn() {
        return this.column;
    }
    
    public int getRow() {
        return this.row;
    }
    
    public int getZoom() {
        return this.zoom;
    }
    
    public String getLayers() {
        return this.layers;
    }
    
    public String getUrl() {
        return this.url;
    }
    
    public String getTime() {
        return this.time;
    }
    
    @Override
    public boolean equals(Object o) {
        // layers and time are dereferenced directly, so both must be non-null.
        boolean equal = true;
        
        if(this == o) {
            equal = true;
        } else if(!(o instanceof TileKey)) {
            equal = false;
        } else {
            TileKey other = (TileKey)o;
            boolean columnSame = this.column == other.column;
            boolean rowSame = this.row == other.row;
            boolean zoomSame = this.zoom == other.zoom;
            boolean layersSame = this.layers.equals(other.layers);
            boolean timeSame = this.time.equals(other.time);
            
            // A null style matches only a null style. An empty style is not equal to null, even
            // though both yield the same file name and URL.
            if (this.style != null) {
                if (columnSame && rowSame && zoomSame && layersSame && timeSame &&
                    this.style.equals(other.style)) {
                    equal = true;
                } else {
                    equal = false;
                }
            } else if (columnSame && rowSame && zoomSame && layersSame && timeSame &&
                       other.style == null) {
                equal = true;
            } else {
                equal = false;
            }
        }
        
        return equal;
    }
}
