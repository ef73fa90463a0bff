/*
 * Downloads the waypoints near a normalized location, parses them into geofence and beacon-region
 * records, stores them in EventDatabase and reports the outcome to a listener. onPreExecute adds a
 * wake lock reference, which deliverResult or onCancelled releases. The background step opens the
 * request and lets ConnectionResponseHandler call back into a WaypointResultCollector that parses
 * the body. It then saves the list unless an error was recorded or the task was cancelled. Every
 * failure along the way lands in the shared error field, which decides between onError and
 * onSuccess on the main thread.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.ConnectionResponseHandler;
import com.garrotor.advert.internal.WakeLockManager;
import android.util.MalformedJsonException;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

class WaypointFetchTask extends AsyncTask<String, Void, List<Object>> {

	/**
	 * Set by the connection step, the collector callbacks and the parser; a later failure
	 * overwrites an earlier one.
	 */
	private Exception error;
	private final Context context;
	private final Location location;
	private final EventsResultListener callback;
	private final int requestId;
	
	WaypointFetchTask(Context context, Location location, EventsResultListener callback, int requestId) {
		this.context = context;
		this.location = AdUtils.normalizeLocation(location);
		this.callback = callback;
		this.requestId = requestId; 
	}

	private GeofenceGetRegionsRequest buildWaypointRequest() {
		GeofenceGetRegionsRequest request = new GeofenceGetRegionsRequest();
		request.requestRegions(context, location);
		return request;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		WakeLockManager.getInstance().addWakeLockReference(requestId);	
	}

	@Override
	protected List<Object> doInBackground(String... params) {
		return fetchWaypoints(params);
	}
	
	protected List<Object> fetchWaypoints(String... params) {
		List<Object> waypoints = null;
		GeofenceGetRegionsRequest request = buildWaypointRequest();

		HttpURLConnection connection =  null;
		try {
			connection = request.openConnection("https://regions.example/waypoints", context);
		} catch (IOException e) {
			error = e;
		}
		WaypointResultCollector collector = null;
		// If opening the connection failed, no collector exists and the response is never read.
		if (error == null) {
			collector = new WaypointResultCollector();
			ConnectionResponseHandler handler = new ConnectionResponseHandler(collector, connection);
			try {
				handler.handleResponse();
			} catch (Exception e) {
				error = e;
			}
		}
		// The database save is skipped on error or cancellation, but a failure of the save itself
		// is only logged and does not set error.
		if (collector != null && error == null && !isCancelled()) {
			waypoints = collector.getWaypoints();
			try {
				EventDatabase.getInstance(context).saveWaypoints(waypoints);
			} catch(Throwable t) {
				VerveLog.logError("Database Exception: " + t.getMessage());
			}
		}
		return waypoints;
	}

	private class WaypointResultCollector implements ConnectionResponseHandler.ResponseListener {

		private List<Object> waypoints;
		
		public List<Object> getWaypoints() {
			return waypoints;
		}

		@Override
		public void onException(Exception e) {
			error = e;
		}

		@Override
		public void onInvalidResponse(URLConnection connection, Exception e) {
			error = e;
		}

		@Override
		public void onBadResponse(URLConnection connection, Exception e) {
			error = e;
		}

		@Override
		public void onSuccess(URLConnection connection) {
			try {
				waypoints = parseWaypoints(connection.getInputStream());
			} catch (Exception e) {
				error = e;
			}
		}
		
	}

	List<Object> parseWaypoints(InputStream in) {
	    JsonReader reader = null;
	    List<Object> waypoints = null;
	    
		try {
			reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
			reader.beginObject();
			while (reader.hasNext()) {
				// Only the first "waypoints" key is read; repeats and every other key are skipped,
				// so {"count":2,"waypoints":[...]} yields just the array.
				if (reader.nextName().equals("waypoints") && waypoints == null) {
					waypoints = readWaypointArray(reader);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (Exception e) {
			error = e;
		} finally {
			if (reader != null) {
				try { reader.close(); } catch (IOException e) { }
			}
		}
	
		// A body without the array ends as a MalformedJsonException, even if a parse error was
		// recorded first; an empty array gives an empty list and no error.
		if (waypoints == null) {
			error = new MalformedJsonException("missing waypoints array");
		}
		return waypoints;
	}


	private List<Object> readWaypointArray(JsonReader reader) throws IOException { 
		List<Object> waypoints = new ArrayList<Object>();
		reader.beginArray();
		while (reader.hasNext()) {
			// An entry whose reading throws IllegalArgumentException is left out and the rest are
			// kept; IOExceptions propagate to parseWaypoints.
			try {
				waypoints.add(readWaypoint(reader));
			} catch (IllegalArgumentException e) {
				//don't create the waypoint
			}
		}
		reader.endArray();
		return waypoints;
	}

	/**
	 * Missing numeric fields default to 0 and missing strings to null. For example,
	 * {"id":"a","latitude":1.5,"longitude":2,"radius":100} has neither guid nor rssi and becomes a
	 * GeofenceRecord with segment id and priority 0.
	 */
	private Object readWaypoint(JsonReader reader) throws IOException, IllegalArgumentException {
		String id = null;
		String name = null;
		String guid = null;
		int major = 0, minor = 0;
		double latitude = 0.0, longitude = 0.0;
		float radius = 0.0f;
		int segmentId = 0;
		int priority = 0;
		String rssi = null;
		
		reader.beginObject();
		while (reader.hasNext()) {
			String propertyName = reader.nextName();
			if (propertyName.equals("id")) {
				id = reader.nextString();
			} else if (propertyName.equals("name") && reader.peek() != JsonToken.NULL) {
				name = reader.nextString();
			} else if (propertyName.equals("guid") && reader.peek() != JsonToken.NULL) {
				guid = reader.nextString();
			} else if (propertyName.equals("major")) {
				major = reader.nextInt();
			} else if (propertyName.equals("minor")) {
				minor = reader.nextInt();
			} else if (propertyName.equals("latitude")) {
				latitude = reader.nextDouble();
			} else if (propertyName.equals("longitude")) {
				longitude = reader.nextDouble();
			} else if (propertyName.equals("radius")) {
				radius = (float) reader.nextDouble();
			} else if (propertyName.equals("segment_id")) {
				segmentId = reader.nextInt();
			} else if (propertyName.equals("priority")) {
				priority = reader.nextInt();
			} else if (propertyName.equals("rssi")) {
				rssi = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		
		// waypoints without guid and rssi are plain geofences, the rest are beacon regions
		return hasNoIdentity(guid, rssi) 
			? new GeofenceRecord(id, name, latitude, longitude, radius, segmentId, priority)
			: new BeaconRegion(id, name, guid, major, minor, rssi, latitude, longitude, radius, segmentId, priority);
	}

	/**
	 * True only when both are null, so a waypoint with an rssi but no guid still becomes a
	 * BeaconRegion.
	 */
	private boolean hasNoIdentity(String guid, String rssi) {
		return (guid == null && rssi == null);
	}

	@Override
	protected void onPostExecute(List<Object> result) {
		deliverResult(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Releases the wake lock reference on cancellation, since deliverResult releases it only
		// for tasks that were not cancelled.
		WakeLockManager.getInstance().releaseWakeLock(requestId);
	}

    protected void deliverResult(List<Object> result) {
        super.onPostExecute(result);
        if (!isCancelled()) {
            // error takes precedence: a non-null error calls onError even when a partial list was
            // parsed.
            if (error != null) {
                callback.onError(error);
            } else {
                callback.onSuccess(result);
            }
            WakeLockManager.getInstance().releaseWakeLock(requestId);
        }
    }
}
