/*
 * Extends Location with a random correlation id and a reference to the fix it was copied from, and
 * converts it to JSON or a Parcel. Each construction from a Location creates a new id, so two
 * copies of the same fix can be told apart.
 */
package com.elnotec.sdk.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.elnotec.sdk.engine.EngineSettings;
import com.elnotec.system.util.Clock;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RoxLocation extends Location
{
    public static final Parcelable.Creator<RoxLocation> CREATOR = new Parcelable.Creator<RoxLocation>()
    {
        @Override
        public RoxLocation createFromParcel(Parcel source)
        {
            return new RoxLocation(source);
        }

        @Override
        public RoxLocation[] newArray(int size)
        {
            return new RoxLocation[size];
        }
    };

    /**
     * Random per instance; written to JSON as correlation_id and carried through parcelling.
     */
    public UUID correlationId;
    /**
     * The original fix, not a copy; LocationManager wraps it again to get a new id.
     */
    public Location sourceLocation;

    /**
     * Creates a copy of the given location
     * @param source  source
     */
    public RoxLocation(@NonNull Location source)
    {
        super(source);

        // Create a correlation id for this location
        correlationId = UUID.randomUUID();
        sourceLocation = source;
    }

    private RoxLocation(Parcel source)
    {
        // Reads in the order writeToParcel wrote: the base Location, then the id, then the source;
        // set() then overwrites the base fields with the source's values.
        super(Location.CREATOR.createFromParcel(source));
        correlationId = (UUID) source.readSerializable();
        sourceLocation = source.readParcelable(Location.class.getClassLoader());
        set(sourceLocation);
    }

    /**
     * convert this object to json representation
     * @return JSONObject
     * @throws JSONException
     */
    @NonNull
    public final JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.putOpt("lat", getLatitude());
        json.putOpt("lon", getLongitude());
        json.putOpt("alt", getAltitude());
        json.putOpt("speed", getSpeed());
        json.putOpt("h_accuracy", getAccuracy());
        json.putOpt("ts", Clock.timestamp());
        // Seconds since the fix time; a fix 2500 ms old gives 2.5.
        json.putOpt("age", (System.currentTimeMillis() - getTime()) / 1000.0F);
        json.putOpt("bearing", getBearing());
        JSONObject device = new JSONObject();
        // Reflects the engine setting at the time of serialisation, not at the time of the fix.
        device.putOpt("auth_state", EngineSettings.locationEnabled);
        device.putOpt("slc_state", false);
        json.putOpt("loc_config", device);
        json.putOpt("correlation_id", correlationId);
        return json;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order must match the private Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeSerializable(correlationId);
        dest.writeParcelable(sourceLocation, 0);
    }
}
