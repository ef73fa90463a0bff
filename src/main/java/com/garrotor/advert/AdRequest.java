package com.garrotor.advert;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrotor.advert.demographics.UserDemographicsData;
import com.garrotor.advert.demographics.VWGender;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.BaseRequest;
import com.garrotor.advert.internal.ConnectionHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Holds the parameters of an ad request and builds the request URL from them.
 */
public class AdRequest extends BaseRequest {

    /**
     * The list of reserved keys that cannot be used as custom keys.
     */
    private static final List<String> reservedKeys =
            Arrays.asList("b", "c", "p", "s", "iframe", "db", "pm", "dguid", "ip", "ui", "uis", "oui", "ouis", "site",
                    "alv", "cc", "ll", "la", "lacc", "z", "ei", "pos", "adunit", "size", "debug", "appid", "appver",
                    "hwmdl", "sc", "net", "age", "gender", "sid", "loct");

    /**
     * Creator used to rebuild an AdRequest from a Parcel.
     */
    public static final Parcelable.Creator<AdRequest> CREATOR = new Parcelable.Creator<AdRequest>() {
        /**
         * Method to create an AdRequest from a Parcel object.
         * @param in    Parcel object from which the AdRequest should be created
         * @return      The newly created AdRequest object.
         */
        @Override
        public AdRequest createFromParcel(Parcel in) {
            // Reads fields in the same order writeToParcel writes them; the Parcel constructor
            // holds the full read sequence.
            return new AdRequest(in);
        }

        /**
         * Method to create an Array of AdRequest given the size of the array requested.
         * @param size  The size of the Array to be generated
         * @return      The newly created AdRequest array
         */
        @Override
        public AdRequest[] newArray(int size) {
            return new AdRequest[size];
        }
    };

    /**
     * The dguid value passed into the ad request
     */
    private String dguid;
    /**
     * The device IP passed into the ad request
     */
    private String deviceIp;

    /**
     * Sent as the "net" parameter only when non-empty.
     */
    private String adFillNetwork;

    /**
     * Hashtable to hold the Extra Information key value pairs
     */
    private Hashtable<String, String> extraInfo;

    /**
     * The AdPosition (see {@link AdPosition} object
     */
    private AdPosition position;

    /**
     * Size of inline ads
     */
    private AdSize adSize;

    /**
     * Size of fullscreen ads (interstitial and splash)
     */
    private FullscreenAdSize fullscreenSize;

    /**
     * The impression identifier, kept when the request is parceled.
     */
    private String impressionId;

    /**
     * Boolean to indicate if Ad should be requested as inline
     */
    private boolean inline;

    /**
     * Takes precedence over inline, splash and interstitial when the request URL is built.
     */
    private boolean listing;

    /** Is this a debug request? */
    private boolean debug;

    /** Is this a splash request? */
    private boolean splash;

    /** Is this an interstitial request? */
    private boolean interstitial;

    /** The content category to target */
    private List<Category> categories;

    /** The publisher keyword */
    private String partnerKeyword;

    /** The partner module id, only used for modules */
    private String partnerModuleId;

    /** The identifier of the display block */
    private int displayBlockId;

    /** The portal keyword, optional */
    private String portalKeyword;

    /** Does the client want to send if limit user tracking is enabled or not */
    private boolean limitUserTracking = false;

    /**
     * Hashtable to hold the Custom Parameters key value pairs
     */
    private Hashtable<String, String> customParams;

    /** Whether opt in to using custom query */
    private boolean customQueryEnabled = false;

    /**
     * If custom query is enabled, user can use this field to specify extra query parameters to the request url.
     */
    private String customQuery;

    /** The actual request URL */
    private String requestUrl;

    /**
     * Default constructor for the AdRequest
     */
    public AdRequest() {
        // With these defaults no size and no position are sent: BANNER is never sent as a size,
        // and UNKNOWN is left out of the extra info.
        super();
        customParams = new Hashtable<String, String>();
        adSize = AdSize.BANNER;
        fullscreenSize = FullscreenAdSize.PHONE;
        position = AdPosition.UNKNOWN;
    }

    /**
     * Constructor to create the object from a Parcel
     * @param in	Parcel object from which the AdRequest needs to be created
     */
    @SuppressWarnings("unchecked")
    protected AdRequest(Parcel in) {
        // Base fields come first because writeToParcel calls the base writeToParcel before writing
        // its own fields.
        super(in);

        // These defaults mirror the public constructor; adSize, fullscreenSize, position and
        // customParams are overwritten by the values read below.
        customParams = new Hashtable<String, String>();
        adSize = AdSize.BANNER;
        fullscreenSize = FullscreenAdSize.PHONE;
        position = AdPosition.UNKNOWN;

        // Every read here must match writeToParcel in type and order. A new field has to be added
        // to both methods at the same position.
        this.partnerKeyword = in.readString();
        this.categories = in.createTypedArrayList(Category.CREATOR);
        this.displayBlockId = in.readInt();
        this.portalKeyword = in.readString();
        this.partnerModuleId = in.readString();
        // Each boolean travels as one byte: 1 for true, 0 for false.
        this.inline = in.readByte() != 0;
        this.listing = in.readByte() != 0;
        this.splash = in.readByte() != 0;
        this.interstitial = in.readByte() != 0;
        this.debug = in.readByte() != 0;
        this.customQueryEnabled = in.readByte() != 0;
        this.limitUserTracking = in.readByte() != 0;
        this.dguid = in.readString();
        this.deviceIp = in.readString();
        this.impressionId = in.readString();
        this.customParams = (Hashtable<String, String>) in.readSerializable();
        this.extraInfo = (Hashtable<String, String>) in.readSerializable();
        // -1 marks a null size; any other value is an ordinal, so reordering AdSize or
        // FullscreenAdSize constants changes how a written index decodes.
        int index = in.readInt();
        this.adSize = (index == -1) ? null : AdSize.values()[index];
        index = in.readInt();
        this.fullscreenSize = (index == -1) ? null : FullscreenAdSize.values()[index];
        // Decoded through adPositionFromInt, so an ordinal it doesn't recognise becomes UNKNOWN
        // instead of throwing.
        this.position = adPositionFromInt(in.readInt());
        this.customQuery = in.readString();
        this.requestUrl = in.readString();
        this.adFillNetwork = in.readString();
    }

    /**
     * Return the publisher keyword (tracking code) set for this request
     * @return  The publisher keyword set for this request
     */
    public String getPartnerKeyword() {
    	return partnerKeyword;
    }

    public List<Category> getCategories() {
        return this.categories;
    }

    /**
     * Replaces any existing list with a new one-element list.
     */
    public void setCategory(Category category) {
        this.categories = new ArrayList<Category>(1);
        this.categories.add(category);
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public int getDisplayBlockId() {
        return displayBlockId;
    }

    public void setDisplayBlockId(int displayBlockId) {
        this.displayBlockId = displayBlockId;
    }

    public String getPortalKeyword() {
        return portalKeyword;
    }

    public void setPortalKeyword(String portalKeyword) {
        this.portalKeyword = portalKeyword;
    }

    public String getPartnerModuleId() {
        return partnerModuleId;
    }

    public void setPartnerModuleId(String partnerModuleId) {
        this.partnerModuleId = partnerModuleId;
    }

    boolean isInline() {
		return inline;
	}

    void setInline(boolean inline) {
        this.inline = inline;
    }

	void setListing(boolean listing) {
		this.listing = listing;
	}

    boolean isListing() {
        return listing;
    }

    boolean isSplash() {
        return splash;
    }

    void setSplash(boolean splash) {
        this.splash = splash;
    }

    boolean isInterstitial() {
        return interstitial;
    }

    void setInterstitial(boolean interstitial) {
        this.interstitial = interstitial;
    }

    /**
     * Is this a debug only ad request
     * @return true if a debug request, false if not (default)
     */
    boolean isDebug() {
        return debug;
    }

    /**
     * Set this request to a debug type; the request then carries the debug parameter.
     * @param debug true if a debug request, false if not
     */
    void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Sets whether the request reports that the user has limited tracking.
     *
     * @param limitUserTracking True to report that the user doesn't want to be tracked. Otherwise, False.
     */
    public void setLimitUserTrackingEnabled(boolean limitUserTracking) {
        this.limitUserTracking = limitUserTracking;
    }

    /**
     * Checks whether the request reports that the user doesn't want to be tracked.
     *
     * @return  True if the request reports that the user doesn't want to be tracked. Otherwise, False.
     */
    public boolean isLimitUserTrackingEnabled() {
        return this.limitUserTracking;
    }

    /**
     * Return the dguid set for this request
     * @return	The dguid set for this request
     */
    public String getDguid() {
    	return dguid;
    }

    /**
     * Set the dguid for this request
     * @param   dguid	The dguid for this request
     */
    public void setDguid(String dguid) {
        this.dguid = dguid;
    }

    /**
     * Return the session ID of the base request, with "r" appended to a one-character session ID
     * when limit user tracking is enabled.
     * @return	The session ID
     */
    @Override
    protected String getSessionId() {
        // Example: a session id of "1" becomes "1r" when limit user tracking is on. Ids of any
        // other length, and null, are returned unchanged.
        String sessionId = super.getSessionId();

        //If sessionId has one character and the user opts in to send limit_user_tracking,
        //append an "r" to sessionId to report limit_user_tracking to server.
        if (sessionId != null && sessionId.length() == 1 && isLimitUserTrackingEnabled())
        {
            sessionId += "r";
        }

        return sessionId;
    }

    /**
     * Return the ip address of the device
     * @return	The ip address of the device
     */
    public String getDeviceIp() {
    	return deviceIp;
    }

    /**
     * Set ip address of the device
     * @param   deviceIp    The ip address of the device
     */
    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    /**
     * Add a custom parameter to the request
     * @param   key	The custom parameter name
     * @param   value	The custom parameter value
     * @return  <code>true</code> if the custom parameter was successfully added, <code>false</code> otherwise
     */
    public boolean addCustomParameter(String key, String value) {
        // A reserved key is refused rather than allowed to override a built-in parameter. Adding a
        // valid key again replaces the earlier value.
        if (isValidCustomKey(key)) {
            customParams.put(key, value);
            return true;
        }

        return false;
    }

    /**
     * Whether the provided key is valid to be used as a custom key.
     *
     * @param key   The key to check
     * @return      <code>true</code> if the custom key is valid, <code>false</code> otherwise
     */
    public static boolean isValidCustomKey(String key) {
        // The check is case-insensitive, so "Debug" and "DEBUG" are both refused. The key must not
        // be null.
        return !reservedKeys.contains(key.toLowerCase());
    }

    /**
     * Return the Extra Information parameters
     * @return	The Extra Information parameters
     */
    public Hashtable<String, String> getExtraInfoParams() {
        return extraInfo;
    }

    /**
     * Set Extra Information parameters
     * @param   extraInfo	The Extra Information parameters
     */
    public void setExtraInfoParams(Hashtable<String, String> extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setAdFillNetwork(String adFillNetwork) {
        this.adFillNetwork = adFillNetwork;
    }

    public String getAdFillNetwork() {
        return adFillNetwork;
    }

    void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    void setFullscreenSize(FullscreenAdSize fullscreenSize) {
        this.fullscreenSize = fullscreenSize;
    }

    /**
     * Get the position of this ad. Always see {@link AdPosition}
     * @return the position of the ad or AdPosition.UNKNOWN if it has not been specified.
     */
    public AdPosition getPosition () {
        return position;
    }

    /**
     * Set the position of the ad on the screen (always see {@link AdPosition})
     * @param position the position to set
     */
    public void setPosition(final AdPosition position) {
        this.position = position;
    }


    /**
     * Whether opt in to using custom query
     * @return  whether custom query is enabled or not
     */
    private boolean isCustomQueryEnabled() {
        return customQueryEnabled;
    }

    /**
     * Whether opt in to using custom query
     * @param customQueryEnabled    enable/disable custom query
     */
    void setCustomQueryEnabled(final boolean customQueryEnabled) {
        this.customQueryEnabled = customQueryEnabled;
    }

    /**
     * Returns the custom query set for this ad request. It is appended to the request URL only
     * if custom query is enabled.
     * @return  The custom query or null if none was set
     */
    public String getCustomQuery() {
        return customQuery;
    }

    /**
     * Set the custom query for this ad request.
     * @param customQuery   The custom query
     */
    void setCustomQuery(final String customQuery) {
        this.customQuery = customQuery;
    }


    String getRequestUrl() {
        return requestUrl;
    }

    /**
     * Open a connection with URL duly formatted with all the parameters required
     * @param baseUrl           The base URL to which parameters should be appended
     * @param impressionId      The impression identifier
     * @param connectionParams  The connection params to use when opening this connection
     * @param context           The current context
     * @return                  An open connection with the URL duly formatted
     * @throws Exception    If a required parameter is missing, a parameter is duplicated or the connection fails
     */
    HttpURLConnection openConnection(final String baseUrl, final String impressionId,
                                     final ConnectionHelper.ConnectionParams connectionParams, final Context context)
            throws Exception {
        Uri uri = Uri.parse(baseUrl);
        Uri.Builder uriBuilder = uri.buildUpon();

        StringBuilder categoryBuilder = null;
        // Category ids are joined with commas; for example, ids 3 and 7 give "3,7". A null or
        // empty list leaves c to the base URL.
        if (categories != null && categories.size() > 0) {
            categoryBuilder = new StringBuilder();
            boolean firstItem = true;
            for (Category category : categories) {
                if (firstItem) {
                    firstItem = false;
                } else {
                    categoryBuilder.append(",");
                }


                categoryBuilder.append(category.getId());
            }
        }
        String strCategory = categoryBuilder == null ? null : categoryBuilder.toString();

        // Zero means no display block, and db is then omitted.
        String strDisplayBlockId = displayBlockId == 0 ? null : String.valueOf(displayBlockId);

        String strPortalKeyword = portalKeyword;
        // The device default ("apad" on tablets, "anap" otherwise) applies only when neither the
        // base URL nor the field has a portal keyword. An empty field is not replaced and then
        // fails the required check.
        if (uri.getQueryParameter("p") == null && portalKeyword == null) {
            strPortalKeyword = AdUtils.isTablet(context) ? "apad" : "anap";
        }

        // A required value already present in the base URL may be left unset here. If both are
        // set, the name appears twice and checkDuplicateParams rejects the URL.
        appendRequiredParam(uri, uriBuilder, "b",  partnerKeyword, "Missing publisher keyword"); // Publisher keyword
        appendRequiredParam(uri, uriBuilder, "c", strCategory, "Missing content category id"); // Content category id
        appendRequiredParam(uri, uriBuilder, "p", strPortalKeyword, "Missing portal keyword"); // Portal keyword
        appendRequiredParam(uri, uriBuilder, "s", impressionId, "Impression request identifier"); // Impression identifier
        // sc always has a value, so this call never throws.
        appendRequiredParam(uri, uriBuilder, "sc", "x", "Missing security identifier"); // Security identifier (required parameter)

        uriBuilder.appendQueryParameter("iframe", "false"); // iframe (do not load in an iframe)
        if (!TextUtils.isEmpty(adFillNetwork)) {
            uriBuilder.appendQueryParameter("net", adFillNetwork); // Ad fill network
        }

        if (strDisplayBlockId != null) {
            uriBuilder.appendQueryParameter("db", strDisplayBlockId); // Display block id
        }

        if (this.partnerModuleId != null) {
            uriBuilder.appendQueryParameter("pm", this.partnerModuleId); // Partner module id (used for modules)
        }
        if (dguid != null) {
            uriBuilder.appendQueryParameter("dguid", dguid); // dguid
        }
        if (deviceIp != null) {
            uriBuilder.appendQueryParameter("ip", deviceIp); // Device IP
        }

        String strPublisherId = getPublisherId();
        String strSessionId = getSessionId();
        // ui and uis are sent together or not at all.
        if ((strPublisherId != null) && (strSessionId != null)) {
            uriBuilder.appendQueryParameter("ui", strPublisherId); // User/Session identifier
            uriBuilder.appendQueryParameter("uis", strSessionId); // User/Session identifier
        }

        String strUserAgent = buildUserAgent(context);
        uriBuilder.appendQueryParameter("site", strUserAgent); // User agent

        uriBuilder.appendQueryParameter("appid", context.getPackageName()); // App package
        uriBuilder.appendQueryParameter("appver", getAppVersion(context)); // App version

        uriBuilder.appendQueryParameter("hwmdl", getDeviceName(context)); // Device model

        String strSdkVersion = getSdkVersion();
        if (strSdkVersion != null) {
            uriBuilder.appendQueryParameter("alv", strSdkVersion); // SDK Version
        }

        uriBuilder.appendQueryParameter("cc", "2");

        // The postal code is sent only when no location is set. la and lacc are sent only together
        // with ll.
        if (location != null) {
            uriBuilder.appendQueryParameter("ll", encodeLocation(location)); // Location
            if (hasRecentLocation()) {
                uriBuilder.appendQueryParameter("la", String.valueOf(getLocationAgeMinutes())); // Location Age
            }
            if (hasLocationAccuracy()) {
                uriBuilder.appendQueryParameter("lacc", String.valueOf(getLocationAccuracy())); // Location Accuracy
            }
        } else if (postal != null) {
            uriBuilder.appendQueryParameter("z", postal);
        }

        // Extra info is a single semicolon-terminated string. For example, a set position plus
        // extraInfo {k=v} gives "pos=<position name>;k=v;". Hashtable iteration order is
        // unspecified, so the order of the extraInfo entries can vary.
        StringBuilder extraInfoBuilder = new StringBuilder("");

        if (position != AdPosition.UNKNOWN) {
            extraInfoBuilder.append(String.format("%s=%s;", "pos", position.getName()));
        }

		if (extraInfo != null) {
            for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
                extraInfoBuilder.append(String.format("%s=%s;", entry.getKey(), entry.getValue()));
            }
        }
        if (extraInfoBuilder.length() > 0) {
            uriBuilder.appendQueryParameter("ei", extraInfoBuilder.toString()); // Extra Information
        }

    	// Only the first true flag applies, checked in the order listing, inline, splash,
    	// interstitial. The default BANNER size is never sent.
    	if (isListing()) {
            uriBuilder.appendQueryParameter("pos", AdPosition.LISTING.getName());
    	}
        else if (isInline()) {
            uriBuilder.appendQueryParameter("pos", AdPosition.INLINE.getName()); // Force inline request
    	} else if (isSplash()) {
            uriBuilder.appendQueryParameter("adunit", "splash");
            uriBuilder.appendQueryParameter("size", fullscreenSize.getAdRequestValue());
        } else if (isInterstitial()) {
            // Only PHONE maps to "inter"; any other fullscreen size requests "tinter".
            uriBuilder.appendQueryParameter("adunit", fullscreenSize == FullscreenAdSize.PHONE ? "inter" : "tinter");
            uriBuilder.appendQueryParameter("size", fullscreenSize.getAdRequestValue());
    	} else if (adSize != AdSize.BANNER) {
            uriBuilder.appendQueryParameter("size", adSize.getAdRequestValue());
        }

        if (isDebug()) {
            uriBuilder.appendQueryParameter("debug", "true"); // Debug request
        }

        // Custom parameters come after all the built-in ones. Reserved keys were already filtered
        // out when the parameters were added.
        if (customParams.size() > 0) {
            for(Map.Entry<String, String> param : customParams.entrySet()) {
                uriBuilder.appendQueryParameter(param.getKey(), param.getValue()); // Custom parameter
            }
        }

        // Ad session info
        appendSessionParams(uriBuilder);
        appendDemographicParams(context, uriBuilder);

        // requestUrl is stored before the duplicate check, so it holds the last built URL even
        // when that check throws.
        requestUrl = uriBuilder.toString();

        // if the user opt in to using custom query parameters and provide custom query,
        // append the custom query parameters to the url
        if (isCustomQueryEnabled() && !TextUtils.isEmpty(customQuery)) {
            // remove all '?' in the query
            customQuery = customQuery.replaceAll("\\?", "");

            // add '&' if custom query doesn't start with it
            String customQueryStr = customQuery;
            // customQuery has already been stored back without any '?'. Example: "a=1?" becomes
            // "a=1" and is appended unencoded as "&a=1", after every other parameter.
            if (!customQueryStr.startsWith("&")) {
                customQueryStr = "&" + customQuery;
            }

            requestUrl += customQueryStr;
        }

        // Runs on the final URL, so custom query entries that repeat a built-in name are rejected
        // too.
        checkDuplicateParams(requestUrl);

        // Open the connection
        return ConnectionHelper.openGetConnection(requestUrl, connectionParams);
    }

	/**
	 * sid falls back to the current time in milliseconds when there is no SDK instance or it
	 * returns an empty id. loct is the location fix time in whole seconds; for example, 5999 ms
	 * gives 5.
	 */
	private void appendSessionParams(Uri.Builder builder) {
		String sessionId = null;
		VerveAdSDK sdkInstance = VerveAdSDK.instance();

		if (sdkInstance != null)
			sessionId = sdkInstance.getSessionId();

		if (TextUtils.isEmpty(sessionId))
			sessionId = String.valueOf(System.currentTimeMillis());

		builder.appendQueryParameter("sid", sessionId);

		if (location != null)
			builder.appendQueryParameter("loct",
					String.valueOf(location.getTime() / 1000));

	}

	/**
	 * Demographics are sent only for adults. An age of -1 means unknown and is omitted. Gender
	 * UNKNOWN or OTHER is omitted, and any other gender is sent in lower case.
	 */
	private void appendDemographicParams(Context context, Uri.Builder builder) {
		UserDemographicsData demographicsData = null;

		VerveAdSDK sdkInstance = VerveAdSDK.instance();

		if (sdkInstance != null)
			demographicsData = sdkInstance.getUserDemographicsInternal(context);

		if (demographicsData != null && demographicsData.isAdult()) {
			if (demographicsData.getAge() != -1)
				builder.appendQueryParameter("age",
						String.valueOf(demographicsData.getAge()));

			if (demographicsData.getGender() != VWGender.UNKNOWN && demographicsData.getGender() != VWGender.OTHER) {
				builder.appendQueryParameter("gender", demographicsData
						.getGender().toString().toLowerCase());
			}
		}
	}

    /**
     * Only pairs with exactly one '=' are checked; pairs with no value or with several '=' are
     * skipped. Names are compared as they appear in the encoded URL.
     */
    private void checkDuplicateParams(String requestUrl) throws Exception {
        String queryStr = Uri.parse(requestUrl).getQuery();

        HashMap<String, String> paramMap = new HashMap<String, String>();
        for (String param : queryStr.split("&")) {
            String[] paramInfo = param.split("=");
            if (paramInfo.length == 2) {
                if (paramMap.containsKey(paramInfo[0])) {
                    throw new IllegalArgumentException(
                            String.format("Duplicate query parameters: \"%s=%s\" and \"%s=%s\" !!!",
                                    paramInfo[0], paramInfo[1], paramInfo[0], paramMap.get(paramInfo[0])));
                }
                paramMap.put(paramInfo[0], paramInfo[1]);
            }
        }
    }

    /**
     * Append a required parameter. If the parameter value is not set but it is already in the URI, leave it alone.
     * If the parameter value is set, append it to the URI.
     * If the parameter value is not set and not already in the URI, raise exception.
     * @param uri       The original URI
     * @param builder   The URI builder
     * @param paramName The parameter name
     * @param value     The parameter value
     * @param exMessage The message to accompany the exception to be raised, in case the parameter is
     *                  missing from URI as well
     */
    private void appendRequiredParam(Uri uri, Uri.Builder builder, String paramName, String value, String exMessage){
        // Null and empty values are treated alike.
        if (value == null || value.length() == 0) {
            // leave original value alone if it is in URI already. Otherwise, raise exception.
            if (uri.getQueryParameter(paramName) == null) {
                throw new IllegalArgumentException(exMessage);
            }
        } else {
            // append the provided value
            builder.appendQueryParameter(paramName, value);
        }
    }

    @Override
    public void setLocation(Location location) {
        // The flag is read when the location is set, so custom query has to be enabled first to
        // keep the raw location.
        if (this.customQueryEnabled) {
            // If custom query is enabled, the device location is applied in raw format.
            super.setLocation(location);
        } else {
            // Otherwise the location is adjusted before it is stored
            this.location = AdUtils.adjustLocation(location);
        }
    }

    /**
     * Cacheability depends only on the base request's locationSet flag.
     */
    boolean isCacheable() {
        return locationSet;
    }

    /**
     * Parcelable interface: default return 0,override as required.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable entry point. Write all the information that needs to be passed around
     * into the Parcel object provided to this method.
     * @param out	The Parcel object on which all the necessary AdRequest information is stored
     * @param flags	Parameter passed to the writeToParcel method. Check Android documentation
     * 				for details.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {

        // Base fields are written first, matching the super(in) call at the start of the Parcel
        // constructor.
        super.writeToParcel(out, flags);

    	// The order and types written here are the parcel format; keep them identical to the
    	// Parcel constructor.
    	out.writeString(this.partnerKeyword);
        out.writeTypedList(this.categories);
        out.writeInt(this.displayBlockId);
        out.writeString(portalKeyword);
        out.writeString(this.partnerModuleId);
        out.writeByte((byte) (this.inline ? 1 : 0));
        out.writeByte((byte) (this.listing ? 1 : 0));
        out.writeByte((byte) (this.splash ? 1 : 0));
        out.writeByte((byte) (this.interstitial ? 1 : 0));
        out.writeByte((byte) (this.debug ? 1 : 0));
        out.writeByte((byte) (this.customQueryEnabled ? 1 : 0));
        out.writeByte((byte) (this.limitUserTracking ? 1 : 0));
        out.writeString(this.dguid);
        out.writeString(this.deviceIp);
        out.writeString(this.impressionId);
        out.writeSerializable(this.customParams);
        out.writeSerializable(this.extraInfo);
        // -1 stands for a null size. Position has no null marker, so it must be non-null when the
        // request is parceled.
        out.writeInt(this.adSize == null ? -1 : this.adSize.ordinal());
        out.writeInt(this.fullscreenSize == null ? -1 : this.fullscreenSize.ordinal());
        out.writeInt(this.position.ordinal());
        out.writeString(this.customQuery);
        out.writeString(this.requestUrl);
        out.writeString(this.adFillNetwork);
    }

    /**
     * convert int to Ad Position value
     * @return AdPosition
     */
    public static AdPosition adPositionFromInt(final int val) {
        // Any value that is not the ordinal of BOTTOM, INLINE, TOP or LISTING, including negative
        // values, maps to UNKNOWN.
        return  (AdPosition.BOTTOM.ordinal() == val) ? AdPosition.BOTTOM :
            (AdPosition.INLINE.ordinal() == val) ? AdPosition.INLINE :
            (AdPosition.TOP.ordinal() == val) ? AdPosition.TOP :
            (AdPosition.LISTING.ordinal() == val) ? AdPosition.LISTING :
            	AdPosition.UNKNOWN;
    }
}
