/*
 * Fetches the advertising id and limit-ad-tracking flag on a background thread, publishes them
 * into EngineSettings static fields, and persists the id under the device_id preference. The
 * EngineSettings constructor checks that preference on the next start and starts this thread only
 * when it is missing, after first setting a backup id.
 */
package com.elnotec.sdk.engine;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.system.logging.Logger2;

final class DeviceIdThread
		extends Thread
{
	final long startTime;

	DeviceIdThread(long startTime)
	{
		this.startTime = startTime;
	}
	
	@Override
	public final void run()
	{
		try
		{
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ELNOTECService.context);
			EngineSettings.deviceId = adInfo.getId();
			EngineSettings.limitAdTracking = adInfo.isLimitAdTrackingEnabled();
		}
		catch(Exception e)
		{
			Logger2.error("Unable to get device id ad info", e);
		}
		finally
		{
			// Set in finally, so deviceIdFetched becomes true even when the lookup throws; it
			// marks completion, not success.
			EngineSettings.deviceIdFetched = true;
		}

		Logger2.debug("Took " + (System.currentTimeMillis() - startTime) + "ms to create device id");
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context).edit();
		// If the lookup failed, deviceId still holds the backup id the constructor set, so that id
		// is what gets stored here.
		editor.putString("device_id", EngineSettings.deviceId);
		editor.commit();
	}
}
