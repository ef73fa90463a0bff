/*
 * Holds device descriptors in static fields filled elsewhere, and serialises five of them into a
 * JSON object.
 */
package com.elnotec.sdk.engine;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import com.elnotec.system.logging.Logger2;

public final class DeviceInfo
{
	public static String systemName;
	public static String osVersion;
	public static String deviceModel;
	public static String deviceType;
	public static String manufacturer;
	public static String carrierName;

	/**
	 * putOpt skips null values, so unset fields are simply absent from the result. A JSONException
	 * leaves a partly filled object, never null.
	 */
	@NonNull
	public static JSONObject toJson()
	{
		JSONObject json = new JSONObject();

		try
		{
			json.putOpt("system_name", DeviceInfo.systemName);
			json.putOpt("os_version", DeviceInfo.osVersion);
			json.putOpt("device_type", DeviceInfo.deviceType);
			json.putOpt("device_model", DeviceInfo.deviceModel);
			json.putOpt("carrier_name", DeviceInfo.carrierName);
		}
		catch(JSONException e)
		{
			Logger2.error("Couldn't create device info dictionary, json exception", e);
		}

		return json;
	}
}
