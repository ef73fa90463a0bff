/*
 * Checks whether the app holds the GCM receive permission, and returns a cached registration id
 * only while it is still valid for the installed version. The two static fields are shared with
 * RegistrationTask. That class creates the client, registers, and stores the id with the app
 * version that getRegistrationId later compares.
 */
package com.elnotec.sdk.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elnotec.system.logging.Logger2;

public final class GcmRegistration
{
	static GoogleCloudMessaging gcmInstance;
	static String registrationId;
	/**
	 * Uses the package versionCode. A NameNotFoundException is rethrown unchecked, so callers get
	 * a RuntimeException instead of a fallback.
	 */
	static int getAppVersion(@NonNull Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("Could not get package name: " + e);
		}
	}


	/**
	 * Any Throwable from the check, including one caused by a null context, is logged and treated
	 * as no permission.
	 */
	public static boolean hasGcmPermission(Context context)
	{
		try
		{
			//Check GCM permission
			if(context.checkCallingOrSelfPermission("com.google.android.c2dm.permission.RECEIVE")
					== PackageManager.PERMISSION_GRANTED){
			
			
				return true;
			
			}
		}
		catch(Throwable ex){
			Logger2.debug("No GCM permissions!");
		}
		return false;
	}

	@Nullable
	public static String getRegistrationId(@NonNull Context context)
	{
		if(!hasGcmPermission(context))
		{
			return null;
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The empty-string default sends a missing key and an empty stored value down the same
		// branch.
		String regId = prefs.getString("registration_id", "");
		if(regId.isEmpty())
		{
			Logger2.debug("GCM Registration not found.");
			return null;
		}
		// Check if app was (re)updated.
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		// An id stored under version 12 while version 13 is installed returns null, so it counts
		// as unregistered until RegistrationTask stores a new pair.
		int currentVersion = getAppVersion(context);
		if(registeredVersion != currentVersion)
		{
			Logger2.debug("App version changed. GCM Registration invalid.");
			return null;
		}
		return regId;
	}




}
