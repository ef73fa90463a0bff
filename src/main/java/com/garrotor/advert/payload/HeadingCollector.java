/*
 * Samples compass data by creating a HeadingSensor and blocking the calling thread for minInterval
 * ms. During that wait the sensor callback writes the latest readings into volatile fields. The
 * sensor is then unregistered and the readings are copied into a HeadingItem. When permission
 * allows, the last known location lets the sensor compute declination-corrected heading and field
 * components, and it also supplies the accuracy value.
 */
package com.garrotor.advert.payload;

import android.content.Context;
import android.location.Location;

import com.garrotor.advert.config.HeadingConfig;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.location.LocationProxy;

class HeadingCollector extends PayloadCollector<HeadingConfig> {

    /**
     * Sampling window in ms. The constructor can only raise it above 1000: a value of 500 keeps
     * 1000, while 3000 becomes 3000.
     */
    private long minInterval = 1000;

    /**
     * These fields are volatile because the sensor callback writes them and this thread reads them
     * after the sleep. They persist across calls.
     */
    private volatile double heading;
    private volatile double declination;
    private volatile double fieldX;
    private volatile double fieldY;
    private volatile double fieldZ;

    HeadingCollector(Context context, long interval, long heading, HeadingConfig data) {
        super(context, interval, data);

        if (heading > minInterval) {
            minInterval = heading;
        }
    }

    @Override
    protected String getPayloadName() {
        return "heading";
    }

    @Override
    protected DataItem collectRecord() {

        boolean hasData = false;
        HeadingItem row = null;
        HeadingSensor sensor = null;
        Location currentLocation = AdUtils.hasLocationPermission(context) ? LocationProxy.getLastLocation(context) : null;

        try {
            sensor = new HeadingSensor(context, new HeadingSensor.HeadingCallback() {
                @Override
                public void onHeadingChanged(HeadingSensor.HeadingData data) {
                    heading = data.heading;
                    declination = data.declination;
                    
                    fieldX = data.fieldX;
                    fieldY = data.fieldY;
                    fieldZ = data.fieldZ;
                }
            }, currentLocation);

            // The wait gives sensor events time to arrive. If the constructor throws (for example,
            // when sensors are missing) or the sleep is interrupted, hasData stays false.
            Thread.sleep(minInterval);

            // This flag is set even if no event arrived during the wait, in which case the fields
            // still hold values from an earlier run, or 0.
            hasData = true;
        } catch (Exception e) {
            // ignore
        } finally {
            // Unregistering in finally stops sensor updates however the wait ended.
            if (sensor != null) {
                sensor.unregister();
            }
        }

        if (hasData) {
            row = new HeadingItem(label);

            // The sensor reports -1 for the corrected heading when it has no location-based field,
            // so that case becomes "N/A".
            if (declination > -1) {
                row.trueHeading = payloadOptions.isTrueHeadingEnabled() ? String.valueOf(declination) : "N/A";
            } else {
                row.trueHeading = "N/A";
            }

            row.x = payloadOptions.isXEnabled() ? String.valueOf(fieldX) : "N/A";
            row.y = payloadOptions.isYEnabled() ? String.valueOf(fieldY) : "N/A";
            row.z = payloadOptions.isZEnabled() ? String.valueOf(fieldZ) : "N/A";
            row.magnetic = payloadOptions.isMagneticEnabled() ? String.valueOf(heading) : "N/A";

            if (currentLocation == null) {
                row.accuracy = "N/A";
            } else {
                row.accuracy = payloadOptions.isAccuracyEnabled() ? String.valueOf(currentLocation.getAccuracy()) : "N/A";
            }
        }

        // The method returns null when no sample was taken.
        return row;
    }

    @Override
    protected int getPayloadId() {
        return 10005;
    }
}
