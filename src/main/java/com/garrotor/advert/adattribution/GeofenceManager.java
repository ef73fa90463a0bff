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
 * Adds and removes geofences through the Play services geofencing API. Each operation connects a
 * client, runs, reports to its {@link AttributionResult} and disconnects.
 */
class GeofenceManager {

    enum GeofenceOperation {
        ADD_LIST, REMOVE_LIST, REMOVE_ALL
    }

    private interface Operation {
        PendingResult<Status> run(GoogleApiClient client);
    }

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

    private void execute(final GeofenceOperation type, final AttributionResult result, final Operation operation) {
        final GoogleApiClient[] holder = new GoogleApiClient[1];
        holder[0] = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        final GoogleApiClient client = holder[0];
                        try {
                            operation.run(client).setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    client.disconnect();
                                    if (status.isSuccess()) {
                                        result.onComplete(type);
                                    } else {
                                        result.onFailure(type, new IllegalStateException("geofencing status " + status.getStatusCode()));
                                    }
                                }
                            });
                        } catch (SecurityException e) {
                            client.disconnect();
                            result.onFailure(type, e);
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        result.onFailure(type, new IllegalStateException("Play services connection failed"));
                    }
                })
                .build();
        holder[0].connect();
    }
}
