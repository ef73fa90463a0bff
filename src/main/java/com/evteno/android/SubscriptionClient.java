package com.evteno.android;

import com.evteno.android.c.EvteNoPrefs;
import com.evteno.android.model.Offer;

import org.json.JSONObject;

/**
 * The store side of the EvteNo client: the zone's offer, the reader's account, cards, print
 * addresses and subscriptions. Methods that answer a String return null on success, else the
 * message to show; they call the service and run off the main thread.
 */
public class SubscriptionClient extends EvteNoClient {
	private static SubscriptionClient instance;

	public static synchronized SubscriptionClient getInstance() {
		if (instance == null) {
			instance = new SubscriptionClient();
		}
		return instance;
	}

	public boolean hasBorder() {
		return border != null;
	}

	public Offer getBorder() {
		return border;
	}

	/** The first product the border offers, or null. */
	public String getProductId() {
		return hasProducts() ? border.getProducts().get(0).getId() : null;
	}

	public boolean hasProducts() {
		return border != null && !border.getProducts().isEmpty();
	}

	public String loadProductList() {
		try {
			JSONObject json = request("GET", "/zones/" + encode(getZoneId()) + "/border", null);
			border = new Offer(json.getString("border_id"), json.getJSONObject("border").toString());
			return null;
		} catch (Exception e) {
			return e.getLocalizedMessage();
		}
	}

	public String authenticate(String email, String password) {
		try {
			JSONObject json = request("POST", "/sessions", "email=" + encode(email) + "&password=" + encode(password)
					+ "&zone=" + encode(getZoneId()));
			updateAccount(json);
			return json.optBoolean("authorized") ? null : email + " isn't authorized for this content";
		} catch (Exception e) {
			return e.getLocalizedMessage();
		}
	}

	public String createAccount(String firstName, String lastName, String email, String password, String questionNumber,
			String securityAnswer, String marketingOptIn) {
		try {
			updateAccount(request("POST", "/accounts", "first_name=" + encode(firstName) + "&last_name=" + encode(lastName)
					+ "&email=" + encode(email) + "&password=" + encode(password) + "&question=" + encode(questionNumber)
					+ "&answer=" + encode(securityAnswer) + "&opt_in=" + encode(marketingOptIn)));
			return null;
		} catch (Exception e) {
			return e.getLocalizedMessage();
		}
	}

	public String addCard(String number, String month, String year, String holder, String zipPostal) {
		try {
			updateAccount(request("POST", "/account/cards", "number=" + encode(number) + "&month=" + encode(month)
					+ "&year=" + encode(year) + "&holder=" + encode(holder) + "&postal=" + encode(zipPostal)));
			return null;
		} catch (Exception e) {
			return e.getLocalizedMessage();
		}
	}

	/**
	 * @return the service's answer, with "address_id" of the saved address
	 */
	public JSONObject addPrintAddress(String firstName, String lastName, String company, String address, String city,
			String state, String zipPostal, String countryCode, String phone) throws Exception {
		JSONObject json = request("POST", "/account/addresses", "first_name=" + encode(firstName) + "&last_name="
				+ encode(lastName) + "&company=" + encode(company) + "&line1=" + encode(address) + "&city=" + encode(city)
				+ "&state=" + encode(state) + "&postal=" + encode(zipPostal) + "&country=" + encode(countryCode)
				+ "&phone=" + encode(phone));
		updateAccount(json);
		return json;
	}

	/**
	 * Subscribes the reader to the product, paid with the last card of the account.
	 * @return the service's JSON answer, with "sub_id"; on failure the message, which is no JSON
	 */
	public String subscribe(String productId) {
		try {
			JSONObject json = request("POST", "/account/subscriptions", "product=" + encode(productId));
			updateAccount(json);
			return json.toString();
		} catch (Exception e) {
			return e.getLocalizedMessage();
		}
	}

	public String linkPrintAddress(int subscriptionId, int addressId) {
		try {
			request("POST", "/account/subscriptions/" + subscriptionId + "/address", "address_id=" + addressId);
			return null;
		} catch (Exception e) {
			return e.getLocalizedMessage();
		}
	}

	/** Forgets the session here at once; the service is told in the background. */
	public void logout() {
		final String token = getSessionToken();
		EvteNoPrefs.setUserToken(null);
		userInfo = null;
		if (token != null) {
			new Thread(new Runnable() {
				public void run() {
					try {
						request("POST", "/sessions/logout", "token=" + encode(token));
					} catch (EvteNoException e) {
					}
				}
			}, TAG).start();
		}
	}
}
