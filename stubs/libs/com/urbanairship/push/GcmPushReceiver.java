// Stand-in for Urban Airship's GcmPushReceiver: hands a GCM message to the PushManager.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.UAirship;

public class GcmPushReceiver extends BroadcastReceiver {

    public static final String ACTION_GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_GCM_RECEIVE.equals(intent.getAction()) || intent.getExtras() == null || !UAirship.k()) {
            return;
        }
        UAirship.shared().q().deliverPush(new PushMessage(intent.getExtras()));
    }
}
