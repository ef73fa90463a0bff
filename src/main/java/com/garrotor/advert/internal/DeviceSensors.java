package com.garrotor.advert.internal;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Device attributes for the page's JavaScript: the volume of an audio stream (e.g.
 * {@link AudioManager#STREAM_MUSIC}), 0 to 1, read at once or watched for changes.
 */
class DeviceSensors {

    interface SensorListener {
        void onSensorChanged(int sensorType, float value);
    }

    static class SensorException extends Exception {
        private final String reason;

        SensorException(String reason) {
            super(reason);
            this.reason = reason;
        }

        String getReason() {
            return reason;
        }
    }

    private ContentObserver observer;

    static float readSensor(Context context, int streamType) throws SensorException {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) {
            throw new SensorException("Audio service not available.");
        }
        int max = audio.getStreamMaxVolume(streamType);
        if (max <= 0) {
            throw new SensorException("Audio stream not available.");
        }
        return audio.getStreamVolume(streamType) / (float) max;
    }

    /**
     * Tells the listener the stream's volume whenever the system settings change it.
     */
    void start(final Context context, final int streamType, final SensorListener listener) {
        stop(context);
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            private float last = -1;

            @Override
            public void onChange(boolean selfChange) {
                try {
                    float value = readSensor(context, streamType);
                    if (value != last) {
                        last = value;
                        listener.onSensorChanged(streamType, value);
                    }
                } catch (SensorException ignore) {
                }
            }
        };
        context.getApplicationContext().getContentResolver()
                .registerContentObserver(Settings.System.CONTENT_URI, true, observer);
    }

    void stop(Context context) {
        if (observer != null && context != null) {
            context.getApplicationContext().getContentResolver().unregisterContentObserver(observer);
        }
        observer = null;
    }
}
