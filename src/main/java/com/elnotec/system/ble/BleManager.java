package com.elnotec.system.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.system.logging.Logger2;
import com.elnotec.system.regions.RegionMonitorListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Scans for iBeacons with Bluetooth LE in periods of SCAN_PERIOD ms. At the end of each period the
 * beacons of monitored uuids go to the monitor listener, and also to the ranging listener while
 * ranging; every beacon seen goes to the scan listener.
 */
public final class BleManager {
    static final long SCAN_PERIOD = 1100L;

    @Nullable private static BleManager instance = null;

    /**
     * True while the ranging listener receives the beacons of each period.
     */
    public static boolean ranging = false;
    /**
     * End of the latest scan period, in epoch milliseconds.
     */
    public static long lastScanTime = 0;

    @Nullable public RegionMonitorListener monitorListener;
    @Nullable public BeaconRangeListener rangingListener;
    @Nullable public BeaconRangeListener scanListener;
    /**
     * Proximity uuids whose beacons are reported to the monitor and ranging listeners.
     */
    @NonNull public Set<String> monitoredUuids = new HashSet<>();

    @Nullable private final BluetoothAdapter adapter;
    @NonNull private final Handler handler = new Handler(Looper.getMainLooper());
    @NonNull private final Map<String, IBeacon> seen = new LinkedHashMap<>();
    private boolean scanning = false;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    IBeacon beacon = IBeacon.fromScanRecord(scanRecord, rssi);
                    if (beacon != null) {
                        seen.put(beacon.getIBeaconName(), beacon);
                    }
                }
            });
        }
    };

    private final Runnable endOfPeriod = new Runnable() {
        @Override
        public void run() {
            deliver();
            if (scanning) {
                handler.postDelayed(this, SCAN_PERIOD);
            }
        }
    };

    private BleManager(@Nullable BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    public static BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager(adapter(ELNOTECService.context));
        }
        return instance;
    }

    /**
     * Stops scanning and drops the instance, so the next getInstance reads the adapter again.
     */
    public static void reset() {
        if (instance != null) {
            instance.stopMonitoring();
        }
        instance = null;
        ranging = false;
    }

    @Nullable
    private static BluetoothAdapter adapter(@Nullable Context context) {
        if (context == null) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    public static boolean isBluetoothLeSupported(@NonNull Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBluetoothAvailable(@NonNull Context context) {
        return adapter(context) != null;
    }

    public static boolean isBleAvailable(@NonNull Context context) {
        return isBluetoothLeSupported(context) && isBluetoothAvailable(context);
    }

    /**
     * BLE is supported and Bluetooth is switched on.
     */
    public static boolean isAvailable(@NonNull Context context) {
        BluetoothAdapter adapter = adapter(context);
        return isBluetoothLeSupported(context) && adapter != null && adapter.isEnabled();
    }

    public static void initialize() throws Exception {
        if (getInstance().adapter == null) {
            throw new Exception("Bluetooth is not available on this device");
        }
    }

    public static boolean isBluetoothOn() {
        BluetoothAdapter adapter = getInstance().adapter;
        return adapter != null && adapter.isEnabled();
    }

    public static void startMonitoring() throws Exception {
        initialize();
        getInstance().startScanning();
    }

    public static void startRanging() throws Exception {
        ranging = true;
        startMonitoring();
    }

    public static void stopRanging() {
        ranging = false;
    }

    public void startScanning() {
        if (scanning) {
            return;
        }
        if (adapter == null || !adapter.isEnabled()) {
            Logger2.warn("Bluetooth is off, not scanning for beacons");
            return;
        }
        if (!adapter.startLeScan(scanCallback)) {
            Logger2.warn("Bluetooth LE scan could not start");
            return;
        }
        scanning = true;
        handler.postDelayed(endOfPeriod, SCAN_PERIOD);
    }

    public void stopMonitoring() {
        if (!scanning) {
            return;
        }
        scanning = false;
        handler.removeCallbacks(endOfPeriod);
        if (adapter != null) {
            adapter.stopLeScan(scanCallback);
        }
        seen.clear();
    }

    private void deliver() {
        lastScanTime = System.currentTimeMillis();
        Collection<IBeacon> all = new ArrayList<>(seen.values());
        seen.clear();

        Collection<IBeacon> monitored = new ArrayList<>();
        for (IBeacon beacon : all) {
            for (String uuid : monitoredUuids) {
                if (uuid.equalsIgnoreCase(beacon.getProximityUuid())) {
                    monitored.add(beacon);
                    break;
                }
            }
        }

        if (monitorListener != null) {
            monitorListener.onBeaconsUpdated(monitored);
        }
        if (ranging && rangingListener != null) {
            rangingListener.onBeaconsRanged(monitored);
        }
        if (scanListener != null) {
            scanListener.onBeaconsRanged(all);
        }
    }
}
