/*
 * Beacon region identified by a UUID with optional major and minor, always marked with origin
 * BEACON. enter() records when the beacon was last seen. currentState() turns a long silence into
 * an exit, so it has to be polled for exits to happen at all. Its JSON form carries only the
 * origin type.
 */
package com.elnotec.system.regions;

import com.elnotec.sdk.actions.Action2;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.system.logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRegion extends MonitoredRegion implements Action2 {
    public String uuid;
    public Integer major;
    public Integer minor;
    private boolean enabled;
    /**
     * Starts at construction time, so an INSIDE region that has never had enter() called counts
     * its silence from creation.
     */
    private Long lastSeen = System.currentTimeMillis();

    /**
     * Leaves major and minor null and the region disabled.
     */
    public BaseRegion(String uuid) {
        this(uuid, null, null, false);
    }

    public BaseRegion(String uuid, Integer major, Integer minor, boolean enabled) {
        super();
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.originType = MonitoredRegion.OriginType.BEACON;
        this.enabled = enabled;
    }

    @Override
    public final int enter() {
        // Refreshed on every enter, including repeats that return SAME, which keeps an inside
        // region alive.
        lastSeen = System.currentTimeMillis();
        this.seen = true;
        return super.enter();
    }

    /**
     * Only INSIDE regions can time out. Whole seconds come from integer division, so a gap of 30.9
     * s counts as 30 and returns SAME, while 31.2 s counts as 31 and exits, returning CHANGED
     * because the state was INSIDE.
     */
    public final int currentState() {
        if (this.state == MonitoredRegion.State.INSIDE) {
            Long now = System.currentTimeMillis();
            Long timeSinceSeen = (now - lastSeen)/1000;
            Logger2.verbose("Seconds since " + this.id  + "last seen: " + timeSinceSeen);
            // not seen for more than 30 seconds counts as an exit
            if (timeSinceSeen > 30)
                return super.exit();
            else
                return Result.SAME;

        } else {
            // OUTSIDE and UNKNOWN regions report NONE, and nothing changes.
            return Result.NONE;
        }
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * uuid, major and minor are not included; a JSON failure is logged and an empty object is
     * returned.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("origin_type", SignalOriginType.BEACON);
        } catch (JSONException e) {
            Logger2.debug("JSON error construction public beacon object");
        }
        return json;
    }


}
