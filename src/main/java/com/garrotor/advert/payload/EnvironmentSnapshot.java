/*
 * Captures environment values for a session as a DataItem and serializes them into one JSON
 * object, with preferred languages as a nested array.
 */
package com.garrotor.advert.payload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class EnvironmentSnapshot extends DataItem {

	/**
	 * Each string field defaults to "N/A", so a value that is never filled in is still sent with
	 * that text.
	 */
	String timeZone = "N/A";
	String bluetooth = "N/A";
	String locationGlobal = "N/A";
	String language = "N/A";
	String region = "N/A";
	String proxy = "N/A";

	final List<String> preferredLanguages = new ArrayList<>();

	EnvironmentSnapshot(String sessionId) {
		super(sessionId);
	}

	@Override
	protected JSONObject toJsonFields() throws Exception {
		JSONObject result = new JSONObject();
		
		result.put("timeZone", timeZone);
		result.put("bluetooth", bluetooth);
		result.put("locationGlobal", locationGlobal);
		result.put("language", language);
		result.put("region", region);
		result.put("proxy", proxy);
		
		// Preferred languages go out as a JSON array in list order; an empty list yields an empty
		// array.
		JSONArray langPrefs = new JSONArray();
		for (String language : preferredLanguages) {
			langPrefs.put(language);
		}
		result.put("preferredLanguages", langPrefs);
		return result;
	}
}
