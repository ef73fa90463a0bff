package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds and removes geofences through the Play services geofencing API and reports each operation
 * to its {@link AttributionResult}.
 */
class GeofenceManager {

    enum GeofenceOperation {
        ADD_LIST, REMOVE_LIST, REMOVE_ALL
    }

    private interface Operation {
        PendingResult<Status> run(GoogleApiClient client);
    }

    private static GoogleApiClient client;
    private static final List<Runnable> pending = new ArrayList<Runnable>();
    private static final List<Runnable> failures = new ArrayList<Runnable>();

    private final Context context;

    GeofenceManager(Context context) {
        this.context = context;
    }

    void addGeofences(final List<Geofence> geofences, AttributionResult result) {
        execute(GeofenceOperation.ADD_LIST, result, new Operation() {
            @Override
            public PendingResult<Status> run(GoogleApiClient client) {
                return LocationServices.GeofencingApi.addGeofences(client, geofences,
                        SupportServiceUtils.getGeofenceTransitionIntent(context));
            }
        });
    }

    void removeGeofences(List<Geofence> geofences, AttributionResult result) {
        final List<String> ids = new ArrayList<String>(geofences.size());
        for (Geofence geofence : geofences) {
            ids.add(geofence.getRequestId());
        }
        execute(GeofenceOperation.REMOVE_LIST, result, new Operation() {
            @Override
            public PendingResult<Status> run(GoogleApiClient client) {
                return LocationServices.GeofencingApi.removeGeofences(client, ids);
            }
        });
    }

    void removeAllGeofences(AttributionResult result) {
        execute(GeofenceOperation.REMOVE_ALL, result, new Operation() {
            @Override
            public PendingResult<Status> run(GoogleApiClient client) {
                return LocationServices.GeofencingApi.removeGeofences(client,
                        SupportServiceUtils.getGeofenceTransitionIntent(context));
            }
        });
    }

    /**
     * Runs the operation on the app's one geofencing client, connecting it first when needed. The
     * client stays connected, since the geofences it added live as long as it does.
     */
    private void execute(final GeofenceOperation type, final AttributionResult result, final Operation operation) {
        synchronized (GeofenceManager.class) {
            if (client == null) {
                client = new GoogleApiClient.Builder(context.getApplicationContext())
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle connectionHint) {
                                runPending();
                            }

                            @Override
                            public void onConnectionSuspended(int cause) {
                            }
                        })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult connectionResult) {
                                failPending();
                            }
                        })
                        .build();
            }
            pending.add(new Runnable() {
                @Override
                public void run() {
                    try {
                        operation.run(client).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                if (status.isSuccess()) {
                                    result.onComplete(type);
                                } else {
                                    result.onFailure(type, new IllegalStateException("geofencing status " + status.getStatusCode()));
                                }
                            }
                        });
                    } catch (RuntimeException e) {
                        result.onFailure(type, e);
                    }
                }
            });
            failures.add(new Runnable() {
                @Override
                public void run() {
                    result.onFailure(type, new IllegalStateException("Play services connection failed"));
                }
            });
            if (client.isConnected()) {
                runPending();
            } else {
                client.connect();
            }
        }
    }

    private static void runPending() {
        List<Runnable> operations;
        synchronized (GeofenceManager.class) {
            operations = new ArrayList<Runnable>(pending);
            pending.clear();
            failures.clear();
        }
        for (Runnable operation : operations) {
            operation.run();
        }
    }

    private static void failPending() {
        List<Runnable> failed;
        synchronized (GeofenceManager.class) {
            failed = new ArrayList<Runnable>(failures);
            pending.clear();
            failures.clear();
            client = null;
        }
        for (Runnable failure : failed) {
            failure.run();
        }
    }
}
