/*
 * Decodes an integer option bitmap into seven flags, logs them, and acts on two of them. Bit 0
 * marks a forced request and refreshes location through LocationManager. Bit 4 makes a forced
 * nearby call with the current location.
 */
package com.elnotec.sdk.gcm;

import com.elnotec.sdk.engine.EngineSettings;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.nearby.NearbyManager;
import com.elnotec.system.logging.Logger2;

public final class UpdateOptions
{
	public static void applyOptions(int optionBitmap)
	{
		Logger2.debug("Option bitmap: " + optionBitmap);
		// Bits 0 to 6 map in order to the seven flags. For example, 17 (0b10001) sets
		// locationUpdate and updateCache and leaves the rest false.
		boolean locationUpdate = (optionBitmap & 1) != 0;
		boolean persistentConnect = (optionBitmap & 2) >> 1 != 0;
		boolean slc = (optionBitmap & 4) >> 2 != 0;
		boolean timedUpdates = (optionBitmap & 8) >> 3 != 0;
		boolean updateCache = (optionBitmap & 16) >> 4 != 0;
		boolean reregister = (optionBitmap & 32) >> 5 != 0;
		boolean expireCache = (optionBitmap & 64) >> 6 != 0;
		Logger2.debug("Location update: " + locationUpdate + " persistent connect: " + persistentConnect + " SLC: " + slc);
		Logger2.debug("Timed updates: " + timedUpdates + " Update cache: " + updateCache + " Reregister: " + reregister);
		Logger2.debug("Expire cache items: " + expireCache);
		if(locationUpdate)
		{
			// Marked before location updates start, so the next call to
			// EngineSettings.consumeForceRequest returns true.
			EngineSettings.markForceRequest();
			LocationManager.getInstance().startUpdatingLocation();
			LocationManager.getInstance().getRoxLocation();
		}
		if(updateCache)
		{
			// Passes whatever location getRoxLocation returns at this moment, with reason FORCED.
			// Bits 1, 2, 3, 5 and 6 are only logged.
			NearbyManager.getInstance().callNearby(LocationManager.getInstance().getRoxLocation(), null, NearbyManager.CallReason.FORCED, 3);
		}
	}


}
