/*
 * Forwards support broadcasts to the support service, but only while the SDK reports itself on.
 * Recognised actions are re-sent as explicit intents with the same action through WakeLockManager.
 * Anything else, including a null intent, only makes sure the service is started.
 */
package com.garrotor.advert.adattribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.WakeLockManager;

/**
 *
 * Broadcast receiver that forwards support actions
 * to VerveSupportService.
 *
 */
public final class VerveSupportReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {
        if (VerveAdSDK.isOn(context)) {
            String action = (i != null) ? i.getAction() : null;
            Intent[] intents = null;
            // A collect request copies the optional PayloadCollect extra into collect_name, and an
            // empty or missing name leaves that extra out.
            if ("start_collect".equals(action)) {
                Intent intent = new Intent(context, VerveSupportService.class);
                Bundle extras = i.getExtras();
                if (extras != null) {
                    String collectorName = extras.getString("PayloadCollect");
                    if (!TextUtils.isEmpty(collectorName)) {
                        intent.putExtra("collect_name", collectorName);
                    }
                }
                intents = new Intent[] { intent };

            } else if ("start_deliver".equals(action) || "start_location_request".equals(action) ||
                    "request_configuration".equals(action) || "geofence_query_request".equals(action) || "geofence_sort_request".equals(action) ||
                    "geofence_dispatch_events_request".equals(action) || "start_swirl".equals(action)) {
                // These actions are forwarded without any of the broadcast's extras.
                intents = new Intent[] { new Intent(context, VerveSupportService.class) };

            } else {
                // any other action: make sure the support service is started
                SupportServiceUtils.startSupportService(context, getClass().getCanonicalName());
            }

            if (intents != null) {
                for (Intent intent : intents) {
                    // The forwarded intent carries the received action, because only the action
                    // and, for collect, the collector name are copied from the broadcast.
                    intent.setAction(action);
                    WakeLockManager.getInstance().handleIntent(context, intent);
                }
            }
        }
    }


}
