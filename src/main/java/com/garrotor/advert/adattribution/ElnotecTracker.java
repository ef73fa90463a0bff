/*
 * Records ELNOTEC engine lifecycle and signal events. Each entry point funnels into sendEvent,
 * which wraps one ElnotecSignalEvent in a list, saves it with SaveEventsTask on the shared thread
 * pool and then shows a diagnostic notification.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class ElnotecTracker extends MonitorEvents {
	
	static void sendStart(Context context) {
		sendEvent(context, AdEvent2.EventType.START, null, null, null, null);
	}

	static void sendEnd(Context context) {
		sendEvent(context, AdEvent2.EventType.END, null, null, null, null);
	}

	static void sendEnter(Context context, String id, String name, Location location, EventSource source) {
		sendEvent(context, AdEvent2.EventType.ENTER, id, name, location, source);
	}

	static void sendExit(Context context, String id, String name, Location location, EventSource source) {
		sendEvent(context, AdEvent2.EventType.EXIT, id, name, location, source);
	}

	private static void sendEvent(Context context, AdEvent2.EventType eventType, String idValue, String IdName, Location location, EventSource source) {
		// START and END carry no signal and always pass this check; ENTER and EXIT are dropped
		// unless both id and name are non-empty.
		if (eventType != AdEvent2.EventType.START && eventType != AdEvent2.EventType.END) {
			if ((TextUtils.isEmpty(idValue) || TextUtils.isEmpty(IdName))) return;
		}
		
		Context appContext = context.getApplicationContext();
		List<AdEvent2> events = new ArrayList<AdEvent2>(1);
		events.add(new ElnotecSignalEvent(eventType, idValue, IdName, location, source));
		SaveEventsTask task = new SaveEventsTask(appContext, events);
		try {
            // Failures to launch the task are swallowed, and the notification below is shown
            // either way.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } catch (Throwable ignore) {}

		SupportServiceUtils.showDiagnosticNotification(appContext, buildMessage(eventType, "ELNOTEC", idValue));

	}

}
