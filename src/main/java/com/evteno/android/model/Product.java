/*
 * Reads a purchasable product from one JSON object: id and name are required and every other field
 * is optional. Missing optional fields keep null, 0 or false. isFree and isPrintConfirmation
 * derive flags from the processor, fee and print type.
 */
package com.evteno.android.model;

import com.evteno.android.EvteNoException;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
	String id;
	private String name;
	private String description;
	private String printType;
	private int position;
	private boolean donation;
	private double fee;
	private String currencyCode;
	private String processor;
	private String renewalPeriod;
	private int renewalCycle;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getPosition() {
		return position;
	}

	public boolean isDonation() {
		return donation;
	}

	public String getPrintType() {
		return printType;
	}

	/**
	 * Only the exact lowercase value counts.
	 */
	public boolean isPrintConfirmation() {
		return "print_confirmation".equals(printType);
	}

	public double getFee() {
		return fee;
	}

	public String getProcessor() {
		return processor;
	}

	/**
	 * Free when the processor is free in any case, or when no processor is set and the fee is
	 * within 0.001 of zero. For example, a null processor with fee 0.0005 is free, and processor
	 * card with fee 0 is not.
	 */
	public boolean isFree() {
		// either the processor is named 'free' or if not set, then fee must be
		// zero
		return "free".equalsIgnoreCase(processor)
				|| (processor == null && Math.abs(fee) < 0.001);
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public String getRenewalPeriod() {
		return renewalPeriod;
	}

	public int getRenewalCycle() {
		return renewalCycle;
	}

	public Product(JSONObject o) throws EvteNoException {
		try {
			// A missing id or name throws, which the catch below turns into a EvteNoException.
			id = o.getString("id");
			name = o.getString("name");
			if (o.has("description") && !o.isNull("description")) {
				description = o.getString("description");
			}
			if (o.has("position") && !o.isNull("position")) {
				position = o.getInt("position");
			}
			if (o.has("print_type") && !o.isNull("print_type")) {
				printType = o.getString("print_type");
			}
			if (o.has("is_donation") && !o.isNull("is_donation")) {
				// Only the text yes, in any case, marks a donation; other values leave it false.
				donation = "yes".equalsIgnoreCase(o.getString("is_donation"));
			}
			if (o.has("fee") && !o.isNull("fee")) {
				// getDouble also accepts numbers given as text, and a non-numeric value fails the
				// whole product.
				fee = o.getDouble("fee");
			}
			if (o.has("currency_code") && !o.isNull("currency_code")) {
				currencyCode = o.getString("currency_code");
			}
			if (o.has("renewal_period") && !o.isNull("renewal_period")) {
				renewalPeriod = o.getString("renewal_period");
			}
			if (o.has("renewal_cycle") && !o.isNull("renewal_cycle")) {
				renewalCycle = o.getInt("renewal_cycle");
			}
			if (o.has("processor") && !o.isNull("processor")) {
				processor = o.getString("processor");
			}
		} catch (JSONException e) {
			throw new EvteNoException("Getting product from " + o, e);
		}
	}
}
