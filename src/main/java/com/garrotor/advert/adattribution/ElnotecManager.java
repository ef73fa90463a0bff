/*
 * Drives the ELNOTEC proximity engine for the app and turns its signal broadcasts into attribution
 * events. reconfigure compares the app id, device alias, API key and targeting options with the
 * values recorded at the previous start. A change of identity or key restarts the engine; a change
 * of options alone only pushes new options to the running engine. Once the engine reports it has
 * started, the alias is set and a receiver for the engine's event broadcasts is registered on the
 * stored context, and entry and exit signals then go to ElnotecTracker. release stops the engine
 * and unregisters that receiver.
 */
package com.garrotor.advert.adattribution;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.elnotec.sdk.IBeaconScanListener;
import com.elnotec.sdk.ELNOTECEngine;
import com.elnotec.sdk.ELNOTECEngineListener;
import com.elnotec.sdk.actions.ActionTriggerEvent;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.sdk.messages.ELNOTECSignal;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.GooglePlayServicesMissingException;
import com.elnotec.system.exceptions.IncorrectContextException;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.garrotor.advert.config.ProximityConfig;
import com.garrotor.advert.payload.AdvertisingIdInfo;
import com.garrotor.advert.permissions.PermissionHelper;

import java.util.HashMap;

class ElnotecManager implements ELNOTECEngineListener {
	
	private final Context appContext;
	/**
	 * Starts at the same "N/A" value that startEngine treats as no key, so a first reconfigure
	 * with an "N/A" key does not count as a key change.
	 */
	private String sdkKey = "N/A";
	private String appId;
	private String alias;
	private String aliasType;
	private String targetingInfo;
	private ElnotecEventReceiver receiver;

	ElnotecManager(Context context) {
		this.appContext = context;
	}
	
	void reconfigure(Application app, String appId, @NonNull AdvertisingIdInfo idInfo, @NonNull ProximityConfig proximityConfig, @Nullable IBeaconScanListener scanListener) {
		// Null-safe inequality: null to "abc" and "abc" to null both count as a change, while null
		// to null does not.
		boolean appIdChanged = (this.appId == null && appId != null) || (this.appId != null && !this.appId.equals(appId)); 
		String newAlias = idInfo.deviceId; 
		boolean aliasChanged = (alias == null && newAlias != null) || (alias != null && !alias.equals(newAlias));
		boolean keyChanged = false; 
		String newSdkKey = proximityConfig.getApiKey(); 
		if (!newSdkKey.equals(sdkKey)) {
			sdkKey = newSdkKey;
			keyChanged = true;
		}
		
		boolean engineOptionsChanged = false; 
		String newTargetingInfo = describeTargeting(proximityConfig); 
		if (targetingInfo == null || !targetingInfo.equals(newTargetingInfo)) {
			targetingInfo = newTargetingInfo;
			engineOptionsChanged = true;
		}

		// Identity or key changes need a full stop and restart; targeting-only changes, such as
		// targetingLimited going from false to true, are applied to the running engine in place.
		if (keyChanged || appIdChanged || aliasChanged) {
			stopEngine();
			startEngine(app, appId, idInfo, proximityConfig, scanListener);
		} else if (engineOptionsChanged) {
			ELNOTECEngine.setIBeaconScanListener(scanListener);
			ELNOTECEngine.updateEngineOptions(buildEngineOptions(proximityConfig));
		}
	}

	private String describeTargeting(@NonNull ProximityConfig proximityConfig) {
		return "targetingLimited: " + proximityConfig.getTargetingLimited() + ", muteBLA: " + proximityConfig.getMuteBluetoothAlert();
	}

	void startEngine(Application app, String appId, @NonNull AdvertisingIdInfo idInfo, @NonNull ProximityConfig proximityConfig, @Nullable IBeaconScanListener scanListener) {
		// These fields are recorded before the start attempt, so later reconfigure calls compare
		// against them whether or not the start succeeded.
		this.appId = appId;
		this.alias = idInfo.deviceId;
		this.aliasType = idInfo.source;
		this.targetingInfo = describeTargeting(proximityConfig);
		String apiKey = proximityConfig.getApiKey();
		// A config key of "N/A" is replaced by appId-packageName, or by -packageName when appId is
		// null.
		if ("N/A".equals(apiKey)) {
			apiKey = (this.appId == null ? "" : this.appId) + "-" + app.getPackageName();
		} 

		// Every start exception, including the three named ones, is swallowed and nothing is
		// reported to the caller.
		try {
			ELNOTECEngine.setIBeaconScanListener(scanListener);
			ELNOTECEngine.startEngineWithOptions(app, apiKey, buildEngineOptions(proximityConfig), this);
		} catch (IncorrectContextException ignore) {
		} catch (GooglePlayServicesMissingException ignore) {
		} catch (MissingApplicationIdException ignore) {
		} catch (Exception ignore) {
		}
	}

	private void stopEngine() {
		if(ELNOTECEngine.isELNOTECEngineRunning()) {
			ELNOTECEngine.stop();
		}
	}

	void activateLocation(@Nullable IBeaconScanListener scanListener) {
		if (ELNOTECEngine.isELNOTECEngineRunning()) {
			// Location is activated only on a running engine that has not activated it yet;
			// otherwise the call does nothing, not even setting the listener.
			if (!ELNOTECEngine.isLocationActivated()) {
				ELNOTECEngine.setIBeaconScanListener(scanListener);
				ELNOTECEngine.activateLocation();
			}
		}
	}
	
	void release() { 
		stopEngine();
		if (receiver != null) {
			// Nulling the field lets onELNOTECEngineStarted register a fresh receiver if the
			// engine is started again.
			appContext.unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	private HashMap<String, Object> buildEngineOptions(ProximityConfig proximityConfig) { 
		HashMap<String, Object> options = new HashMap<String, Object>();
		options.put(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, proximityConfig.getMuteBluetoothAlert());
		options.put(ROXConsts.ENGINE_OPTIONS_START_LIMIT_AD_TARGETING, proximityConfig.getTargetingLimited());
		// Without fine location permission the engine is told to start with location deactivated;
		// activateLocation can switch it on later.
		options.put(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, !PermissionHelper.hasFineLocationPermission(appContext)); 
		return options;
	}
	
	private void registerReceiver(Context context) {
        receiver = new ElnotecEventReceiver();
        IntentFilter filter = new IntentFilter("com.elnotec.sdk.elnotec_event");
        context.registerReceiver(receiver, filter);
	}
	
	private class ElnotecEventReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
                ROXEventInfo eventInfo = (ROXEventInfo) intent.getSerializableExtra("rox_event_data");
                ELNOTECSignal signal = eventInfo.getELNOTECSignal();
                ActionTriggerEvent trigger = eventInfo.getELNOTECAction().getTriggerEvent();

                // Signals with an empty name are dropped for both entry and exit, and any other
                // trigger type is ignored. A missing extra or a null field ends in an exception
                // that the catch swallows.
                boolean hasName = !TextUtils.isEmpty(signal.getName());
                if (trigger == ActionTriggerEvent.ENTRY) {
                    if (hasName) {
                        ElnotecTracker.sendEnter(context, signal.getId(), signal.getName(), 
                                eventInfo.getEventLocation(),toSignalSource(signal.getType()));
                    }
                } else if (trigger == ActionTriggerEvent.EXIT) {
                    if (hasName) {
                        ElnotecTracker.sendExit(context, signal.getId(), signal.getName(),
                                eventInfo.getEventLocation(), toSignalSource(signal.getType()));
                    }
                }
            } catch (Exception ignore) {}

		}
	}

	private EventSource toSignalSource(SignalOriginType elnotecSignalSource) {
		EventSource adrSource;
		// Engine origin types map one to one, except GEOFENCE, which becomes REGION; unlisted
		// types become UNKNOWN. A null type throws from the switch and is swallowed by onReceive.
		switch (elnotecSignalSource) {
			case BEACON:
				adrSource = EventSource.BEACON;
				break;
			case GEOFENCE:
				adrSource = EventSource.REGION;
				break;
			case WIFI: 
				adrSource = EventSource.WIFI;
				break;
			case PLACE:
				adrSource = EventSource.PLACE;
				break;
			default:
				adrSource = EventSource.UNKNOWN;
		}
		return adrSource;
	}
	
	void setScanListener(@Nullable IBeaconScanListener scanListener) {
		ELNOTECEngine.setIBeaconScanListener(scanListener);
	}

	@Override
	public void onELNOTECEngineStarted() {
		ElnotecTracker.sendStart(appContext);

		// The alias is pushed only when the id source recorded at start is "v"; a null alias is
		// sent as an empty string, and the callback results are ignored.
		if (!TextUtils.isEmpty(aliasType) && "v".equals(aliasType)) {
			try {
				ELNOTECEngine.setAlias(alias != null ? alias : "", new ELNOTECStatusCallback() {

					@Override
					public void onSuccess(String message) {
					}

					@Override
					public void onFailure(String reason) {
					}
				});
			} catch (Exception e) {
			}

		}

		// listen for ELNOTEC event broadcasts
		if (receiver == null) {
			registerReceiver(appContext);
		}
	}

	@Override
	public void onELNOTECEngineStopped() {
		ElnotecTracker.sendEnd(appContext);
		
	}
}
