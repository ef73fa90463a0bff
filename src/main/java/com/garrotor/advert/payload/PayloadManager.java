package com.garrotor.advert.payload;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.garrotor.advert.VerveLog;
import com.garrotor.advert.adattribution.AlarmScheduler;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.config.DeliveryConfig;
import com.garrotor.advert.config.RemoteConfig;
import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.WakeLockManager;
import com.garrotor.advert.location.LocationCallback;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the device, battery, heading, settings, demographics, location and session payloads on
 * their alarms and delivers them on the delivery alarm: a JSON POST to the "payload" path of the
 * delivery endpoint, with the advertising id and the session id. Nothing is collected or delivered
 * while limit-ad-tracking is on.
 */
public class PayloadManager implements LocationCallback {

    private static final int DELIVER_REQUEST_CODE = 10000;

    private final Context context;
    private final PayloadStore store;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PayloadCollector<?>> collectors = new ArrayList<PayloadCollector<?>>();
    private final SessionReporter sessionReporter;
    private final LocationPayload locationPayload;
    private AdvertisingIdInfo idInfo;
    private RemoteConfig config;
    private boolean deliveryEnabled;
    private String sessionId;
    private PendingIntent deliverAlarm;

    public PayloadManager(Context context, AdvertisingIdInfo idInfo, RemoteConfig config, boolean foreground) {
        this.context = context.getApplicationContext();
        this.store = new PayloadStore(this.context);
        this.idInfo = idInfo;
        this.deliveryEnabled = foreground;
        DeliveryConfig delivery = config.getDeliverConfig();
        sessionReporter = new SessionReporter(this.context, delivery.targetingConfig);
        locationPayload = new LocationPayload(this.context, delivery.trackingConfig);
        updateConfig(config);
    }

    /**
     * Builds the collectors of the config's enabled payloads and schedules their alarms.
     */
    public synchronized void updateConfig(RemoteConfig config) {
        this.config = config;
        for (PayloadCollector<?> collector : collectors) {
            collector.cancel();
        }
        collectors.clear();
        DeliveryConfig delivery = config.getDeliverConfig();
        if (config.getDeviceConfig().isEnabled()) {
            collectors.add(new DeviceCollector(context, config.getDeviceConfig().getInterval(), delivery.interstitialConfig));
            collectors.add(new SettingsCollector(context, config.getDeviceConfig().getInterval(), delivery.networkConfig));
        }
        if (config.getBatteryConfig().isEnabled()) {
            collectors.add(new BatteryCollector(context, config.getBatteryConfig().getInterval(), delivery.serviceConfig));
        }
        if (config.getHeadingConfig().isEnabled()) {
            collectors.add(new HeadingCollector(context, config.getHeadingConfig().getInterval(), 0L, delivery.placementConfig));
        }
        if (config.getDemographicsConfig().isEnabled()) {
            collectors.add(new DemographicsCollector(context, config.getDemographicsConfig().getInterval(), delivery.bannerConfig));
        }
        collectors.add(sessionReporter);
        collectors.add(locationPayload);
        sessionReporter.payloadOptions = delivery.targetingConfig;
        locationPayload.payloadOptions = delivery.trackingConfig;
        for (PayloadCollector<?> collector : collectors) {
            collector.store = store;
            collector.label = sessionId;
        }
        schedule();
    }

    private boolean isAllowed() {
        return idInfo != null && !idInfo.latEnabled && config.getDeliverConfig().isEnabled();
    }

    private void schedule() {
        if (isAllowed()) {
            for (PayloadCollector<?> collector : collectors) {
                collector.scheduleNext(collector.interval);
            }
            deliverAlarm = AlarmScheduler.scheduleAlarm(context, deliverAlarm,
                    config.getDeliverConfig().getDeliveryInterval(), VerveSupportService.ACTION_START_DELIVER, DELIVER_REQUEST_CODE);
        } else {
            cancelAlarms();
        }
    }

    private void cancelAlarms() {
        for (PayloadCollector<?> collector : collectors) {
            collector.cancel();
        }
        AlarmScheduler.cancelAlarm(context, deliverAlarm);
        deliverAlarm = null;
    }

    /**
     * A new advertising id info; limit-ad-tracking stops collecting and delivering.
     */
    public synchronized void setConfig(AdvertisingIdInfo idInfo) {
        boolean wasAllowed = isAllowed();
        this.idInfo = idInfo;
        if (wasAllowed != isAllowed()) {
            schedule();
        }
    }

    /**
     * The session id labels the records. A session id of "0" ends the session and reports it.
     */
    public synchronized void setSessionId(String sessionId) {
        String previous = this.sessionId;
        this.sessionId = sessionId;
        for (PayloadCollector<?> collector : collectors) {
            collector.label = sessionId;
        }
        if ("0".equals(sessionId)) {
            if (previous != null && !"0".equals(previous) && isAllowed()) {
                sessionReporter.runCollectionAsync();
            }
        } else if (sessionId != null) {
            sessionReporter.appendRecord(previous == null ? "launch" : "foreground");
        }
    }

    public void setDeliveryEnabled(boolean enabled) {
        deliveryEnabled = enabled;
    }

    /**
     * The collect alarm of the named payload fired: collects it, holding the wake lock reference
     * until the record is stored.
     */
    public synchronized void setProviderValue(String collectName, final int wakeLockId) {
        if (!isAllowed()) {
            return;
        }
        for (PayloadCollector<?> collector : collectors) {
            if (collector.getPayloadName().equals(collectName)) {
                WakeLockManager.getInstance().addWakeLockReference(wakeLockId);
                collector.runCollectionAsync(new Runnable() {
                    @Override
                    public void run() {
                        WakeLockManager.getInstance().releaseWakeLock(wakeLockId);
                    }
                });
                return;
            }
        }
    }

    /**
     * The delivery alarm fired: delivers the stored records, then schedules the next delivery
     * after the delivery interval, or the retry interval when it failed.
     */
    public void setAdSourceId(final int wakeLockId) {
        if (!isAllowed() || !deliveryEnabled) {
            return;
        }
        WakeLockManager.getInstance().addWakeLockReference(wakeLockId);
        final DeliveryConfig delivery = config.getDeliverConfig();
        final AdvertisingIdInfo info = idInfo;
        final String session = sessionId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean delivered = deliver(delivery, info, session);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (PayloadManager.this) {
                            if (isAllowed()) {
                                deliverAlarm = AlarmScheduler.scheduleAlarm(context, deliverAlarm,
                                        delivered ? delivery.getDeliveryInterval() : delivery.getDeliveryRetryInterval(),
                                        VerveSupportService.ACTION_START_DELIVER, DELIVER_REQUEST_CODE);
                            }
                        }
                        WakeLockManager.getInstance().releaseWakeLock(wakeLockId);
                    }
                });
            }
        }, "PayloadDelivery").start();
    }

    private boolean deliver(DeliveryConfig delivery, AdvertisingIdInfo info, String session) {
        try {
            JSONObject records = store.read();
            if (records.length() == 0) {
                return true;
            }
            JSONObject body = new JSONObject();
            body.put("deviceId", info.deviceId);
            body.put("source", info.source);
            body.put("sessionId", session);
            body.put("payloads", records);
            byte[] bytes = body.toString().getBytes("UTF-8");
            if (bytes.length > delivery.getMaxPayloadSize()) {
                VerveLog.logWarning("Payload of " + bytes.length + " bytes exceeds the maximum size");
            }
            ConnectionHelper.ConnectionParams params = new ConnectionHelper.ConnectionParams();
            params.proxyFlags = delivery.getProxyData() ? 0 : 32;
            HttpURLConnection connection = ConnectionHelper.openPostConnection(delivery.getEndpoint() + "payload", params);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code >= 200 && code < 300) {
                store.remove(records);
                return true;
            }
        } catch (Exception e) {
            VerveLog.logWarning("Payload delivery failed: " + e);
        }
        return false;
    }

    public synchronized void stop() {
        cancelAlarms();
    }

    @Override
    public void onLocationReceived(Location location) {
        if (location != null && isAllowed()) {
            locationPayload.onLocation(location);
        }
    }
}
