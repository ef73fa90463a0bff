package com.garrotor.advert.payload;

import android.app.PendingIntent;
import android.content.Context;

import com.garrotor.advert.VerveLog;
import com.garrotor.advert.adattribution.AlarmScheduler;
import com.garrotor.advert.adattribution.VerveSupportService;

/**
 * Base of the payload collectors. A collector builds one record of its payload on a background
 * thread, hands it to the store of the {@link PayloadManager} and schedules its next collect
 * alarm ("start_collect" with its payload name) after its interval.
 *
 * @param <T> the delivery config's filter of the payload's fields
 */
abstract class PayloadCollector<T> {

    final Context context;
    final long interval;
    /**
     * Session id the records are labelled with.
     */
    volatile String label;
    volatile T payloadOptions;
    PayloadStore store;
    private PendingIntent alarm;

    PayloadCollector(Context context, long interval, T payloadOptions) {
        this.context = context;
        this.interval = interval;
        this.payloadOptions = payloadOptions;
    }

    protected abstract String getPayloadName();

    protected abstract int getPayloadId();

    protected abstract DataItem collectRecord();

    public void scheduleNext(long delay) {
        if (delay > 0) {
            // VerveSupportReceiver hands the "PayloadCollect" extra on to the service as its collect name
            alarm = AlarmScheduler.scheduleAlarm(context, alarm, delay, VerveSupportService.ACTION_START_COLLECT,
                    getPayloadId(), "PayloadCollect", getPayloadName());
        }
    }

    void cancel() {
        AlarmScheduler.cancelAlarm(context, alarm);
        alarm = null;
    }

    void runCollectionAsync() {
        runCollectionAsync(null);
    }

    /**
     * @param done run after the record is stored, may be null
     */
    void runCollectionAsync(final Runnable done) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DataItem record = collectRecord();
                    if (record != null && store != null) {
                        store.append(getPayloadName(), record.toJson());
                    }
                } catch (Exception e) {
                    VerveLog.logWarning("Collecting " + getPayloadName() + " failed: " + e);
                } finally {
                    if (done != null) {
                        done.run();
                    }
                }
            }
        }, "Payload-" + getPayloadName()).start();
        scheduleNext(interval);
    }
}
