package com.garrotor.advert.adattribution;

import android.content.ContentValues;

// geo-targeted region of an iBeacon
public class BeaconRegion extends GeofenceRecord {

    private final String guid;
    private final String rssi;
    private final int major;
    private final int minor;

    /**
     * The base fields are validated by super first. Then major and minor must each be in 0..65535,
     * or IllegalArgumentException is thrown.
     */
    public BeaconRegion(String id, String name, String guid, int major, int minor, String rssi, double latitude, double longitude, float radius, int weight, int capacity) throws IllegalArgumentException {
        super(id, name, latitude, longitude, radius, weight, capacity);
        this.guid = guid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        validateIds(minor, major);
    }

    /**
     * Missing columns give a null guid and rssi and 0 for major and minor, which still pass
     * validation.
     */
    public BeaconRegion(CursorReader cursor) {
        super(cursor);
        // read ibeacon common fields from cursor
        guid = cursor.getString("guid", null);
        major = cursor.getInteger("major", 0);
        minor = cursor.getInteger("minor", 0);
        rssi = cursor.getString("rssi", null);
        validateIds(minor, major);
    }

    public String getGuid() {
        return guid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public ContentValues toContentValues() {
        // start with location fields from base class
        ContentValues values = super.toContentValues();
        values.put("guid", guid);
        values.put("major", major);
        values.put("minor", minor);
        values.put("rssi", rssi);
        return values;
    }

    /**
     * 0xffff is 65535, so both ids must fit in 16 bits.
     */
    private void validateIds(int minor, int major) throws IllegalArgumentException {
        if (minor < 0 || minor > 0xffff) {
            throw new IllegalArgumentException("invalid minor: " + minor);
        }
        if (major < 0 || major > 0xffff) {
            throw new IllegalArgumentException("invalid major: " + major);
        }
    }

    /**
     * This override drops the radius check, so a beacon region's radius is never checked here.
     */
    @Override
    protected void validate(String id, double latitude, double longitude, float radius) throws IllegalArgumentException {
        // skip the radius check
        validateLocation(id, latitude, longitude);
    }

    /**
     * Uses the same fields as equals, so contains and removeAll in GeofenceMonitor tell beacons
     * apart by guid, rssi, major and minor.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((guid == null) ? 0 : guid.hashCode());
        result = prime * result + major;
        result = prime * result + minor;
        result = prime * result + ((rssi == null) ? 0 : rssi.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        boolean result;
        if (this == other)
        {
            result = true;
        }
        else {
            // The instanceof check means a BeaconRegion never equals a plain GeofenceRecord
            // through this method.
            result = super.equals(other) && other instanceof BeaconRegion;
            if (result) {
                BeaconRegion that = (BeaconRegion) other;
                result = ((this.guid == null) ? that.guid == null : this.guid.equals(that.guid))
                        && ((this.rssi == null) ? that.rssi == null : this.rssi.equals(that.rssi))
                        && (this.major == that.major)
                        && (this.minor == that.minor);
            }
        }
        return result;
    }
}
