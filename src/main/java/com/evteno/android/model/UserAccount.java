/*
 * Wraps a user-account JSON object. Text getters return an empty string when a key is missing. The
 * address, payment-method and subscription arrays are converted into lists of string maps on first
 * access and then cached. The has and getLast methods go through the same lazy getters, so they
 * work in any call order.
 */
package com.evteno.android.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount {
	private JSONObject data;
	private ArrayList<HashMap<String, String>> addresses;
	private ArrayList<HashMap<String, String>> paymentMethods;
	private ArrayList<HashMap<String, String>> subscriptions;

	public JSONObject getData() {
		return data;
	}

	public UserAccount(JSONObject o) {
		data = o;
	}

	public String getEmail() {
		try {
			return data.getString("email");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getAccountId() {
		try {
			return data.getString("accountId");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getFullName() {
		try {
			return data.getString("fullName");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * At least one address exists
	 */
	public boolean hasAddresses() {
		// fetchList never returns null, so after this call the list is set and the null test below
		// is always false.
		if (addresses == null) {
			getAddresses();
		}
		return addresses != null && addresses.size() > 0;
	}

	public ArrayList<HashMap<String, String>> getAddresses() {
		if (addresses == null) {
			addresses = fetchList("addresses");
		}
		return addresses;
	}

	/**
	 * At least one payment method exists
	 */
	public boolean hasPaymentMethods() {
		if (paymentMethods == null) {
			getPaymentMethods();
		}
		return paymentMethods != null && paymentMethods.size() > 0;
	}

	public ArrayList<HashMap<String, String>> getPaymentMethods() {
		if (paymentMethods == null) {
			paymentMethods = fetchList("paymentMethods");
		}
		return paymentMethods;
	}

	/**
	 * getPaymentMethods fills the cache first, and the list's last element is returned.
	 */
	public HashMap<String, String> getLastPaymentMethod() {
		getPaymentMethods();
		return paymentMethods.isEmpty() ? null : paymentMethods
				.get(paymentMethods.size() - 1);
	}

	public boolean hasSubscriptions() {
		if (subscriptions == null) {
			getSubscriptions();
		}
		return subscriptions != null && subscriptions.size() > 0;
	}

	public ArrayList<HashMap<String, String>> getSubscriptions() {
		if (subscriptions == null) {
			subscriptions = fetchList("subscriptions");
		}
		return subscriptions;
	}

	/**
	 * Returns null for an empty list, including one that failed to parse.
	 */
	public HashMap<String, String> getLastSubscription() {
		getSubscriptions();
		return subscriptions.isEmpty() ? null : subscriptions
				.get(subscriptions.size() - 1);
	}

	/**
	 * Every value is turned into text, so numbers, booleans and nested objects become strings, and
	 * JSON null becomes the word null. A missing or malformed array is logged and gives an empty
	 * list, which the callers then cache.
	 */
	private ArrayList<HashMap<String, String>> fetchList(String fieldName) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray array = data.getJSONArray(fieldName);
			for (int i = 0; i < array.length(); ++i) {
				HashMap<String, String> map = new HashMap<String, String>();
				JSONObject object = array.getJSONObject(i);
				for (Iterator<String> iter = object.keys(); iter.hasNext();) {
					String key = iter.next() + "";
					map.put(key, object.get(key) + "");
				}
				list.add(map);
			}
		} catch (Exception e) {
			Log.e(this + "", "Error getting " + fieldName + " from " + data);
			list = new ArrayList<HashMap<String, String>>();
		}
		return list;
	}
}
