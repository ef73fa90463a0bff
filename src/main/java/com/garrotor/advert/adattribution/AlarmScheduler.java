/*
 * Schedules and cancels wake-up alarms that broadcast to VerveSupportReceiver after a delay on the
 * elapsed-realtime clock. scheduleAlarm cancels the previous alarm before arming a new one and
 * returns the PendingIntent it armed. The caller keeps that intent and passes it back to later
 * scheduleAlarm or cancelAlarm calls to replace or stop the same alarm.
 */
package com.garrotor.advert.adattribution;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

public class AlarmScheduler {

	/**
	 * Lower bound for the delay in milliseconds: an interval of 1000 is raised to 5000, so the
	 * alarm fires 5 seconds out.
	 */
	private static final int STANDARD_DELAY = 5000;
	
	public static PendingIntent scheduleAlarm(Context context, PendingIntent pendingIntent, long interval, String action, int requestCode) {
		return scheduleAlarm(context, pendingIntent, interval, action, requestCode, null, null);
	}
	
	/**
	 * Returns null if anything throws, and returns the passed-in PendingIntent untouched when no
	 * AlarmManager is available.
	 */
	public static PendingIntent scheduleAlarm(Context context, PendingIntent pendingIntent, long interval, String action, int requestCode, String extraLabel, String extra) {
		try {
			if (interval < STANDARD_DELAY) {
				interval = STANDARD_DELAY; 
			}
			AlarmManager am  = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (am != null) {
				Intent alarmIntent =  new Intent(context, VerveSupportReceiver.class);
				alarmIntent.setAction(action);
				alarmIntent.putExtra("sign", AlarmScheduler.class.getCanonicalName());
				if (!TextUtils.isEmpty(extraLabel) && !TextUtils.isEmpty(extra)) {
					alarmIntent.putExtra(extraLabel, extra);
				}
				if (pendingIntent != null) {
					am.cancel(pendingIntent);
				} else {
					// With no saved intent, a matching one is rebuilt from the same requestCode,
					// action and receiver, so an alarm armed earlier can still be cancelled;
					// failures of that cancel are ignored.
					pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, 0);
					try {
						am.cancel(pendingIntent);
					} catch (Exception ignore) {
						//no-op
					}
				}
				
				// FLAG_UPDATE_CURRENT makes the new extras replace those of an existing matching
				// PendingIntent.
				pendingIntent =  PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				long tick = SystemClock.elapsedRealtime() + interval;
				if (Build.VERSION.SDK_INT >= 19) {
					am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, tick, pendingIntent);
				} else {
					am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, tick, pendingIntent);
				}
				
			}
		} catch (Exception e) {
			pendingIntent = null;
		}
		return pendingIntent;
	}

	public static void cancelAlarm(Context context, PendingIntent pendingIntent) {
		if (pendingIntent != null) {
			try {
				AlarmManager am  = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				if (am != null) {
					am.cancel(pendingIntent);
				}
			} catch (Exception e) {
			//swallow it
			}
		}
	}
}
