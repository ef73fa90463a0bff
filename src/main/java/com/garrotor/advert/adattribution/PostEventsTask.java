package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.VerveLog;
import com.garrotor.advert.config.ConfigurationRequest;
import com.garrotor.advert.config.RemoteConfig;
import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.WakeLockManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts the stored attribution events as JSON to the "events" path of the delivery endpoint of
 * the remote config, and deletes them once the server took them.
 */
class PostEventsTask extends AsyncTask<Void, Void, Boolean> {

    private static final int BATCH_SIZE = 500;

    private final Context context;
    private final int requestId;

    PostEventsTask(Context context, int requestId) {
        this.context = context;
        this.requestId = requestId;
        WakeLockManager.getInstance().addWakeLockReference(requestId);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        RemoteConfig config = new ConfigurationRequest(null).getStoredConfig(context);
        if (config == null) {
            return false;
        }
        try {
            EventDatabase database = EventDatabase.getInstance(context);
            List<Long> rowIds = new ArrayList<Long>();
            List<AdEvent2> events = database.loadEvents(BATCH_SIZE, rowIds);
            if (events.isEmpty()) {
                return true;
            }
            JSONArray array = new JSONArray();
            for (AdEvent2 event : events) {
                array.put(event.toJson());
            }
            GeofencePostEventsRequest request = new GeofencePostEventsRequest();
            request.setBody(context, new JSONObject().put("events", array).toString());
            ConnectionHelper.ConnectionParams connectionParams = new ConnectionHelper.ConnectionParams();
            connectionParams.proxyFlags = 8;
            HttpURLConnection connection = request.openConnection(
                    config.getDeliverConfig().getEndpoint() + "events", connectionParams, context);
            int code;
            try {
                code = connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
            if (code >= 200 && code < 300) {
                database.deleteEvents(rowIds);
                return true;
            }
        } catch (Throwable t) {
            VerveLog.logError("Posting attribution events failed: " + t);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean posted) {
        SupportServiceUtils.sendDiagnosticBroadcast(context, posted ? "GEOFENCE_EVENTS_POSTED" : "GEOFENCE_EVENTS_NOT_POSTED");
        WakeLockManager.getInstance().releaseWakeLock(requestId);
    }
}
