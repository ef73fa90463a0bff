package com.garrotor.advert.adattribution;

import android.content.Context;

import com.elnotec.sdk.IBeaconScanListener;
import com.elnotec.system.ble.IBeacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Attributes the iBeacons of the nearby beacon regions: the proximity SDK hands every scan to it,
 * and a region's beacon appearing or disappearing is saved as an ENTER or EXIT event.
 */
class BeaconScanner implements IBeaconScanListener {

    private final Context context;
    // iBeacon name (uuid_major_minor) to region id
    private Map<String, String> pendingNames = new HashMap<String, String>();
    private final Set<String> inside = new HashSet<String>();
    private boolean stopped;

    BeaconScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    static boolean canScan(Context context) {
        return BluetoothSupport.isBluetoothLeSupported(context);
    }

    static Map<String, String> namesFrom(List<GeofenceRecord> regions) {
        Map<String, String> names = new HashMap<String, String>();
        if (regions != null) {
            for (GeofenceRecord region : regions) {
                if (region instanceof BeaconRegion) {
                    BeaconRegion beacon = (BeaconRegion) region;
                    if (beacon.getGuid() != null) {
                        names.put(beacon.getGuid().toLowerCase() + "_" + beacon.getMajor() + "_" + beacon.getMinor(),
                                beacon.getRequestId());
                    }
                }
            }
        }
        return names;
    }

    synchronized void setPendingNames(Map<String, String> names) {
        pendingNames = names;
    }

    synchronized void stop() {
        stopped = true;
        inside.clear();
    }

    @Override
    public void onBeaconsScanned(Collection<IBeacon> beacons) {
        List<String> entered = new ArrayList<String>();
        List<String> exited = new ArrayList<String>();
        synchronized (this) {
            if (stopped) {
                return;
            }
            Set<String> seen = new HashSet<String>();
            for (IBeacon beacon : beacons) {
                String regionId = pendingNames.get(beacon.getIBeaconName().toLowerCase());
                if (regionId != null) {
                    seen.add(regionId);
                    if (inside.add(regionId)) {
                        entered.add(regionId);
                    }
                }
            }
            for (String regionId : new ArrayList<String>(inside)) {
                if (!seen.contains(regionId)) {
                    inside.remove(regionId);
                    exited.add(regionId);
                }
            }
        }
        if (!entered.isEmpty()) {
            SupportServiceUtils.dispatchGeofenceEvent(context, AdEvent2.EventType.ENTER, EventSource.BEACON,
                    entered.toArray(new String[entered.size()]), null);
        }
        if (!exited.isEmpty()) {
            SupportServiceUtils.dispatchGeofenceEvent(context, AdEvent2.EventType.EXIT, EventSource.BEACON,
                    exited.toArray(new String[exited.size()]), null);
        }
    }
}
