/*
 * A known beacon parsed from registry JSON, holding its identity, tags and latest ranged reading,
 * and exposing them as an action source. The constructor reads required fields and throws
 * JSONException when any is missing. Serialization goes through toPublicJson.
 */
package com.elnotec.sdk.beacons;

import android.support.annotation.NonNull;

import com.elnotec.sdk.actions.ActionCallback;
import com.elnotec.sdk.actions.ActionSource;
import com.elnotec.sdk.actions.ActionTrigger;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.system.logging.Logger2;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PublicBeacon implements ActionSource, ActionCallback {
public
	String id;
    public RangedBeacon ibeacon;
private
    String name;
private
    String monitoring;
private ActionTrigger identifier;
    @NonNull
    private Set<String> tags = new HashSet<String>();
private
	boolean isApp;

    public PublicBeacon(@NonNull JSONObject json) throws JSONException {
        // Uppercasing the id lets BeaconRegistry detect duplicates regardless of case.
        this.id = json.getString("id").toUpperCase();
        this.name = json.getString("name");
        this.monitoring = json.getString("monitoring");
        this.ibeacon = new RangedBeacon(json.getJSONObject("ibeacon"));

        this.isApp = json.optBoolean("is_app", true);
        final JSONObject meta = json.getJSONObject("meta");
        final JSONArray array = meta.getJSONArray("tags");
        // Tags go into a set, so repeated tags collapse and their output order is not kept.
        for (int i = 0; i < array.length(); i++) {
            this.tags.add(array.getString(i));
        }

        // The trigger is built once, from the uppercased id, with type beacon.
        this.identifier = new ActionTrigger(this.id, "beacon");
    }

    @NonNull
	@Override
    public final JSONObject toPublicJson() {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("id", this.id);
            obj.put("name", this.name);
            final JSONArray tagArray = new JSONArray();
            for (String tag : this.tags) {
                tagArray.put(tag);
            }
            obj.put("tags", tagArray);
            obj.putOpt("origin_type", SignalOriginType.BEACON);
            // Proximity comes from ibeacon, which the ranging code replaces with each new reading.
            obj.put("proximity", this.ibeacon.getProximity());
        } catch (JSONException e) {
            Logger2.debug("JSON error construction public beacon object");
        }
        return obj;
    }

    @NonNull
    @Override
	public final JSONObject toJson() throws JSONException {
    	return this.toPublicJson();
    }

	@Override
	public final ActionTrigger getTrigger() {
		return this.identifier;
	}

	@Override
	public final SignalOriginType getOriginType() {
		return SignalOriginType.BEACON;
	}
}
