// Stand-in for Urban Airship's CoreReceiver: a notification tap becomes an OPENED broadcast to the app.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CoreReceiver extends BroadcastReceiver {

    public static final String ACTION_NOTIFICATION_OPENED_PROXY = "com.urbanairship.ACTION_NOTIFICATION_OPENED_PROXY";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_NOTIFICATION_OPENED_PROXY.equals(intent.getAction())) {
            return;
        }
        context.sendBroadcast(new Intent(AirshipReceiver.ACTION_NOTIFICATION_OPENED)
                .setPackage(context.getPackageName())
                .putExtras(intent.getExtras()));
    }
}
