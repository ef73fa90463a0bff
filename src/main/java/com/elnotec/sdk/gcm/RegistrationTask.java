/*
 * Runs GCM registration off the main thread as an AsyncTask, creating the shared
 * GoogleCloudMessaging client on first use. A successful registration is stored together with the
 * current app version, under the keys GcmRegistration.getRegistrationId reads back. The task's
 * result is only a status message.
 */
package com.elnotec.sdk.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elnotec.system.logging.Logger2;

import java.io.IOException;

public final class RegistrationTask
		extends AsyncTask
{
	final Context context;

	public RegistrationTask(Context context)
	{
		this.context = context;
	}

	/**
	 * Ignores its parameters; the returned string is a status message, not the registration id.
	 */
	@Override
	@NonNull
	protected final Object doInBackground(Object[] objects)
	{
		return registerDevice();
	}

	@NonNull
	private String registerDevice()
	{
		String result;
		try
		{
			// The client is cached in GcmRegistration, so later tasks reuse it.
			if(GcmRegistration.gcmInstance == null)
				GcmRegistration.gcmInstance = GoogleCloudMessaging.getInstance(context);
			GcmRegistration.registrationId = GcmRegistration.gcmInstance.register(new String[]{"YOUR_GCM_SENDER_ID"});
			result = "Device registered, registration ID=" + GcmRegistration.registrationId;

			// Reached only after register returns. On IOException nothing is saved, and
			// registrationId keeps any earlier value.
			storeRegistrationId(context, GcmRegistration.registrationId);

		}
		catch(IOException e)
		{
			result = "Error :" + e.getMessage();
		}

		return result;
	}


	/**
	 * Writes the id and versionCode in one commit, so the pair is stored together.
	 */
	private static void storeRegistrationId(Context context, String regId)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int appVersion = GcmRegistration.getAppVersion(context);
		Logger2.debug("Saving gcm registration on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}

}
