package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Records changes in beacon monitoring as stored events and diagnostic notifications, and builds
 * intents named from the type.
 */
abstract class MonitorEvents {

    /**
     * Key and name differ: type 0 gives "iBeacon" here but "BEACON" in getTypeName. Types 1 and
     * unknown are lower-cased here.
     */
    static String getTypeKey(int type) {
        String result;
        switch (type) {
            case 0:
                result = "iBeacon";
                break;

            case 1:
                result = "SWIRL".toLowerCase();
                break;

            case 2:
                result = "ELNOTEC";
                break;

            default:
                result = "UNKNOWN".toLowerCase();
                break;
        }

        return result;
    }

    private static String getTypeName(int type) {
        String result;
        switch (type) {
            case 0:
                result = "BEACON";
                break;

            case 1:
                result = "SWIRL";
                break;

            case 2:
                result = "ELNOTEC";
                break;

            default:
                result = "UNKNOWN";
                break;
        }

        return result;
    }

    /**
     * Only while the service runs. The intent action is built from the name, for example
     * "BEACON_STARTED" for type 0.
     */
    static void notifyStarted(Context context, int type) {

        if (VerveSupportService.isRunning()) {
            notifyEvent(context, getTypeKey(type), AdEvent2.EventType.START, null, null);
            android.support.v4.content.LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(String.format("%s_STARTED", getTypeName(type))));
        }
    }

    static void notifyStopped(Context context, int type) {
        if (VerveSupportService.isRunning()) {
            notifyEvent(context, getTypeKey(type), AdEvent2.EventType.END, null, null);
            android.support.v4.content.LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(String.format("%s_STOPPED", getTypeName(type))));
        }
    }

    /**
     * Unlike start and stop, this is not gated on the service running.
     */
    static void notifyNotSupported(Context context, int type) {
        android.support.v4.content.LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(String.format("%s_NOT_SUPPORTED", getTypeName(type))));
        SupportServiceUtils.showDiagnosticNotification(context.getApplicationContext(), buildMessage(AdEvent2.EventType.NOT_SUPPORTED, getTypeKey(type), null));
    }

    static void notifyExit(Context context, String eventId, String beaconDescription, String imageUrl) {
        notifyEvent(context, eventId, AdEvent2.EventType.EXIT, beaconDescription, imageUrl);
    }

    /**
     * One event is saved per call. The notification is shown even when the save cannot be
     * scheduled.
     */
    static void notifyEvent(Context context, String eventId, AdEvent2.EventType eventType, String beaconDescription, String imageUrl) {
        // other than start and end events, save only events that have both description and image url
        if (eventType == AdEvent2.EventType.START
            || eventType == AdEvent2.EventType.END
            || !TextUtils.isEmpty(beaconDescription) && !TextUtils.isEmpty(imageUrl)) {

            Context appContext = context.getApplicationContext();

            List<AdEvent2> events = new ArrayList<>(1);
            events.add(new BeaconEvent(eventType, beaconDescription, imageUrl));

            SaveEventsTask task = new SaveEventsTask(appContext, events);

            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            catch (Throwable ex) {
                // swallow any scheduler exceptions
            }

            SupportServiceUtils.showDiagnosticNotification(appContext, buildMessage(eventType, eventId, beaconDescription));
        }
    }

    /**
     * Returns null for event types not listed. Example: START with "iBeacon" gives "Start
     * monitoring iBeacon beacons".
     */
    static String buildMessage(AdEvent2.EventType type, String typeKey, String snippet) {
        String result = null;

        switch (type) {
            case START:
                result = String.format("Start monitoring %1$s beacons", typeKey);
                break;

            case END:
                result = String.format("End monitoring %1$s beacons", typeKey);
                break;

            case ENTER:
                result = String.format("Entered %1$s beacon: %2$s", typeKey, snippet);
                break;

            case EXIT:
                result = String.format("Exited %1$s beacon: %2$s", typeKey, snippet);
                break;

            case NOT_SUPPORTED:
                result = typeKey + " monitoring is not supported on this device";
                break;
        }

        return result;
    }

}
