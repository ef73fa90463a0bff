/*
 * Static helpers that build ad requests, send tracking beacons and read per-article ad
 * annotations. Request building shares one pattern: display block id, partner module and category
 * from the DisplayBlock, the last postal code when location mode is 1, and an admin-set location
 * that overrides any other. Annotation readers walk the members of a JsObject, matching JsParam
 * keys or a nested object named "requestparams". Preview helpers take QA or ad-preview parameters
 * from SettingsManager, turning lat/lon into a request location and the rest into a custom query
 * string. Mediation chain helpers test for or prepend the "verve" entry.
 */
package com.garrotor.droid.lockerroom.ads;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Pair;

import com.garrotor.advert.AdPosition;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.Category;
import com.garrotor.advert.CustomOptions;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.SplashAd;
import com.garrotor.advert.SplashAdView;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.JsObject;
import com.garrotor.capi.JsParam;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.InvokeHelper;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Helper class which has static methods, used for ad requests and logic.
 */
public class VerveAdUtils {
	/**
	 * Constructs and returns inline ad query
	 * 
	 * @param displayBlock
	 *            , display block to be as key inputs for building query
	 * 
	 * @return query string
	 */
	public static String getInlineAdQuery(DisplayBlock displayBlock) {
		AdRequest adRequest = new AdRequest();
		adRequest.setDisplayBlockId(displayBlock.getId());
		adRequest.setCategory(Category.valueOf(displayBlock.getAdCategoryId()));
		adRequest.setPartnerModuleId(String.valueOf(displayBlock.getPartnerModuleId()));

		SettingsManager settings = SettingsManager.getInstance();

		// Only location mode 1 adds the stored postal code; other modes send none.
		if (settings.getLocationMode() == 1) {
			adRequest.setPostal(settings.getLastPostal());
		}

		String query = "";
		// Unlike the tracking path, no postal code is removed and no -1 id is filtered out here;
		// the block's ids go in as they are.
		if (settings.isAdmin()) {
			Location loc = settings.getAdminAdLocation();

			if (loc != null) {
				// location from setting has higher priority than from what we
				// have for ad request
				adRequest.setLocation(loc);
			}
		}

		try {
			// Any exception from the ad API is logged, and the empty query is returned.
			query = VerveApplication.getInstance().getCAPI().getAdApi().getInlineAdUriQuery(adRequest);
		} catch (Exception e) {
			Logger.logWarning("Inline ad query could not be built", e);
		}

		return query;
	}

	/**
	 * Send banner tracking request. Adds the 'index' category if isListingScreen is true.
	 */
	public static void trackAdRequest(String trackURL, DisplayBlock displayBlock, ContentItem contentItem, boolean isListingScreen, AdPosition bannerPosition, AdSize adSizeEnum, Map<String, String> adTrackParams, String trackedMediatonNetwork) {
		sendAdTrackingRequest(trackURL, displayBlock, contentItem, isListingScreen, bannerPosition, adSizeEnum, null, adTrackParams, trackedMediatonNetwork);
	}

	/**
	 * Send interstitial ad tracking request.
	 */
	public static void trackAdRequest(String trackURL, DisplayBlock displayBlock, FullscreenAdSize interstitialAdSizeEnum, Map<String, String> adTrackParams, String trackedMediatonNetwork) {
		sendAdTrackingRequest(trackURL, displayBlock, null, false, AdPosition.UNKNOWN, null, interstitialAdSizeEnum, adTrackParams, trackedMediatonNetwork);
	}

	/**
	 * Send ad tracking request. Adds the 'index' category if isListingScreen is true.
	 */
	private static void sendAdTrackingRequest(String trackURL, DisplayBlock displayBlock, ContentItem contentItem, boolean isListingScreen, AdPosition bannerPosition, AdSize adSizeEnum,
			FullscreenAdSize interstitialAdSizeEnum, Map<String, String> adTrackParams, String trackedMediatonNetwork) {
		// A null or empty tracking URL sends nothing, so callers may pass whatever URL they hold
		// without checking it.
		if (trackURL == null || trackURL.length() == 0) {
			return;
		}

		AdRequest adRequest = new AdRequest();
		adRequest.setDisplayBlockId(displayBlock.getId());
		adRequest.setPartnerModuleId(String.valueOf(displayBlock.getPartnerModuleId()));
		adRequest.setPosition(bannerPosition);
		adRequest.setAdFillNetwork(trackedMediatonNetwork);

		// A listing screen reports two categories, the block's own plus INDEX_PAGE; other screens
		// report only the block's category.
		if (isListingScreen) {
			// Add additional category 'index'
			List<Category> category = new ArrayList<Category>(2);
			category.add(Category.valueOf(displayBlock.getAdCategoryId()));
			category.add(Category.INDEX_PAGE);
			adRequest.setCategories(category);
		} else {
			adRequest.setCategory(Category.valueOf(displayBlock.getAdCategoryId()));
		}

		JsObject adCelAnnotateObject = contentItem == null ? null : contentItem.getAdCelAnnotateObject();
		// Extra parameters come only from a nested "requestparams" annotation; without one, null
		// is passed.
		adRequest.setExtraInfoParams(extractRequestParams(adCelAnnotateObject));

		SettingsManager settings = SettingsManager.getInstance();

		if (settings.getLocationMode() == 1) {
			adRequest.setPostal(settings.getLastPostal());
		}

		if (settings.isAdmin()) {
			Location loc = settings.getAdminAdLocation();

			if (loc != null) {
				// location from setting has higher priority than from what we
				// have for ad request
				adRequest.setLocation(loc);
			}
		}

		// Debug parameters collected from failed mediation attempts are attached as custom
		// parameters, one per entry.
		if (adTrackParams != null && !adTrackParams.isEmpty()) {
			for (Map.Entry<String, String> entry : adTrackParams.entrySet()) {
				adRequest.addCustomParameter(entry.getKey(), entry.getValue());
			}
		}

		// The two public overloads decide the branch. The banner one passes a null fullscreen
		// size, and the interstitial one passes a null AdSize, so a non-null banner size always
		// picks the banner beacon.
		if (adSizeEnum != null) {
			VerveApplication.getInstance().getCAPI().getAdApi().sendTrackingBeacon(trackURL, adRequest, adSizeEnum);
		} else {
			VerveApplication.getInstance().getCAPI().getAdApi().sendTrackingBeacon(trackURL, adRequest, interstitialAdSizeEnum);
		}
	}

	/**
	 * Non-admin users get neither the admin location nor the feedback flag; the method then
	 * returns false and leaves the request unchanged.
	 */
	private static boolean applyAdminSettings(AdRequest adRequest) {
		boolean adFeedback = false;
		SettingsManager settings = SettingsManager.getInstance();
		if (settings.isAdmin()) {
			Location loc = settings.getAdminAdLocation();

			if (loc != null) {
				adRequest.setLocation(loc);
			}

			adFeedback = settings.getAdminAdFeedback();
		}

		return adFeedback;
	}

	private static AdRequest createAdRequest(DisplayBlock displayBlock) {
		AdRequest adRequest = new AdRequest();

		int displayBlockId = displayBlock.getId();
		// -1 marks a missing id; that id is left unset instead of being sent as -1.
		if (displayBlockId != -1) {
			adRequest.setDisplayBlockId(displayBlockId);
		}
		adRequest.setCategory(Category.valueOf(displayBlock.getAdCategoryId()));

		int partnerModuleId = displayBlock.getPartnerModuleId();
		if (partnerModuleId != -1) {
			adRequest.setPartnerModuleId(String.valueOf(partnerModuleId));
		}

		SettingsManager settings = SettingsManager.getInstance();
		if (settings.getLocationMode() == 1) {
			adRequest.setPostal(settings.getLastPostal());
		}

		return adRequest;
	}

	/**
	 * Prepares the ad request and sends to internal capi layer.
	 * 
	 * @param splashAdIn
	 *            Either {@link SplashAd} or {@link SplashAdView}.
	 * @param displayBlock
	 *            display block used to build the request
	 */
	public static void requestSplashAd(Object splashAdIn, DisplayBlock displayBlock) {
		// Both accepted types must implement CustomOptions, because each is handed to
		// handlePreviewParameters. Any other object, null included, throws
		// IllegalArgumentException before a request is built.
		boolean isSplashAdView = splashAdIn instanceof SplashAdView;
		boolean isSplashAd = splashAdIn instanceof SplashAd;
		if (!isSplashAdView && !isSplashAd) {
			throw new IllegalArgumentException("No Splash Ad input!");
		}

		AdRequest adRequest = createAdRequest(displayBlock);

		boolean adFeedback = applyAdminSettings(adRequest);

		SettingsManager settings = SettingsManager.getInstance();
		Context ctx = isSplashAdView ? ((SplashAdView) splashAdIn).getContext() : ((SplashAd) splashAdIn).getContext();

		String scheme = ctx.getString(R.string.deep_link_schema);
		String splashAdSize = isSplashAdView ? ((SplashAdView) splashAdIn).getSplashAdSize().getAdRequestValue() : ((SplashAd) splashAdIn).getSplashAdSize().getAdRequestValue();
		// Preview parameters are applied before the request is sent, so a preview lat/lon replaces
		// the admin location that applyAdminSettings set a few steps earlier.
		handlePreviewParameters(isSplashAdView ? (SplashAdView) splashAdIn : (SplashAd) splashAdIn, adRequest, scheme, "splash", splashAdSize);

		// Admin and ad-preview users go through InvokeHelper, which also receives the feedback
		// flag, and the splash request is reported to the CAPI. Any exception is logged and the ad
		// is not requested. Other users call requestAd directly.
		boolean shouldRequestCapi = settings.isAdmin() || settings.isAdPreviewEnabled();
		if (shouldRequestCapi) {
			try {
				InvokeHelper.requestSplashAd(splashAdIn, adRequest, adFeedback, true);
				VerveApplication.getInstance().getCAPI().reportSplashAdRequest();
			} catch (Exception e) {
				Logger.logWarning("Ad contains errors", e);
			}
		} else {
			if (isSplashAdView) {
				((SplashAdView) splashAdIn).requestAd(adRequest);
			} else {
				((SplashAd) splashAdIn).requestAd(adRequest);
			}
		}
	}

	/**
	 * Show banner only for that items, which marked 'vrvdisplayad:yes'
	 */
	public static boolean showBannerOnWebItem(JsObject adCelAnnotateObject) {
		return checkAdCelAnnotate(adCelAnnotateObject, "vrvdisplayad", "yes", true);
	}

	/**
	 * Check adCel annotate object contain particular value
	 * 
	 * @param adCelAnnotateObject
	 *            annotate object to search
	 * @param keyword
	 *            , what to be looking for
	 * @param matchedString
	 *            value to match
	 * @param ignoreCase
	 *            whether to compare case-insensitively
	 * 
	 * @return true, if matched
	 */
	public static boolean checkAdCelAnnotate(JsObject adCelAnnotateObject, String keyword, String matchedString, boolean ignoreCase) {
		// A null annotation object always returns false.
		if (adCelAnnotateObject != null) {
			if (ignoreCase && matchedString != null) {
				matchedString = matchedString.toLowerCase();
			}

			for (Object annotateValue : adCelAnnotateObject.getMembers()) {
				if (annotateValue instanceof JsParam) {
					JsParam jsParam = (JsParam) annotateValue;

					String currentKey = ignoreCase ? jsParam.getKey().toLowerCase() : jsParam.getKey();
					// With a null keyword, equals always fails, so nothing matches.
					String checkKey = (ignoreCase && keyword != null) ? keyword.toLowerCase() : keyword;
					if (currentKey.equals(checkKey)) {
						// Values are split on commas with any surrounding whitespace. With
						// ignoreCase on, value "Yes , No" gives ["Yes", "No"], and "Yes"
						// lowercases to "yes", matching "yes". Every member with the key is
						// checked, and the first matching value returns true.
						String[] values = jsParam.getValue().split("\\s*,\\s*");
						for (String val : values) {

							if (ignoreCase && val != null) {
								val = val.toLowerCase();
							}

							if (val != null && val.equals(matchedString)) {
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Case sensitive check string
	 */
	public static boolean checkAdCelAnnotate(JsObject adCelAnnotateObject, String keyword, String matchedString) {
		return checkAdCelAnnotate(adCelAnnotateObject, keyword, matchedString, false);
	}

	/**
	 * Returns hashtable of request parameters
	 */
	public static Hashtable<String, String> extractRequestParams(JsObject adCelAnnotateObject) {
		if (adCelAnnotateObject != null) {
			for (Object annotateValue : adCelAnnotateObject.getMembers()) {
				if (annotateValue instanceof JsObject) {
					JsObject valueObject = (JsObject) annotateValue;
					String objectName = valueObject.getName();
					// Only the first member object named "requestparams" is read. Its JsParam
					// members become the table, and any other member types are ignored. Hashtable
					// throws on a null key or value, so every parameter needs both.
					if (objectName.equals("requestparams")) {
						Hashtable<String, String> requestParams = new Hashtable<String, String>();

						for (Object requestValue : valueObject.getMembers()) {
							if (requestValue instanceof JsParam) {
								JsParam jsParam = (JsParam) requestValue;

								requestParams.put(jsParam.getKey(), jsParam.getValue());
							}
						}

						return requestParams;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Keys are matched case-sensitively, and the value of the first matching JsParam is returned;
	 * null means the object is null or has no such key.
	 */
	private static String findAnnotateValue(JsObject adCelAnnotateObject, String key) {
		if (adCelAnnotateObject != null) {
			for (Object annotateValue : adCelAnnotateObject.getMembers()) {
				if (annotateValue instanceof JsParam) {
					JsParam jsParam = (JsParam) annotateValue;
					if (jsParam.getKey().equals(key)) {
						return jsParam.getValue();
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns value of 'category' annotate tag
	 */
	public static String extractCategoryValue(JsObject adCelAnnotateObject) {
		return findAnnotateValue(adCelAnnotateObject, "category");
	}

	/**
	 * Returns value of 'color' annotate tag
	 */
	public static String extractColorValue(JsObject adCelAnnotateObject) {
		return findAnnotateValue(adCelAnnotateObject, "color");
	}

	/**
	 * Returns value of omni annotate tag
	 */
	public static String extractOmniValue(JsObject adCelAnnotateObject) {
		return findAnnotateValue(adCelAnnotateObject, "omni");
	}

	/**
	 * Prepare extra data for preview
	 */
	public static void handlePreviewParameters(CustomOptions customOptions, AdRequest adRequest, String scheme, String adUnit, String adSize) {
		// The scheme is set even when no preview parameters apply.
		customOptions.setScheme(scheme);

		ArrayList<Pair<String, String>> parameters = null;
		SettingsManager settings = SettingsManager.getInstance();
		// Admin QA preview for this ad unit and size takes priority over general ad preview; when
		// neither applies, no custom query is set.
		if (settings.isAdmin() && settings.isQAPreviewAdUnitSizeEnabled(adUnit, adSize)) {
			parameters = settings.getAQPreviewParametersForRequest(adUnit, adSize);
		} else if (settings.isAdPreviewEnabled()) {
			parameters = settings.getAdPreviewParameters();
		}

		if (parameters != null && parameters.size() > 0) {
			StringBuilder query = new StringBuilder();

			String lat = "";
			String lon = "";

			// lat and lon become a location, and every other pair is appended as "&name=value",
			// with a null value written as empty. For example, [(lat, "40.1"), (lon, "-3.2"),
			// (foo, "bar"), (x, null)] gives the query "&foo=bar&x=".
			for (Pair<String, String> parameter : parameters) {
				if ("lat".equals(parameter.first)) {
					lat = parameter.second;
				} else if ("lon".equals(parameter.first)) {
					lon = parameter.second;
				} else {
					query.append(String.format("&%s=%s", parameter.first, parameter.second != null ? parameter.second : ""));
				}
			}

			// The location is set only when both lat and lon are non-empty. A value that is not
			// numeric makes Double.parseDouble throw NumberFormatException.
			if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)) {
				Location location = new Location("PreviewLocation");
				location.setLatitude(Double.parseDouble(lat));
				location.setLongitude(Double.parseDouble(lon));
				adRequest.setLocation(location);
			}

			customOptions.setCustomQuery(query.toString());
		}
	}

	/**
	 * Check if Verve present in mediation chain array
	 */
	public static boolean isVerveAdInChain(String[] mediationChain) {
		if (mediationChain != null) {
			for (String item : mediationChain) {
				// The match is exact and case-sensitive, and a null chain counts as having no
				// Verve.
				if ("verve".equals(item)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns a mediation chain starting with Verve, followed by the non-empty entries of the given chain
	 */
	public static String[] getMediationChainIfVerveMissing(String[] mediationChain) {
		// "verve" is always first, and null or empty entries are dropped. Other entries keep their
		// order without duplicate checks, so {"a", "", null, "b"} becomes {"verve", "a", "b"}. A
		// null chain throws in the loop.
		String[] result = { "verve" };
		for (String item : mediationChain) {
			if (!TextUtils.isEmpty(item)) {
				// The array is copied to one slot larger for each kept entry.
				result = Arrays.copyOf(result, result.length + 1);
				result[result.length - 1] = item;
			}
		}

		return result;
	}
}
