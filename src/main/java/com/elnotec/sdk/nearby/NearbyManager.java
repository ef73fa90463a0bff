package com.elnotec.sdk.nearby;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.ELNOTECEngine;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.engine.DeviceInfo;
import com.elnotec.sdk.engine.DeviceState;
import com.elnotec.sdk.engine.EngineSettings;
import com.elnotec.sdk.engine.FeatureSet;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.beacon.BeaconMonitor;
import com.elnotec.sdk.regions.geofence.GeofenceMonitor;
import com.elnotec.system.logging.Logger2;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the ELNOTEC API what is near the device and loads the answer: enabled features, beacons
 * and geofences ("signals"), tag regions ("tags") and actions. Monitoring then starts for the
 * regions loaded.
 */
public final class NearbyManager {
    @Nullable private static NearbyManager instance = null;

    public enum CallReason {
        STARTUP, RANGING, FORCED
    }

    public static NearbyManager getInstance() {
        if (instance == null) {
            instance = new NearbyManager();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Reports the beacons of a first ranging, with the location they were ranged at.
     */
    public final void updateBeacons(@NonNull RoxLocation location, @NonNull JSONArray beacons) {
        callNearby(location, beacons, CallReason.RANGING, 1);
    }

    public final void callNearby(@Nullable RoxLocation location, @Nullable JSONArray beacons, @NonNull CallReason reason, int retries) {
        try {
            JSONObject request = new JSONObject();
            request.put("reason", reason.name().toLowerCase(Locale.ROOT));
            request.put("sdk_version", ELNOTECEngine.getSDKVersion());
            request.putOpt("alias", ELNOTECService.getAlias());
            request.put("segment", EventLogger2.getDeviceSegment());
            request.put("device", DeviceInfo.toJson());
            request.put("device_state", DeviceState.getDeviceState());
            request.put("app_state", DeviceState.getAppState());
            if (location != null) {
                request.put("location", location.toJson());
            }
            request.putOpt("beacons", beacons);

            ApiClient.create().postNearby(request, retries, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, @NonNull JSONObject response) {
                    // The engine may have stopped while the call was on its way
                    if (ELNOTECService.instance == null) {
                        return;
                    }
                    try {
                        load(response);
                    } catch (JSONException e) {
                        Logger2.error("Couldn't load nearby answer, json exception", e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Logger2.warn("Nearby call failed: " + statusCode + (throwable != null ? ": " + throwable.getLocalizedMessage() : ""));
                }
            });
        } catch (JSONException e) {
            Logger2.error("Couldn't build nearby call, json exception", e);
        } catch (UnsupportedEncodingException e) {
            Logger2.error("Couldn't encode nearby call", e);
        }
    }

    private static void load(@NonNull JSONObject response) throws JSONException {
        if (response.has("features")) {
            FeatureSet.getInstance().enabledFeatures = response.getInt("features");
            FeatureSet.getInstance().logFeatureStates();
        }

        JSONArray signals = response.optJSONArray("signals");
        if (signals != null) {
            BeaconRegistry.getInstance().loadBeacons(signals);
            RegionManager.getInstance().updateBeaconRegions(signals);
            RegionManager.getInstance().updateGeoRegions(signals);
        }

        JSONObject tags = response.optJSONObject("tags");
        if (tags != null) {
            RegionManager.getInstance().updateTagRegions(tags);
        }

        JSONArray actions = response.optJSONArray("actions");
        if (actions != null) {
            ActionManager.getInstance().updateActions(actions);
        }

        BeaconMonitor.startMonitoring();
        BeaconMonitor.startRegionMonitoring();
        GeofenceMonitor.startMonitoring();
        Logger2.debug("Nearby answer loaded");
    }
}
