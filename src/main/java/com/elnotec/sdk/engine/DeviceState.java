/*
 * Builds two JSON snapshots on demand: device state (battery, Bluetooth, ad tracking) and app
 * state (ranging flag and package identity). Both read static values set by other classes such as
 * EngineSettings and BleManager. Each returns an object even when assembly fails part way.
 */
package com.elnotec.sdk.engine;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.annotation.NonNull;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.ble.BleManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceState
{
	@NonNull
	public static JSONObject getDeviceState()
	{
		JSONObject state = new JSONObject();

		try
		{
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver for the sticky battery broadcast returns the last
			// battery intent without subscribing to further updates.
			Intent powerStatus = ELNOTECService.context.registerReceiver(null, filter);
			// The level is -1 when the intent lacks the extra, and 0 when no battery intent is
			// available at all.
			state.putOpt("battery_level", powerStatus != null ? powerStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0);

			if(ELNOTECService.context != null && BleManager.isBluetoothLeSupported(ELNOTECService.context))
			{
				// Any failure while initialising or querying Bluetooth is reported as off (0)
				// instead of aborting the snapshot.
				try
				{
					BleManager.initialize();
					state.putOpt("bluetooth_on", (BleManager.isBluetoothOn()) ? 1 : 0);
				}
				catch(Exception ex)
				{
					state.putOpt("bluetooth_on", 0);
				}
			}
			else
			{
				state.putOpt("bluetooth_on", 0);
			}

			// limitAdTracking stays false until DeviceIdThread sets it, so tracking_enabled reads
			// true before the advertising info arrives.
			state.putOpt("tracking_enabled", !EngineSettings.limitAdTracking);
		}
		catch(JSONException e)
		{
			Logger2.error("Couldn't assemble device state JSON", e);
		}

		return state;
	}

	@NonNull
	public static JSONObject getAppState()
	{
		JSONObject state = new JSONObject();

		try
		{
			state.putOpt("location_authorized", 3);
			state.putOpt("local_notifications_enabled", true);
			state.putOpt("ranging", BleManager.ranging);
			// bundleId and versionName are set in the EngineSettings constructor; while they are
			// still null, putOpt leaves these keys out.
			state.putOpt("bundle_id", EngineSettings.bundleId);
			state.putOpt("bundle_version", EngineSettings.versionName);
		}
		catch(JSONException e)
		{
			Logger2.error("Couldn't assemble application state JSON", e);
		}

		return state;
	}
}
