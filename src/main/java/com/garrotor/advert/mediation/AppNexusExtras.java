package com.garrotor.advert.mediation;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.appnexus.opensdk.AdView;
import com.appnexus.opensdk.TargetingParameters;
import com.garrotor.advert.AdPosition;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Contains verve ad server targeting parameters, to be used with AppNexus
 * mediation
 * 
 */
public class AppNexusExtras implements Parcelable {

	/** Standard targeting parameters */
	private Hashtable<String, String> standardParameters;

	/** Custom targeting parameters */
	private Hashtable<String, String> customParameters = new Hashtable<>();

	/**
	 * Holds location information
	 */
	private Location location;

	/**
	 * Holds 'extInfoParams' targeting parameters
	 */
	private Hashtable<String, String> extraInfoParams = new Hashtable<>();

	/**
	 * Creates a new set of {@code AppNexusExtras}
	 */
	public AppNexusExtras() {
		// Only the standard table is created here; the custom and extra tables are set up at their
		// declarations, and the Parcel constructor replaces all three.
		standardParameters = new Hashtable<>();
	}

	public String getPartnerKeyword() {
		return standardParameters.get("key_partner_keyword");
	}

	/*
	 * standard targeting parameters
	 */
	/**
	 * The partner keyword is used to determine which ad to serve.
	 * 
	 * @param partnerKeyword
	 *            The partner keyword
	 */
	public void setPartnerKeyword(String partnerKeyword) {
		// Hashtable rejects null values, so passing null throws NullPointerException; the same
		// holds for every setter here that stores a String.
		standardParameters.put("key_partner_keyword", partnerKeyword);
	}

	public Category getCategory() {
		// A missing, empty or non-numeric stored value, such as "abc", falls back to
		// NEWS_AND_INFORMATION.
		String stringValue = standardParameters.get("key_content_category_id");
		Category category;
		if (TextUtils.isEmpty(stringValue)) {
			category = Category.NEWS_AND_INFORMATION;
		} else {
			try {
				category = Category.valueOf(Integer.parseInt(stringValue));
			} catch (NumberFormatException numberFormatExecption) {
				category = Category.NEWS_AND_INFORMATION;
			}
		}
		return category;
	}

	/**
	 * Set the category using an {@link com.garrotor.advert.Category} value
	 * 
	 * @param category
	 *            The category
	 */
	public void setCategory(Category category) {
		if (category != null) {
			// A null category leaves any previously stored id unchanged.
			standardParameters.put("key_content_category_id", String.valueOf(category.getId()));
		}
	}

	private int getDisplayBlockId() {
		// A missing or non-numeric value reads as 0, which buildAdRequest treats as unset.
		int intValue = 0;
		String stringValue = standardParameters.get("key_display_block_id");
		if (TextUtils.isEmpty(stringValue)) {
			intValue = 0;
		} else {
			try {
				intValue = Integer.parseInt(stringValue);
			} catch (NumberFormatException nfe) {
			}
		}
		return intValue;
	}

	/**
	 * Sets the display block id.
	 * 
	 * @param displayBlockId
	 *            The block id
	 */
	public void setDisplayBlockId(int displayBlockId) {
		standardParameters.put("key_display_block_id", String.valueOf(displayBlockId));
	}

	private String getPartnerModuleId() {
		return standardParameters.get("key_partner_module_id");
	}

	/**
	 * Sets the partner module id.
	 * 
	 * @param partnerModuleId
	 *            The module id
	 */
	public void setPartnerModuleId(String partnerModuleId) {
		standardParameters.put("key_partner_module_id", partnerModuleId);
	}

	private boolean isLimitUserTrackingEnabled() {
		// parseBoolean yields false for a missing key and for anything other than "true" in any
		// letter case.
		return Boolean.parseBoolean(standardParameters.get("key_limited_ad_tracking"));
	}

	/**
	 * Indicates whether tracking should be limited.
	 * 
	 * @param limitUserTrackingEnabled
	 *            Should user tracking be disabled
	 */
	public void setLimitUserTrackingEnabled(boolean limitUserTrackingEnabled) {
		standardParameters.put("key_limited_ad_tracking", String.valueOf(limitUserTrackingEnabled));
	}

	private String getDguid() {
		return standardParameters.get("key_device_guid");
	}

	/**
	 * Sets the device GUID.
	 * 
	 * @param dguid
	 *            Device GUID
	 */
	public void setDguid(String dguid) {
		standardParameters.put("key_device_guid", dguid);
	}

	private String getDeviceIp() {
		return standardParameters.get("key_device_ip");
	}

	/**
	 * Targeting for IP address on the device
	 * 
	 * @param deviceIp
	 *            Device IP address
	 */
	public void setDeviceIp(String deviceIp) {
		standardParameters.put("key_device_ip", deviceIp);
	}

	private AdPosition getPosition() {
		String stringValue = standardParameters.get("key_position");
		// Any failure, whether from parsing or from adPositionFromInt, leaves UNKNOWN, which
		// buildAdRequest treats as unset.
		AdPosition adPosition = AdPosition.UNKNOWN;
		if (TextUtils.isEmpty(stringValue)) {
			adPosition = AdPosition.UNKNOWN;
		} else {
            try {
                adPosition = AdRequest.adPositionFromInt(Integer.parseInt(stringValue));
            } catch (Exception e) {
                // no action
            }
		}
		return adPosition;
	}

	/**
	 * Allow the publisher to define the expected position of the ad.
	 * 
	 * @param position
	 *            The integer value of the ad position, as a string
	 */
	public void setPosition(String position) {
		standardParameters.put("key_position", position);
	}

	private String getPostal() {
		return standardParameters.get("key_postal");
	}

	/**
	 * Provide the postal code, allows for sending or requesting ads for a
	 * particular location
	 * 
	 * @param postal
	 *            The postal code
	 */
	public void setPostal(String postal) {
		standardParameters.put("key_postal", postal);
	}

	/**
	 * Sets the GPS location for this ad request.
	 * 
	 * @param location
	 *            The location
	 */
	public void setLocation(Location location) {
		this.location = AdUtils.copyLocation(location);
	}

	private Location getLocation() {
		return location;
	}

	/**
	 * Allows the publisher to supply any additional request-specific
	 * information to the ad server.
	 * 
	 * @param extraInfoParams
	 *            Additional request-specific information
	 */
	public void setExtraInfoParams(Hashtable<String, String> extraInfoParams) {
		// The caller's table itself is stored, so later changes by the caller show up in built
		// requests and in keywords sent to the AdView.
		this.extraInfoParams = extraInfoParams;
	}

	private Hashtable<String, String> getExtraInfoParams() {
		return extraInfoParams;
	}

	/**
	 * Add a custom parameter for this ad request.
	 * 
	 * @param key
	 *            ad request key name
	 * @param value
	 *            ad request value
	 * @return true if the custom parameter was added, false if not
	 */
	public boolean addCustomParameter(String key, String value) {
		boolean keyInjected = false;
		// A key that fails AdRequest.isValidCustomKey is logged and dropped; a repeated valid key
		// replaces the earlier value.
		if (AdRequest.isValidCustomKey(key)) {
			customParameters.put(key, value);
			keyInjected = true;
		} else {
			VerveLog.logWarning("Custom key/value pair was not added. Key \"" + key + "\" is already in use by the SDK.");
		}
		return keyInjected;
	}

	/**
	 * Sorts incoming AppNexus keywords into the standard, extra and custom tables, the reverse of
	 * setParamsToAdView. A later pair overwrites an earlier one with the same key.
	 */
	@SuppressWarnings("unchecked")
	void applyTargetingParameters(TargetingParameters targetingParameters) {
		if (targetingParameters != null) {
			Pair<String, String> keyValue;
			ArrayList<Pair<String, String>> pairs = targetingParameters.getCustomKeywords();
			for (Iterator<Pair<String, String>> pairIterator = pairs.iterator(); pairIterator.hasNext();) {
				keyValue = pairIterator.next();
				if (keyValue.first.equals("key_content_category_id") || keyValue.first.equals("key_device_ip")
						|| keyValue.first.equals("key_display_block_id") || keyValue.first.equals("key_device_guid")
						|| keyValue.first.equals("key_limited_ad_tracking") || keyValue.first.equals("key_partner_keyword")
						|| keyValue.first.equals("key_partner_module_id") || keyValue.first.equals("key_position")
						|| keyValue.first.equals("key_postal")) {
					standardParameters.put(keyValue.first, keyValue.second);
				} else if (keyValue.first.contains("extInfoParam-")) {
					// Every occurrence of the marker is removed, wherever it sits in the key, so
					// "extInfoParam-age" is stored as "age".
					extraInfoParams.put(keyValue.first.replace("extInfoParam-", ""), keyValue.second);
				} else {
					customParameters.put(keyValue.first, keyValue.second);
				}
			}
		} else {
			VerveLog.logWarning("AppNexus targeting parameters null!");
		}
	}

	/**
	 * Builds a Verve ad request from the stored targeting parameters.
	 */
	com.garrotor.advert.AdRequest buildAdRequest() {
		com.garrotor.advert.AdRequest request = new com.garrotor.advert.AdRequest();

		if (getCategory() != null) {
			request.setCategory(getCategory());
		}
		if (getDisplayBlockId() > 0) {
			request.setDisplayBlockId(getDisplayBlockId());
		}
		if (getPartnerModuleId() != null) {
			request.setPartnerModuleId(getPartnerModuleId());
		}
		if (getCategory() != null) {
			request.setCategory(getCategory());
		}
		if (getDguid() != null) {
			request.setDguid(getDguid());
		}
		if (getDeviceIp() != null) {
			request.setDeviceIp(getDeviceIp());
		}
		if (getExtraInfoParams() != null) {
			request.setExtraInfoParams(getExtraInfoParams());
		}

		if (getPosition() != AdPosition.UNKNOWN) {
			request.setPosition(getPosition());
		}
		if (getPostal() != null) {
			request.setPostal(getPostal());
		}
		if (getLocation() != null) {
			request.setLocation(getLocation());
		}

		// Always sent, even if never set, in which case it is false.
		request.setLimitUserTrackingEnabled(isLimitUserTrackingEnabled());

		/*
		 * Add custom targeting parameters
		 */
		if (customParameters.size() > 0) {
			for (Map.Entry<String, String> entry : customParameters.entrySet()) {
				request.addCustomParameter(entry.getKey(), entry.getValue());
			}
		}

		return request;
	}

	public AdView setParamsToAdView(AdView adView) {
		// Clearing first keeps keywords from an earlier call from carrying over into this one.
		adView.clearCustomKeywords();
		for (Map.Entry<String, ?> entry : standardParameters.entrySet()) {
			adView.addCustomKeywords(entry.getKey(), standardParameters.get(entry.getKey()));
		}
		for (Map.Entry<String, ?> entry : customParameters.entrySet()) {
			adView.addCustomKeywords(entry.getKey(), customParameters.get(entry.getKey()));
		}

		if (extraInfoParams != null) {
			for (Map.Entry<String, ?> entry : extraInfoParams.entrySet()) {
				// The prefix lets applyTargetingParameters route these back into the extra table.
				adView.addCustomKeywords("extInfoParam-" + entry.getKey(), extraInfoParams.get(entry.getKey()));
			}
		}
		return adView;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor must read the fields in exactly this order.
		dest.writeSerializable(standardParameters);
		dest.writeSerializable(customParameters);
		dest.writeSerializable(extraInfoParams);
		// A null location is written as a null entry and reads back as null.
		dest.writeParcelable(location, 0);
	}

	public static final Creator<AppNexusExtras> CREATOR = new Creator<AppNexusExtras>() {
		public AppNexusExtras createFromParcel(Parcel in) {
			return new AppNexusExtras(in);
		}

		public AppNexusExtras[] newArray(int size) {
			return new AppNexusExtras[size];
		}
	};

	@SuppressWarnings("unchecked")
	private AppNexusExtras(Parcel in) {
		standardParameters = (Hashtable<String, String>) in.readSerializable();
		customParameters = (Hashtable<String, String>) in.readSerializable();
		extraInfoParams = (Hashtable<String, String>) in.readSerializable();
		// Location's own class loader is needed to rebuild the parcelled Location.
		location = in.readParcelable(Location.class.getClassLoader());
	}
}
