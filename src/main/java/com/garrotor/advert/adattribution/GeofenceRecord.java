package com.garrotor.advert.adattribution;

import android.content.ContentValues;

import com.google.android.gms.location.Geofence;

/**
 * A waypoint region from the regions server: a circle with an id, a name, a weight and a capacity.
 * It is stored in the {@link EventDatabase} and registered as a Play services geofence.
 */
public class GeofenceRecord extends RegionValidator {

    private final String id;
    private final String name;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int weight;
    private final int capacity;

    public GeofenceRecord(String id, String name, double latitude, double longitude, float radius, int weight, int capacity)
            throws IllegalArgumentException {
        validate(id, latitude, longitude, radius);
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.weight = weight;
        this.capacity = capacity;
    }

    GeofenceRecord(CursorReader cursor) {
        id = cursor.getString("id", null);
        name = cursor.getString("name", null);
        latitude = cursor.getDouble("latitude", 0);
        longitude = cursor.getDouble("longitude", 0);
        radius = cursor.getFloat("radius", 0);
        weight = cursor.getInteger("weight", 0);
        capacity = cursor.getInteger("capacity", 0);
    }

    protected void validate(String id, double latitude, double longitude, float radius) throws IllegalArgumentException {
        validateLocation(id, latitude, longitude);
        if (radius <= 0) {
            throw new IllegalArgumentException("invalid radius: " + radius);
        }
    }

    protected void validateLocation(String id, double latitude, double longitude) throws IllegalArgumentException {
        validateRegion(id, latitude, longitude);
    }

    public String getRequestId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("radius", radius);
        values.put("weight", weight);
        values.put("capacity", capacity);
        return values;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        long bits = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        result = 31 * result + Float.floatToIntBits(radius);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        GeofenceRecord that = (GeofenceRecord) other;
        return (id != null ? id.equals(that.id) : that.id == null)
                && latitude == that.latitude && longitude == that.longitude && radius == that.radius;
    }
}
