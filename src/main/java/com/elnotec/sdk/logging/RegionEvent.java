/*
 * Records entering or leaving a monitored region and writes its type, time, id, origin type and
 * app flag as JSON. When the region is a BaseRegion, it also adds uuid, major and minor.
 */
package com.elnotec.sdk.logging;

import android.support.annotation.NonNull;

import com.elnotec.system.regions.BaseRegion;
import com.elnotec.system.regions.MonitoredRegion;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegionEvent extends LogEntry {
    private MonitoredRegion region;

    /**
     *
     * @param type enter|exit
     * @param eventRegion
     */
    public RegionEvent(String type, MonitoredRegion eventRegion) {
        super(type);
        region = eventRegion;
    }

    @NonNull
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("type", type);
        // put with a double throws JSONException if the timestamp is NaN or infinite.
        json.put("ts", timestamp);
        json.put("identifier", region.id);
        // Lower-cased with the default locale, so the spelling of region_type follows the enum's
        // toString.
        json.put("region_type", region.originType.toString().toLowerCase());
        json.put("is_app", region.isApp());

        if (region instanceof BaseRegion) {
            json.put("uuid", ((BaseRegion) region).uuid);
            json.putOpt("major", ((BaseRegion) region).major);
            json.putOpt("minor", ((BaseRegion) region).minor);
        }

        return json;
    }
}
