/*
 * Manages the swirl beacon client through SwirlPing calls and a retry alarm. The URN and app key
 * are derived from the advertising id info and refreshed by updateSwirl, and they are passed to
 * SwirlPing only while latEnabled is false and the config is enabled. When Bluetooth is off or a
 * precondition fails, scheduleStart arms a "start_swirl" alarm through AlarmScheduler. It keeps
 * the returned PendingIntent so that the next schedule or cancel acts on the same alarm.
 */
package com.garrotor.advert.adattribution;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.swirl.ping.SwirlPing;
import com.garrotor.advert.config.SwirlConfig;
import com.garrotor.advert.payload.AdvertisingIdInfo;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.permissions.PermissionHelper;

@TargetApi(21)
class SwirlManager {
	private String urn;
	private String appKey;
	private String lastAdState;
	private PendingIntent alarmIntent; 
	
	SwirlManager(Context context, AdvertisingIdInfo idInfo, String adsKey) {
		// With null id info or latEnabled set, urn and appKey stay null until updateSwirl fills
		// them.
		if (idInfo != null && !idInfo.latEnabled) {
			urn = buildUrn(idInfo);
			appKey = buildAppId(context, adsKey);
		}
	}
	
	static boolean isSupported(Context context) {
		// Requires API 21 or higher, Bluetooth permissions and Bluetooth LE support.
		boolean okVersion = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		boolean hasBluetoothPerms = PermissionHelper.hasBluetoothPermissions(context);
		boolean hasBTLE = BluetoothSupport.isBluetoothLeSupported(context);
		return okVersion && hasBluetoothPerms && hasBTLE;
	}
	
	void startSwirl(Application app) {
        cancelScheduledStart(app);
        SwirlPing.a(app);
    }

	void stopSwirl(Application app) {
		cancelScheduledStart(app);
		SwirlPing.a(app);
	}
	
	void startSwirlForAd(Application app, @NonNull SwirlConfig swirlConfig) {
		startSwirl(app);
		scheduleStart(app, swirlConfig.getRestartInterval());
	}

	void startSwirlIfAllowed(Application app, @NonNull SwirlConfig swirlConfig, AdvertisingIdInfo idInfo) {
		startSwirl(app);
		// Every failed condition, including Bluetooth being off, falls back to a retry alarm at
		// the configured restart interval.
		if (PermissionHelper.hasLocationPermission(app) && idInfo != null && !idInfo.latEnabled && swirlConfig.isEnabled()) {
			if (BluetoothSupport.isBluetoothEnabled()) {
				SwirlPing.a(app, swirlConfig, urn, appKey);
			} else {
				scheduleStart(app, swirlConfig.getRestartInterval());
			}
		} else {
			scheduleStart(app, swirlConfig.getRestartInterval());
		}
	}

	void updateSwirl(Application app, @NonNull SwirlConfig swirlConfig, AdvertisingIdInfo idInfo, String adsKey) {
		boolean btHardwareEnabled = BluetoothSupport.isBluetoothEnabled();
		if (idInfo != null && !idInfo.latEnabled && swirlConfig.isEnabled()) {
			String newUrn = buildUrn(idInfo);
			String newAppKey = swirlConfig.getAppKey();
			
			// An app key of "N/A", in any letter case, is replaced by adsKey-packageName.
			if ("N/A".equalsIgnoreCase(newAppKey)) {
				newAppKey = buildAppId(app, adsKey);
			}
			if (!newUrn.equals(urn) || (newAppKey == null ? appKey != null : !newAppKey.equals(appKey)) || !swirlConfig.toString().equals(lastAdState)) {
				urn = newUrn;
				appKey = newAppKey;
			}

			startSwirl(app);
			if (btHardwareEnabled) {
				SwirlPing.a(app, swirlConfig, urn, appKey);
			} else {
				scheduleStart(app, swirlConfig.getRestartInterval());
			}
		} else {
			startSwirlForAd(app, swirlConfig);
		}
		// Recorded on every call, so the next call can compare against the config's string form.
		lastAdState = swirlConfig.toString();
	}
	
	void scheduleStart(Context context, long interval) {
		boolean hasBT = BluetoothSupport.isBluetoothEnabled();
		if (hasBT && AdUtils.isTrackingAllowed(context)) {
			// Request code 60000 and action "start_swirl" identify the alarm; passing the stored
			// intent lets AlarmScheduler cancel the old alarm first.
			alarmIntent = AlarmScheduler.scheduleAlarm(context, alarmIntent, interval, "start_swirl", 60000);
		} else {
			cancelScheduledStart(context);
		}
	}
	
	void cancelScheduledStart(Context context) {
		AlarmScheduler.cancelAlarm(context, alarmIntent);
		alarmIntent = null;
	}
	
	private String buildUrn(@NonNull AdvertisingIdInfo idInfo) { 
		// For example, source s and device id 42 give "urn:s:42".
		return "urn:" + idInfo.source + ":" + idInfo.deviceId;
	}
	
	private String buildAppId(Context context, String appId) {
		// An adsKey of "k" with package "p" gives "k-p"; a null adsKey gives "-p".
		return appId == null ? "-" + context.getPackageName() : appId + "-" + context.getPackageName();
	}
}
