/*
 * Checks that the OneSignal app id and Google project number are both configured, and names the
 * handler class and push type for that service.
 */
package com.garrotor.droid.lockerroom.pushnotifications;

import com.garrotor.droid.lockerroom.v2.VerveAppConfig;

class OSValidator extends PushValidator
{
	private static final String serviceName = "OneSignal";
	private static final String appIdKey = "onesignal_push_app_id";
	private static final String projectNumberKey = "onesignal_push_google_proj_num";

	@Override protected boolean isValid()
	{
		String id = VerveAppConfig.getString(appIdKey, null);
		String projNumber = VerveAppConfig.getString(projectNumberKey, null);

		// Both keys must have values, and an empty string still counts because only null is
		// rejected.
		boolean canBeValidated = id != null && projNumber != null;

		return canBeValidated;
	}

	@Override protected String getPushHandlerClassName() {return "com.garrotor.droid.lockerroom.pushnotifications.OSPushHandler";}
    @Override String getPushTypeName() {return "OneSignal";}
}
