/*
 * Parses an offer from JSON text into display fields, a stop flag and a list of Product objects,
 * and finds products by id. It also reads security questions from EvteNoPrefs, falling back to the
 * defaults when the stored list yields none. The constructor serializes the parsed object back to
 * text and passes it to parseProducts, so products are parsed twice from the same data.
 */
package com.evteno.android.model;

import com.evteno.android.EvteNoException;
import com.evteno.android.c.AppUtils;
import com.evteno.android.c.EvteNoPrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an offer and its products
 */
public class Offer {

	private String id;
	private String borderName;
	private String logoUrl;
	private String logoWidth;
	private String logoHeight;
	private String message;
	/**
	 * Never null after construction: false when the key is missing or JSON null.
	 */
	private Boolean stop;
	private ArrayList<Product> products = new ArrayList<Product>();

	public String getId() {
		return id;
	}

	public String getBorderName() {
		return borderName;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getLogoWidth() {
		return logoWidth;
	}

	public String getLogoHeight() {
		return logoHeight;
	}

	public String getMessage() {
		return message;
	}

	public Boolean getStop() {
		return stop;
	}

	/**
	 * Builds the offer from a JSON object string. The id comes from the argument, not the JSON.
	 * Optional fields stay null when absent or JSON null, and a parse failure is rethrown as
	 * EvteNoException.
	 */
	public Offer(String offerId, String json) throws EvteNoException {
		id = offerId;
		try {
			JSONObject o = new JSONObject(json);

			if (o.has("border_name") && !o.isNull("border_name")) {
				borderName = o.getString("border_name");
			}
			if (o.has("logo_url") && !o.isNull("logo_url")) {
				logoUrl = o.getString("logo_url");
			}
			if (o.has("logo_width") && !o.isNull("logo_width")) {
				logoWidth = o.getString("logo_width");
			}
			if (o.has("logo_height") && !o.isNull("logo_height")) {
				logoHeight = o.getString("logo_height");
			}
			if (o.has("message") && !o.isNull("message")) {
				message = o.getString("message");
			}
			stop = o.has("stop") && !o.isNull("stop") && o.getBoolean("stop");
			if (o.has("products")) {
				// Without a products key the list keeps its initial empty value.
				parseProducts(o + "");
			}
		} catch (JSONException e) {
			throw new EvteNoException("Creating border from " + json, e);
		}
	}

	public ArrayList<Product> getProducts() {
		return products;
	}

	/**
	 * The match ignores case. A null productId becomes the text null through concatenation, so it
	 * matches only an id spelled that way.
	 */
	public Product findProduct(String productId) {
		for (Product p : products) {
			if (("" + productId).equalsIgnoreCase(p.getId())) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Builds a fresh list and swaps it in only after every entry parses. One bad entry, such as a
	 * product without an id, is logged and leaves the previous list in place, e.g. one bad item
	 * out of three keeps none of the three.
	 */
	public void parseProducts(String json) {
		try {
			ArrayList<Product> productList = new ArrayList<Product>();

			JSONObject o = new JSONObject(json);

			if (o.has("products")) {
				JSONArray ja = o.getJSONArray("products");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject o2 = ja.getJSONObject(i);
					Product p = new Product(o2);
					productList.add(p);
				}
			}
			products = productList;
		} catch (JSONException e) {
			AppUtils.logError(e, "Creating product list from " + json);
		} catch (EvteNoException e) {
			AppUtils.logError(e, "Creating product list from " + json);
		}

	}

	/**
	 * An empty stored list, including one that failed to parse, falls back to the default
	 * questions.
	 */
	public String[] getQuestions() {
		String[] questions = parseQuestions(EvteNoPrefs
				.getSecurityQuestions());
		if (questions.length == 0) {
			questions = parseQuestions(EvteNoPrefs
					.getDefaultSecurityQuestions());
		}
		return questions;

	}

	/**
	 * Expects an object whose questions array holds objects with a text field. Any failure,
	 * including null or malformed input, returns an empty array instead of throwing.
	 */
	public static String[] parseQuestions(String rawData) {
		String[] questions;
		try {
			JSONArray questionsArray = new JSONObject(rawData)
					.getJSONArray("questions");
			questions = new String[questionsArray.length()];
			for (int i = 0; i < questions.length; i++) {
				JSONObject question = questionsArray.getJSONObject(i);
				questions[i] = question.getString("text");
			}
		} catch (Exception e) {
			questions = new String[0];
		}
		return questions;
	}

}
