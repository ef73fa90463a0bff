/*
 * Central store for engine configuration: mostly static fields read across the SDK, plus a lazily
 * built singleton. Its constructor resolves the device id, application id and package identity,
 * and must run after ELNOTECService.context is set. It uses a persisted device id, or falls back
 * to a stored or new random backup id while DeviceIdThread fetches the advertising id.
 * applyEngineOptions sets and persists engine options, and loadEngineOptions restores them, all
 * through the default shared preferences.
 */
package com.elnotec.sdk.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.classes.OptionsReader;
import com.elnotec.system.exceptions.MissingApplicationIdException;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public final class EngineSettings
{
	/**
	 * Created by getInstance and discarded by resetInstance; a reset does not touch the static
	 * fields.
	 */
	@Nullable private static EngineSettings instance = null;
	public JSONObject customData;
	@Nullable public static String applicationId;
	/**
	 * Holds the persisted id, the backup UUID, or the advertising id once DeviceIdThread finishes.
	 */
	@Nullable public static String deviceId = null;
	/**
	 * True once DeviceIdThread has ended, whether or not the fetch succeeded.
	 */
	static boolean deviceIdFetched = false;
	/**
	 * Written by DeviceIdThread from the advertising info; DeviceState reports it inverted as
	 * tracking_enabled.
	 */
	public static boolean limitAdTracking = false;
	public static String bundleId;
	public static String packageName;
	public static String versionName;
	public static boolean muteBluetoothOffAlert = false;
	public static boolean locationEnabled = true;
	/**
	 * Set by ELNOTECEngine.activateLocation, cleared by deactivateLocation.
	 */
	public static boolean locationActivated = false;
	public static boolean limitAdTargeting = false;
	public static FragmentActivity fragmentManager;
	public static boolean optionsApplied = true;
	public double locationThreshold = 0.2;
	public double accuracyRadius = 1.0;
	public double dwellSeconds = 5.0;
	public static int dayMinutes = 60*24;
	public static int maxRecords = 4082;
	/**
	 * One-shot flag, set by markForceRequest and cleared by consumeForceRequest.
	 */
	private static boolean forceRequest = false;
	/**
	 * Needs ELNOTECService.context set. Throws MissingApplicationIdException when neither prefs
	 * nor the manifest supply an application id.
	 */
	protected EngineSettings()
			throws MissingApplicationIdException
	{
		// Handed to DeviceIdThread, which uses it only to log how long the advertising id lookup
		// took.
		final long start = System.currentTimeMillis();

		// Check for stored device ID
		deviceId = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context).getString("device_id", null);


		// With no stored device_id, a backup id is assigned, so deviceId has a value as soon as
		// the constructor continues. The thread later replaces it and persists the result.
		if(deviceId == null)
		{
			// Use a stored or random backup id until the advertising id has been fetched
			Context ctx = ELNOTECService.context;
			// The backup id is persisted, so repeated starts before the advertising id arrives
			// keep the same id.
			String prevId = PreferenceManager.getDefaultSharedPreferences(ctx).getString("backup_device_id", null);
			//If not saved before, generate and store a random device ID
			if(prevId == null)
			{
				prevId = UUID.randomUUID().toString();
				Logger2.debug("Generating backup device id: " + prevId);
				PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("backup_device_id", prevId).commit();

			}

			Logger2.debug("Using backup device id of: " + prevId);
			deviceId = prevId;

			// Fetch the advertising id asynchronously

			new DeviceIdThread(start).start();

		}

		Logger2.debug("Device id: " + deviceId);

		Context ctx = ELNOTECService.context;
		// A stored application id takes precedence over the manifest meta-data; a manifest value
		// is not written back to preferences.
		String storedAppId = PreferenceManager.getDefaultSharedPreferences(ctx).getString("ELNOTEC_APPLICATION_ID", null);
		if(storedAppId != null)
		{
			Logger2.info("Retrieved stored application id: " + storedAppId);
			EngineSettings.applicationId = storedAppId;
		}
		else
		{
			String manifestAppId = readAppIdFromManifest(ctx);
			if(manifestAppId != null)
			{
				Logger2.info("Using manifest application id: " + manifestAppId);
				EngineSettings.applicationId = manifestAppId;
			}
			else
			{
				Logger2.info("No application id found in manifest. Cannot start ELNOTEC Engine!");
				Logger2.info("Please add ELNOTEC_APPLICATION_ID metadata to your application tag.");
				// Thrown before the package fields are set.
				throw new MissingApplicationIdException();
			}
		}

		// Bundle id and package name receive the same value.
		EngineSettings.bundleId = EngineSettings.packageName = ELNOTECService.context.getPackageName();

		try
		{
			// On NameNotFoundException, versionName keeps its previous value, which is null on
			// first construction.
			EngineSettings.versionName = ELNOTECService.context.getPackageManager().getPackageInfo(EngineSettings.packageName, 0).versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Logger2.error("Couldn't identify pacakage version", e);
		}
	}

	/**
	 * Constructs the singleton on the first call. A throwing constructor leaves instance null, so
	 * later calls run the whole constructor again.
	 */
	public static EngineSettings getInstance()
			throws MissingApplicationIdException
	{
		if(instance == null)
		{
			instance = new EngineSettings();
		}
		return instance;
	}

	/**
	 * Makes the next getInstance rerun the constructor, which re-reads the preferences and
	 * manifest.
	 */
	public static void resetInstance()
	{
		instance = null;
	}

	/**
	 * Null options restore the defaults. Logger2.disabled changes only when options are given and is
	 * not persisted. Location is stored inverted, under the START_LOCATION_DEACTIVATED key.
	 */
	public static void applyEngineOptions(@Nullable HashMap<String, Object> options)
	{
		// Each option defaults to false when absent. START_LOCATION_DEACTIVATED is inverted into
		// locationEnabled, so true there gives locationEnabled false.
		if(options != null)
		{
			OptionsReader reader = new OptionsReader(options);
			muteBluetoothOffAlert = (Boolean) reader.getValue(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, false);
			locationEnabled = !((Boolean) reader.getValue(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, false));
			limitAdTargeting = (Boolean) reader.getValue(ROXConsts.ENGINE_OPTIONS_START_LIMIT_AD_TARGETING, false);
			Logger2.disabled = (Boolean) reader.getValue(ROXConsts.ENGINE_OPTIONS_MUTE_LOGGING, false);
		}
		else
		{
			muteBluetoothOffAlert = false;
			locationEnabled = true;
			limitAdTargeting = false;
		}


		optionsApplied = true;

		// commit writes synchronously, so the three values are stored before this method returns.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context).edit();
		editor.putBoolean(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, muteBluetoothOffAlert);
		editor.putBoolean(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, !locationEnabled);
		editor.putBoolean(ROXConsts.ENGINE_OPTIONS_START_LIMIT_AD_TARGETING, limitAdTargeting);
		editor.commit();
	}

	public static void setFragmentManager(FragmentActivity fm)
	{
		fragmentManager = fm;
	}

	public static void loadEngineOptions()
	{
		// Reads back two of the three values that applyEngineOptions persists; limitAdTargeting
		// and Logger2.disabled keep their in-memory values.
		muteBluetoothOffAlert = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context).getBoolean(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, false);
		locationEnabled = !PreferenceManager.getDefaultSharedPreferences(ELNOTECService.context).getBoolean(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, false);
		Logger2.info("Loaded engine options mute bluetooth: " + muteBluetoothOffAlert + " location activated: " + locationEnabled);
	}

	public static void markForceRequest(){forceRequest = true;}

	/**
	 * Returns whether a forced request is pending and clears it, so two marks before one consume
	 * still yield a single true.
	 */
	public static boolean consumeForceRequest()
	{
		boolean value = forceRequest;
		forceRequest = false;
		return value;
	}

	@Nullable
	private static String readAppIdFromManifest(@NonNull Context context)
	{
		// Stays null when the key is missing, or when the application has no meta-data bundle,
		// because the resulting NullPointerException is caught.
		String appId = null;
		try
		{
			String pkgName = context.getPackageName();
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			appId = appInfo.metaData.getString("ELNOTEC_APPLICATION_ID");
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Logger2.error("Failed to load meta-data, NameNotFound", e);
		}
		catch(NullPointerException e)
		{
			Logger2.error("Failed to load meta-data, NullPointer", e);
		}
		return appId;
	}
}
