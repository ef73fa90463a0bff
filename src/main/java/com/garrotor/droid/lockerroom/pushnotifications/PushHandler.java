/*
 * Picks and drives push notification handling. createPushHandler links the validators into a chain
 * and asks the first one to resolve a concrete subclass. Subclasses supply the push type,
 * start-up, tag retrieval and the class names of the settings and navigation handlers, which are
 * built by reflection on first use and cached until cleaned. Notification extras are normalized to
 * lowercase keys and an optional short-URL seid is resolved. The tap is then routed to a video
 * player, the notification routing screen or the main screen and reported. Static helpers toggle
 * the manifest components of either push library, and push preferences and tags go through
 * SettingsManager.
 */
package com.garrotor.droid.lockerroom.pushnotifications;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.garrotor.droid.lockerroom.data.ShortUrlListener;
import com.garrotor.droid.lockerroom.data.ShortUrlResolver;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.NotificationRoutingActivity;
import com.garrotor.droid.lockerroom.v2.VerveAppConfig;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class PushHandler
{
	public static final int PUSH_TYPE_URBAN_AIRSHIP = 0;
	public static final int PUSH_TYPE_ONE_SIGNAL = 1;

	/**
	 * Selectors for createActivityHandler, which maps each one to a class name supplied by the
	 * subclass.
	 */
	private static final int SETTINGS_HANDLER = 0;
	private static final int NAVIGATION_HANDLER = 1;

	public static PushHandler createPushHandler()
	{
		// UAValidator is first in the chain, so it gets the first chance to resolve a handler, and
		// OSValidator follows it.
		PushHandler handler =  createPushHandler(new UAValidator(), new OSValidator());

		return handler;
	}

	// validate and configure push handling
	private static PushHandler createPushHandler(PushValidator... validators)
	{
		PushHandler handler = null;

		// establish chain of responsibility
		PushValidator previous = null;
		PushValidator first = null;
		// Each validator becomes the parent of the one before it, so for (A, B) A gets parent B
		// and resolution starts at A. With no validators, first stays null and the method returns
		// null.
		for (PushValidator current : validators)
		{
			if (first == null)
				first = current;

			if (previous != null)
				previous.setParent(current);

			previous = current;
		}

		// invoke chain
		if (first != null)
			handler = first.resolveHandler();

		return handler;
	}

	/**
	 * The keys are lowercase because getLowercaseKeysBundle rewrites matching keys to lowercase
	 * before they are looked up.
	 */
	static final String EXTRA_VDO = "vdo";
	static final String EXTRA_EID = "eid";
	static final String EXTRA_SEID = "seid";
	static final String EXTRA_CAT = "cat";

	public abstract int getPushType();

	public abstract void start(Application context, @NonNull PushStartListener listener);
	abstract boolean isStarted();

	public interface PushStartListener
	{
		void onPushStarted();
	}

	void handlePushExtras(Bundle extrasIn)
	{
		// Normalizing first lets senders use any case, so "EID" is read as "eid". Extras that are
		// absent come back as null.
		extrasIn = getLowercaseKeysBundle(extrasIn);
		handlePushExtras(extrasIn.getString(PushHandler.EXTRA_VDO), extrasIn.getString(PushHandler.EXTRA_EID), extrasIn.getString(PushHandler.EXTRA_SEID), extrasIn.getString(PushHandler.EXTRA_CAT));
	}

	void handlePushExtras(final String vdo, final String eid, final String seid, final String cat)
	{
		// if a push notification has a short url seid, then we have to unshort that
		if (seid!=null && seid.length()>0)
		{
			// On success the resolved URL replaces eid, so with vdo "y" a short link can still
			// open the video player. On failure the original eid is used instead.
			ShortUrlResolver.getInstance().unshort(seid, new ShortUrlListener()
			{
				@Override public void onResolved(String url)
				{
					handleNotificationTap(vdo, url, cat);
				}

				@Override public void onFailed(Exception ex)
				{
					handleNotificationTap(vdo, eid, cat);
				}
			});
		}
		else
			handleNotificationTap(vdo, eid, cat);
	}

	/**
	 * Matches a key against the four extra names, ignoring case. A null or empty key never
	 * matches.
	 */
	private boolean isKeyPresent(final String keyIn)
	{
		boolean contains = false;
		if (!TextUtils.isEmpty(keyIn))
		{
			final String[] keys = {EXTRA_CAT, EXTRA_SEID, EXTRA_EID, EXTRA_VDO};
			for (String key : keys)
			{
				if (keyIn.equalsIgnoreCase(key))
				{
					contains = true;
					break;
				}
			}
		}
		return contains;
	}

	Bundle getLowercaseKeysBundle(final Bundle bundleIn)
	{
		// This works on a copy, so the caller's bundle keeps its original keys.
		Bundle result = new Bundle(bundleIn);
		ArrayList<String> keysList = new ArrayList<>();
		for (String key : bundleIn.keySet())
		{
			if (isKeyPresent(key))
				keysList.add(key);
		}

		for (String key : keysList)
		{
			Object value = bundleIn.get(key);
			// Only String values are moved. A matching key holding another type keeps its original
			// case. If both "EID" and "eid" exist, the one handled last in key-set order wins.
			if (value instanceof String)
			{
				result.remove(key);
				result.putString(key.toLowerCase(Locale.ROOT), (String) value);
			}
		}
		return result;
	}

	void handleShortUri(final String endDate)
	{
		// Null or empty input is ignored. No listener is passed, so nothing here acts on the
		// resolved result.
		if (endDate!=null && endDate.length()>0)
			ShortUrlResolver.getInstance().unshort(endDate, null);
	}

	protected void handleNotificationTap(final String extra_vdo, final String extra_eid, final String extra_cat)
	{
		VerveApplication.getInstance().getEventLogger().logDebugPush("PushHandler-handleNotificationTap", "vdo: " + extra_vdo + "eid: " + extra_eid + "cat: " + extra_cat);
		Context context = VerveApplication.getInstance().getApplicationContext();
		// if the notification had an EID then launch the notification routing activity
		if (extra_eid != null && extra_eid.length() > 0)
		{
			// The video route needs vdo equal to "y" in any case and an eid that URLUtil treats as
			// a network URL (http or https). Any other non-empty eid, such as an article id, goes
			// to the routing screen together with cat.
			if (!TextUtils.isEmpty(extra_vdo) && "y".equals(extra_vdo.toLowerCase(Locale.getDefault())) && URLUtil.isNetworkUrl(extra_eid)) {
				// The "vdo" parameter is set to "y" meaning that the "eid" content should be opened as a web video rather than HTML article
				Intent videoIntent = NavigationActivity.createVideoPlayerIntent(extra_eid, context);
				// NEW_TASK is needed because the start comes from the application context rather
				// than an activity. CLEAR_TOP drops any activities above an existing instance of
				// the target.
				videoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(videoIntent);
			}
			else {
				Intent routingIntent = NotificationRoutingActivity.createIntent(extra_eid, extra_cat, context);
				routingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(routingIntent);
			}
		}
		else // no eid, just launch main app
		{
			// A null or empty eid opens the main screen, passing cat along.
			Intent intent = NavigationActivity.createIntent(extra_cat, null, context);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}

		// notify report api that a tap happened
		VerveApplication.getInstance().getCAPI().reportTappingPushNotification();
	}

	private PushSettingsHandler createSettingsHandler() {
		return (PushSettingsHandler) createActivityHandler(SETTINGS_HANDLER);
	}

	private PushSettingsHandler settingsHandler;
	public PushSettingsHandler getSettingsHandler() {
		// Built on first use. A failed creation leaves the field null, so the next call tries
		// again.
		if (settingsHandler == null)
			settingsHandler = createSettingsHandler();

		return settingsHandler;
	}

	public void cleanSettingsHandler() {
		if (settingsHandler != null) {
			// cleanup runs before the reference is dropped, so the next getSettingsHandler builds
			// a fresh handler.
			settingsHandler.cleanup();
			settingsHandler = null;
		}
	}

	abstract String getSettingsHandlerClassName();

	private Object createActivityHandler(@IntRange(from=SETTINGS_HANDLER, to=NAVIGATION_HANDLER) int handlerType)
	{
		Object handler = null;

		String className = null;

		switch (handlerType) {
			case SETTINGS_HANDLER:
				className = getSettingsHandlerClassName();
				break;
			case NAVIGATION_HANDLER:
				className = getNavigationHandlerClassName();
				break;
		}

		// A null or empty class name from the subclass means there is no handler, and null is
		// returned.
		if (!TextUtils.isEmpty(className))
		{

			try
			{
				Class clazz = Class.forName(className);
				Constructor ctor = clazz.getDeclaredConstructor();
				// setAccessible allows a non-public no-argument constructor to be used. Any
				// failure, such as a class that is absent or has no such constructor, is logged
				// and yields null.
				ctor.setAccessible(true);

				handler = ctor.newInstance();
			}
			catch (Exception e)
			{
				VerveApplication.getInstance().getEventLogger().logDebugConfig("PushHandler-createNavigationHandler", "Cannot create handler: " + className);
			}
		}

		return handler;
	}

	private PushNavigationHandler navigationHandler;
	public PushNavigationHandler getNavigationHandler()
	{
		if (navigationHandler == null)
			navigationHandler = createNavigationHandler();

		return navigationHandler;
	}

	public void cleanNavigationHandler() {
		if (navigationHandler != null) {
			navigationHandler.cleanup();
			navigationHandler = null;
		}
	}

	private PushNavigationHandler createNavigationHandler() {
		return (PushNavigationHandler) createActivityHandler(NAVIGATION_HANDLER);
	}

	abstract String getNavigationHandlerClassName();

	public static void setComponentsEnabled(Context context, @IntRange(from=PUSH_TYPE_URBAN_AIRSHIP, to=PUSH_TYPE_ONE_SIGNAL) int pushType, boolean enabled)
	{
		// Disabling forces the components off. Enabling restores the state declared in the
		// manifest rather than forcing them on.
		int componentState = enabled
				? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

		String pushName = "unknown";

		// An id matching neither case toggles nothing and is logged as "unknown".
		switch (pushType)
		{
			case PUSH_TYPE_URBAN_AIRSHIP:
				setUAComponentsEnabled(context, componentState);
				pushName = "UrbanAirship";
				break;

			case PUSH_TYPE_ONE_SIGNAL:
				setOSComponentsEnabled(context, componentState);
				pushName = "OneSignal";
				break;
		}

		VerveApplication.getInstance().getEventLogger().logDebugPush("PushHandler-setComponentsEnabled", pushName + " components enabled: " + enabled);
	}

	static final String PUSH_LOG_TAG = "VervePush";

	protected static void setUAComponentsEnabled(Context context, int state) {
		PackageManager mng = context.getPackageManager();

		enableComponent(context, mng, "com.urbanairship.CoreReceiver", state);
		enableComponent(context, mng, "com.urbanairship.push.PushService", state);
		enableComponent(context, mng, "com.urbanairship.actions.ActionService", state);
		enableComponent(context, mng, "com.urbanairship.location.LocationService", state);
		enableComponent(context, mng, "com.urbanairship.push.UAInstanceIDListenerService", state);
		enableComponent(context, mng, "com.urbanairship.CoreReceiver", state);
		enableComponent(context, mng, "com.urbanairship.push.GcmPushReceiver", state);
		enableComponent(context, mng, "com.urbanairship.push.AdmPushReceiver", state);

		enableComponent(context, mng, "com.urbanairship.UrbanAirshipProvider", state);
		enableComponent(context, mng, "com.garrotor.droid.lockerroom.pushnotifications.VerveUAIntentReceiver", state);
	}

	private static void enableComponent(Context context, PackageManager mng, String className, int state)
	{
		try {
			// DONT_KILL_APP keeps the process running while the state changes. Class.forName fails
			// when a library class is not packaged; that error is logged and the caller goes on to
			// the next component.
			mng.setComponentEnabledSetting(new ComponentName(context, Class.forName(className)), state, PackageManager.DONT_KILL_APP);
		}
		catch (Exception e) {
			VerveApplication.getInstance().getEventLogger().logDebugPush("PushHandler-setUAComponentsEnabled, " + className, e.getMessage());
		}
	}

	private static void setOSComponentsEnabled(Context context, int state)
	{
		PackageManager mng = context.getPackageManager();
		enableComponent(context, mng, "com.onesignal.GcmBroadcastReceiver", state);
		enableComponent(context, mng, "com.onesignal.NotificationOpenedReceiver", state);
		enableComponent(context, mng, "com.onesignal.GcmIntentService", state);
		enableComponent(context, mng, "com.onesignal.SyncService", state);
		enableComponent(context, mng, "com.onesignal.NotificationRestoreService", state);
		enableComponent(context, mng, "com.onesignal.BootUpReceiver", state);
		enableComponent(context, mng, "com.onesignal.UpgradeReceiver", state);
		enableComponent(context, mng, "com.garrotor.droid.lockerroom.pushnotifications.OSPExtenderService", state);
	}

	public void setVibrateEnabled(boolean enabled)
	{
		SettingsManager.getInstance().setPushVibrationEnabled(enabled);

		VerveApplication.getInstance().getEventLogger().logDebugPush("PushHandler-setVibrateEnabled", String.valueOf(enabled));
	}

	boolean isVibrationEnabled()
	{
		return SettingsManager.getInstance().isPushVibrationEnabled();
	}

	boolean isSoundEnabled()
	{
		return SettingsManager.getInstance().isPushSoundEnabled();
	}

	public void setSoundEnabled(boolean enabled)
	{
		SettingsManager.getInstance().setPushSoundEnabled(enabled);

		VerveApplication.getInstance().getEventLogger().logDebugPush("PushHandler-setSoundEnabled", String.valueOf(enabled));
	}

	public void enablePush(boolean enabled)
	{
		// This only stores the preference; no component or library state is changed here.
		SettingsManager.getInstance().setPushEnabled(enabled);
	}

	abstract void getPushTags(final GetTagsListener callback);

	public abstract String getTagsKeyString();

	public abstract String getTagsFallbackKeyString();
	private static final String TAG_NAME_PREFIX = "tag_name_";
	public String getTagsNamesKeyString(String tagName)
	{
		// For example, "sports" gives "tag_name_sports".
		return TAG_NAME_PREFIX + tagName;
	}

	// channel tag recording the app version, e.g. "v1_2_3"
	private String getAppVersionAsChannel() {
		return String.format("v%s", VerveAppConfig.getAppRegVersion().replace(".", "_"));
	}

	void setPushTags(Set<String> subsetTags)
	{
		// The given set is changed in place, so it must be mutable; updatePushTags passes a fresh
		// HashSet.
		subsetTags.add(getAppVersionAsChannel());
	}

	interface GetTagsListener {
		void onTagsReceived(Set<String> tags);
    }

	void updatePushTags()
	{
		// The HashSet drops any repeated tag names.
		Set<String> subsetTags = new HashSet<>();
		String[] tags = SettingsManager.getInstance().getPushTags();
		// With no stored tags the set stays empty, but setPushTags still runs, so the version
		// channel is still added.
		if (tags!=null && tags.length>0)
		{
			for (String tag : tags)
			{
				// Only tags the user has enabled are kept.
				if (SettingsManager.getInstance().isPushNotificationTagEnabled(tag))
					subsetTags.add(tag);
			}
		}

		setPushTags(subsetTags);
	}
}
