/*
 * Records a swirl entry event: the body and device id become the value and name of one SwirlEvent.
 * The event is saved on the shared thread pool, and then a diagnostic notification is shown.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SwirlTracker extends MonitorEvents {

	public static void sendEnter(Context context, String body, String deviceId) {
		sendEvent(context, AdEvent2.EventType.ENTER, body, deviceId);
	}

	private static void sendEvent(Context context, AdEvent2.EventType eventType, String swirlBody, String deviceId) {
		// Events with an empty body are dropped before anything is saved or shown.
		if (TextUtils.isEmpty(swirlBody)) return;
		
		Context appContext = context.getApplicationContext();
		List<AdEvent2> events = new ArrayList<AdEvent2>(1);
		events.add(new SwirlEvent(eventType, swirlBody, deviceId));
		SaveEventsTask task = new SaveEventsTask(appContext, events);
		try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } catch (Throwable ignore) {}

		SupportServiceUtils.showDiagnosticNotification(appContext, buildMessage(eventType, "swirl", swirlBody));
	}
}
