/*
 * A static facade starts, binds to and stops a background ELNOTECService, and routes SDK calls to
 * it. startEngineWithOptions checks for an Application context and Google Play services, then
 * starts and binds the service. The binding result comes back later through serviceConnection,
 * which stores the service in a shared static field. A non-null service field is what counts as
 * "running": calls that need it throw ELNOTECEngineNotRunningException or are ignored until then.
 * A scanner or notification activity set before the connection is held in static fields and handed
 * over when the service connects. stop() tears down the scanner, service, binding and listener
 * state in a fixed order.
 */
package com.elnotec.sdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.elnotec.sdk.actions.ActionTrigger;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.sdk.messages.ELNOTECAction;
import com.elnotec.sdk.messages.ELNOTECSignal;
import com.elnotec.sdk.engine.EngineSettings;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.classes.OptionsReader;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.GooglePlayServicesMissingException;
import com.elnotec.system.exceptions.IncorrectContextException;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.exceptions.ELNOTECEngineNotRunningException;
import com.elnotec.system.logging.Logger2;

import java.util.HashMap;

public class ELNOTECEngine {

    /**
     * Bound service, non-null only between onServiceConnected and either disconnection or stop();
     * requireRunning and isELNOTECEngineRunning treat it as the running flag.
     */
    @Nullable private static ELNOTECService service;
    private static ELNOTECEngineListener listener;
    private static GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
    /**
     * Activity registered while no service was bound; onServiceConnected hands it over and clears
     * it.
     */
    @Nullable private static FragmentActivity notificationActivity;
    /**
     * Scanner built by setIBeaconScanListener, kept here so a service that connects later still
     * receives it.
     */
    private static BeaconScanner beaconScanner;
    /**
     * Application context used for the binding; stop() needs it to unbind.
     */
    private static Context context;

    @NonNull
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, @NonNull IBinder binder) {
            // Only the in-process binder is accepted; any other binder leaves service null, so the
            // engine stays not running.
            if (binder instanceof ELNOTECService.LocalBinder) {
                ELNOTECService.LocalBinder localBinder = (ELNOTECService.LocalBinder) binder;
                ELNOTECEngine.service = localBinder.getService();
                // The engine field and ELNOTECService.instance refer to the same service object.
                ELNOTECService.instance = localBinder.getService();
                if (service != null) {
                    // Passes on a scanner that was set before the connection existed.
                    ELNOTECEngine.service.setBeaconScanner(beaconScanner);
                }

                Logger2.info("ELNOTEC Service Connected");
                Logger2.info("ELNOTEC Service Connection, calling ELNOTECEngineListener.onELNOTECEngineStarted()");
                if (ELNOTECEngine.listener != null) {
                    ELNOTECEngine.listener.onELNOTECEngineStarted();
                }

                // Applies the activity queued by registerNotificationActivity, then clears it so
                // it is not applied again.
                if (notificationActivity != null) {
                    ELNOTECService.setNotificationActivity(notificationActivity);
                    notificationActivity = null;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            if (service != null) {
                service.setBeaconScanner(null);
            }
            // Cleared so that isELNOTECEngineRunning reports false and requireRunning throws
            // until the next connect.
            service = null;
            Logger2.info("ELNOTEC Service Disconnected");
            if (ELNOTECEngine.listener != null) {
                ELNOTECEngine.listener.onELNOTECEngineStopped();
            }
        }
    };

    public static void startEngineWithOptions(Context context, String applicationId, HashMap<String, Object> options, ELNOTECEngineListener listener) throws MissingApplicationIdException, IncorrectContextException, GooglePlayServicesMissingException {
        // Read first so the mute option already applies to the log calls below; it defaults to
        // false when the option is absent.
        Logger2.disabled = (Boolean) new OptionsReader(options).getValue(ROXConsts.ENGINE_OPTIONS_MUTE_LOGGING, false);

        //Check to make sure the context is an application context
        if (!(context instanceof Application)) {
            throw new IncorrectContextException();
        }

        Logger2.debug("ELNOTECEngine start called, if you're seeing this, we're in debug mode");

        // Throws before the listener is stored or the service is started, so a failed start
        // changes no engine state.
        servicesAvailable(context);

        ELNOTECEngine.listener = listener;
        Intent intent = new Intent(context, ELNOTECService.class);
        // Options and application id reach the service only as intent extras.
        intent.putExtra("options_extra", options);
        intent.putExtra("application_id_extra", applicationId);
        // startService keeps the service alive apart from any binding; bindService then delivers
        // the handle asynchronously, so service is still null when this method returns.
        context.startService(intent);

        // Set here and cleared by stop(), which unbinds only while it is set.
        ELNOTECEngine.context = context;
        // If didBind is false, onServiceConnected never fires and the engine stays not running;
        // the result is only logged.
        boolean didBind = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Logger2.debug("SERVICE DID BIND: " + didBind);
    }

    public static String getSDKVersion() {
        return "2.0.44";
    }

    public static boolean isELNOTECEngineRunning() {
        boolean result = service != null;
        Logger2.info("ELNOTEC running: " + result);
        return result;
    }

    public static void activateLocation() {
        // Without a bound service this only logs, and the location flag is left unchanged.
        if (service != null) {
            ELNOTECService currentService = service;
            Logger2.info("Location activate called");
            // The flag is set before starting updates, so isLocationActivated reports true even if
            // BLE scanning fails below.
            EngineSettings.locationActivated = true;
            LocationManager.getInstance().startUpdatingLocation();
            // BLE scanning starts only if BleManager reports it available; exceptions are logged
            // and not rethrown, so location updates keep running.
            if (BleManager.isAvailable(currentService)) {
                try {
                    BleManager.getInstance().startScanning();
                } catch (Exception ex) {
                    Logger2.error("activateLocation", ex);
                }
            }
        } else {
            Logger2.info("Activate location called, but ELNOTEC Service does not exist");
        }
    }

    public static void deactivateLocation() {
        if (service != null) {
            ELNOTECService.deactivateLocation();
        } else {
            Logger2.info("Activate location called, but ELNOTEC Service does not exist");
        }
    }

    public static boolean isLocationActivated() {
        // Reads the shared setting without checking whether a service is bound.
        boolean result = EngineSettings.locationActivated;
        Logger2.info("Location is activated: " + result);
        return result;
    }

    public static void setAlias(String newAlias, ELNOTECStatusCallback statusCallback) throws ELNOTECEngineNotRunningException {
        // Throws before delegating, so the static ELNOTECService call is only reached while a
        // service is bound.
        requireRunning();
        ELNOTECService.setAlias(newAlias, statusCallback);
    }

    public static void removeAlias(ELNOTECStatusCallback statusCallback) throws ELNOTECEngineNotRunningException {
        requireRunning();
        ELNOTECService.removeAlias(statusCallback);
    }

    public static void registerNotificationActivity(FragmentActivity activity) {
        try {
            requireRunning();
            ELNOTECService.setNotificationActivity(activity);
        } catch (ELNOTECEngineNotRunningException ex) {
            // Kept until the service connects
            notificationActivity = activity;
        }
    }

    /**
     * Clears whichever path is in use, so a queued activity is not applied on the next connect.
     */
    public static void unregisterNotificationActivity() {
        try {
            requireRunning();
            ELNOTECService.setNotificationActivity(null);
        } catch (ELNOTECEngineNotRunningException ex) {
            notificationActivity = null;
        }
    }

    public static String getAlias() throws ELNOTECEngineNotRunningException {
        requireRunning();
        return service != null ? ELNOTECService.getAlias() : null;
    }

    public static void addVisitMetadata(String key, Object value) throws ELNOTECEngineNotRunningException {
        // When no service is bound the metadata is dropped with no error.
        if (service != null) {
            ELNOTECService.addVisitMetadata(key, value);
        }
    }

    public static void addVisitMetadataHashmap(HashMap<String, Object> metadata) throws ELNOTECEngineNotRunningException {
        if (service != null) {
            ELNOTECService.addVisitMetadataMap(metadata);
        }
    }
    public static void addRegistrationMetadata(String key, Object value) throws ELNOTECEngineNotRunningException {
        if (service != null) {
            ELNOTECService.addRegistrationMetadata(key, value);
        }
    }

    /**
     * Ignored when no service is bound; a MissingApplicationIdException from the service is
     * logged.
     */
    public static void updateEngineOptions(HashMap<String, Object> options) {
        if (service != null) {
            try {
                ELNOTECService.updateEngineOptions(options);
            } catch (MissingApplicationIdException ex) {
                Logger2.error("You've tried to update engine options but the ELNOTECEngine is not running, please use startEngine", ex);
            }
        }
    }

    /**
     * Returns false without logging when the event carries no action. Otherwise it records an
     * action event whose trigger comes from the signal's id and type description, and returns
     * true.
     */
    public static boolean registerActionResultWithEventInfo(String hash, ROXEventInfo eventInfo) {
//		Check if the action is an ELNOTECAction
        ELNOTECAction action = eventInfo.getELNOTECAction();
        if (action == null) {
            return false;
        }

        ELNOTECSignal signal = eventInfo.getELNOTECSignal();
        ActionTrigger trigger = new ActionTrigger(signal.getId(), signal.getTypeDescription());
        String id = action.getId();
        String correlationId = action.getCorrelationId();

        // Appended to the current log of the EventLogger2 singleton, with the final flag set to
        // true.
        EventLogger2.getInstance().getCurrentLog().addActionEvent(hash, id, correlationId, trigger, true);
        return true;
    }

    public static void stop() {
        Logger2.debug("FULL STOP OF ELNOTEC");
//      Stop the scanner
        if (beaconScanner != null) {
            beaconScanner.stop();
            beaconScanner = null;
        }

        // Called even when no service is bound.
        ELNOTECService.shutdown();

//      Stop the ELNOTECService
        if (context != null) {
            // Repeating unbindService for a connection that is no longer bound throws
            // IllegalArgumentException, so context is cleared to make a second stop() skip this.
            context.unbindService(serviceConnection);
            context = null;
        }

        if (service != null) {
            service.setBeaconScanner(null);
            // The service was started with startService, so unbinding alone does not stop it;
            // stopSelf does.
            service.stopSelf();
        }
        service = null;
        if (listener != null) {
            // unbindService does not invoke onServiceDisconnected, so the listener is notified
            // here.
            listener.onELNOTECEngineStopped();
        }
    }

    private static void requireRunning() throws ELNOTECEngineNotRunningException {
        if (service == null) {
            throw new ELNOTECEngineNotRunningException();
        }
    }

    public static void setIBeaconScanListener(@Nullable IBeaconScanListener listener) {
        if (listener != null) {
            //Stop the old scanner
            if (beaconScanner != null) {
                beaconScanner.stop();
            }
            //Init the new scanner
            beaconScanner = new BeaconScanner(listener, Looper.myLooper());
        } else {
            beaconScanner = null;
        }

//      Add the scanner to the service
        if (service != null) {
            // When no service is bound yet, onServiceConnected hands the scanner over later.
            service.setBeaconScanner(beaconScanner);
        }
    }

    /**
     * Checks that Google Play services are available.
     *
     * @throws GooglePlayServicesMissingException if the Google Play services
     *                                            are not available
     */
    public static void servicesAvailable(Context context) throws GooglePlayServicesMissingException {
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        // Zero is ConnectionResult.SUCCESS; any other code, such as missing or outdated services,
        // counts as unavailable.
        if (resultCode != 0) {
            Logger2.error("Error connecting to google play services:" + resultCode);
            throw new GooglePlayServicesMissingException();
        }
    }
}
