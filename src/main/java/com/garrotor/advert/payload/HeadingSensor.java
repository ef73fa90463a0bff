package com.garrotor.advert.payload;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

/**
 * Listens to the accelerometer and magnetometer from construction until unregister() is called.
 * Each sensor event produces a heading. The owner must call unregister() to stop the listening.
 */
class HeadingSensor implements SensorEventListener {

    interface HeadingCallback {
        void onHeadingChanged(HeadingData headingData);
    }

    static class HeadingData {
        double heading;
        double declination;
        double fieldX;
        double fieldY;
        double fieldZ;
    }

    private final HeadingCallback callback;

    private final SensorManager sensorManager;
    private final Sensor accelSensor;
    private final Sensor magnetSensor;

    private GeomagneticField geomagneticField;

    // Filtered values from the accelerometer and magnetic field sensors,
    // and the rotation matrix and orientation derived from them.

    private final float[] accelValues = new float[3];
    private final float[] magnetValues = new float[3];
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];

    private double fieldX = -1.0f;
    private double fieldY = -1.0f;
    private double fieldZ = -1.0f;

    /**
     * Throws IllegalStateException when either sensor is missing. In that case no listener has
     * been registered.
     */
    HeadingSensor(Context context, HeadingCallback listener, Location currentLocation) throws IllegalStateException {
        callback = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if (accelSensor == null || magnetSensor == null) {
            throw new IllegalStateException("Cannot find sensors");
        }

        sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magnetSensor, SensorManager.SENSOR_DELAY_NORMAL);

        updateGeomagneticField(currentLocation);
    }

    void unregister() {
        if (accelSensor != null) {
            sensorManager.unregisterListener(this, accelSensor);
        }
        if (magnetSensor != null) {
            sensorManager.unregisterListener(this, magnetSensor);
        }
    }

    /**
     * With a null location the field stays null, so the reported true heading remains -1.
     */
    private void updateGeomagneticField(Location location) {
        if (location != null) {
            geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // lowPassFilter updates accelValues in place and returns that same array, so these
                // copies write each value onto itself.
                float[] values = lowPassFilter(event.values, accelValues);
                accelValues[0] = values[0];
                accelValues[1] = values[1];
                accelValues[2] = values[2];
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                float[] magValues = lowPassFilter(event.values, magnetValues);
                magnetValues[0] = magValues[0];
                magnetValues[1] = magValues[1];
                magnetValues[2] = magValues[2];
            }
        } catch (Exception e) {
            // ignore
        }

        // Until both sensors have reported, one of the arrays is still zeros. getRotationMatrix
        // then returns false and leaves the matrix unchanged.
        SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magnetValues);
        SensorManager.getOrientation(rotationMatrix, orientation);

        double headingRadians = orientation[0];
        double heading = Math.toDegrees(headingRadians);
        // The azimuth from getOrientation lies between -180 and 180 degrees. For example, -90
        // becomes 270.
        if (heading < 0) {
            heading += 360;
        } else if (heading > 360) {
            heading -= 360;
        }

        // -1 marks "no true heading". HeadingCollector tests declination > -1.
        double betterHeading = -1.0f;
        if (geomagneticField != null) {
            /**
             * Get a new heading value by adjusting it based on a combination of the
             * current heading and the geomagnetic field for the latitude, longitude
             * , and (approximate) altitude of the current location.
             */
            betterHeading = Math.toDegrees(headingRadians);
            // Adding the local declination turns the magnetic azimuth into a true heading. For
            // example, -10 + 3 = -7, which wraps to 353.
            betterHeading += geomagneticField.getDeclination();

            // These are model field components in nanotesla, not sensor readings. They stay -1
            // until a location is known.
            fieldX = geomagneticField.getX();
            fieldY = geomagneticField.getY();
            fieldZ = geomagneticField.getZ();

            if (betterHeading < 0) {
                betterHeading += 360;
            } else if (betterHeading > 360) {
                betterHeading -= 360;
            }
        }

        if (callback != null) {
            // A new HeadingData is created per event, so the callback may keep the object.
            HeadingData data = new HeadingData();
            data.heading = heading;
            data.declination = betterHeading;
            data.fieldX = fieldX;
            data.fieldY = fieldY;
            data.fieldZ = fieldZ;

            callback.onHeadingChanged(data);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // nothing
    }

    /**
     * Smooth out a given input float array based on a given old float array.
     *
     * @param input  array of new input values to add to the low-pass filter
     * @param output previously filtered values, updated in place
     * @return low-pass filtered float array
     * @throws NullPointerException     if the input or prev arrays are null
     * @throws IllegalArgumentException if the input array length is not the same as
     *                                  prev array length
     */
    private static float[] lowPassFilter(final float[] input, final float[] output) {
        // Exponential smoothing with alpha 0.25. Starting from an old value of 0, an input of 8
        // gives 2, and the same input again gives 3.5.
        if (input == null || output == null) {
            throw new NullPointerException("input and prev float arrays must be non-NULL");
        }
        if (input.length != output.length) {
            throw new IllegalArgumentException("input and prev must be the same " +
                    "length");
        }

        // smoothing factor
        final float alpha = 0.25f;

        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }

        return output;
    }
}
