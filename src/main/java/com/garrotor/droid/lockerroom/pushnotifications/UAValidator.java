package com.garrotor.droid.lockerroom.pushnotifications;

import com.garrotor.droid.lockerroom.v2.VerveAppConfig;

class UAValidator extends PushValidator
{
	/**
	 * Urban Airship counts as configured when the production key and secret, or else the
	 * development key and secret, are present.
	 */
	@Override protected boolean isValid()
	{
		boolean production = VerveAppConfig.getString("ua_key", null) != null && VerveAppConfig.getString("ua_secret", null) != null;
		boolean development = VerveAppConfig.getString("ua_key_dev", null) != null && VerveAppConfig.getString("ua_secret_dev", null) != null;

		return production || development;
	}

	@Override protected String getPushHandlerClassName() {return "com.garrotor.droid.lockerroom.pushnotifications.UAPushHandler";}
	@Override String getPushTypeName() {return "UrbanAirship";}
}
