/*
 * Writes geofence ids to EventDatabase on a background thread while holding a wake lock reference
 * keyed by requestId. The reference is added in onPreExecute and released in onPostExecute when
 * the task was not cancelled. A diagnostic broadcast is sent only when the database update did not
 * throw.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.WakeLockManager;

class GeofenceDbUpdateTask extends AsyncTask<String, Void, Void> {

	private final Context context;
	private final String[] geofenceIds;
	private final int requestId;
	private boolean updateFailed;
	
	GeofenceDbUpdateTask(Context context, String[] geofenceIds, int requestId) {
		this.context = context;
		this.geofenceIds = geofenceIds;
		this.requestId = requestId;
	}
	
	/**
	 * Uses the ids given to the constructor, not the execute arguments; any Throwable is logged
	 * and flagged instead of being propagated.
	 */
	protected Void updateDatabase(String... ids) {
		try { 
			EventDatabase.getInstance(context).updateGeofences(geofenceIds);
		} catch(Throwable t) {
			VerveLog.logError("Database Exception: " + t.getMessage());
			updateFailed = true;
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		WakeLockManager.getInstance().addWakeLockReference(requestId);	
	}
	
	protected void onUpdateFinished(Void result) {
		super.onPostExecute(result);
		if (!isCancelled()) {
			if (!updateFailed) {
				SupportServiceUtils.sendDiagnosticBroadcast(context, "GEOFENCE_DB_UPDATED");
			}
			WakeLockManager.getInstance().releaseWakeLock(requestId);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		onUpdateFinished(result);
	}

	@Override
	protected Void doInBackground(String... params) {
		return updateDatabase(params);
	}
}
