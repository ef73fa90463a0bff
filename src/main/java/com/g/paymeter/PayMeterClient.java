package com.g.paymeter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.IllegalFormatException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A PayMeterClient represents an abstract authorization client. The client
 * maintains authorization session data such as session ID and subscriber
 * info.
 */
public class PayMeterClient {
	/* HTTP timeout */
	public static final int TIMEOUT_MS = 10000;

	/* HTTP request keys and values */
	protected static final String KEY_STATUS_MSG = "statusMsg";
	/**
	 * Used both as the log tag and as the first word of the SDK info string.
	 */
	protected static final String SDK_NAME = "PayMeter";
	protected static final String KEY_USER_NAME = "userName";
	protected static final String KEY_SESSION_ID = "sessionId";
	protected static final String KEY_SESSION_IDENTIFIER = "sessionIdentifier";
	protected static final String KEY_CONTENT_ID = "contentId";
	protected static final String KEY_REFERRER = "referrer";
	protected static final String KEY_USER_ID = "userId";
	protected static final String KEY_SUBSCRIBER_ID = "iD";
	protected static final String KEY_CLIENT_INFO = "clientInfo";

	/* JSON response keys */
	protected static final String KEY_SUBSCRIBER_INFO = "subscriberInfo";

	/* Encoding */
	protected static final String CHARSET_UTF8 = "UTF-8";
	private static final String DEFAULT_CLIENT_NAME = "PayMeter";

	/* ------------ protected member data --------- */

	protected Context context;
	protected String sessionId;
	protected String subscriberId;
	protected String clientInfo;
	protected JSONObject subscriberInfo;

	/**
	 * Initialize PayMeter sessions
	 * @param context App context
	 * @param sessionId ID associated with session
	 * @param userId Unique ID associated with subscriber, may be null for anonymous
	 * @param clientInfo Optional ID associated with process or user-agent. Defaults to "PayMeter"
	 * @throws NullPointerException if context is null
	 */
	public PayMeterClient(Context context, String sessionId, String userId, String clientInfo)
			throws NullPointerException {
		// Null session and user IDs become "", and a null or empty client info becomes the default
		// name. updateSession only ever stores non-empty values, so these getters never return
		// null.
		if (sessionId == null)
			this.sessionId = "";
		else
			this.sessionId = sessionId;

		if (userId == null)
			this.subscriberId = "";
		else
			this.subscriberId = userId;

		if (clientInfo == null || clientInfo.equals(""))
			this.clientInfo = DEFAULT_CLIENT_NAME;
		else
			this.clientInfo = clientInfo;

		this.subscriberInfo = null;

		if (context == null)
			throw new NullPointerException("Application Context undefined");
		this.context = context;

		init();
	}
	
	/**
	 * Returns PayMeter session ID
	 * @return session ID
	 */
	public synchronized String getSessionId() {
		return sessionId;
	}

	/**
	 * Returns subscriber ID
	 * @return subscriber ID
	 */
	public synchronized String getSubscriberId() {
		return subscriberId;
	}

	/**
	 * Returns a copy of the subscriber info
	 * @return subscriber info, or null if none is known
	 */
	public synchronized JSONObject getSubscriberInfo() {
		JSONObject result = null;
		if (subscriberInfo != null) {
			try {
				// Returns a copy made by a string round trip, so callers cannot change the stored
				// object. A parse failure yields null.
				result = new JSONObject(subscriberInfo.toString());
			} catch (JSONException e) {
			}
		}
		return result;
	}

	/**
	 * Returns subscriber user name
	 * @return subscriber user name, empty string if no subscriber is registered
	 */
	public String getUserName() {
		String subscriberName = "";
		JSONObject subscriberObject = getSubscriberInfo();
		if (subscriberObject != null) {
			try {
				// getString throws when "userName" is absent, which leaves the empty string.
				subscriberName = subscriberObject
						.getString(KEY_USER_NAME);
			} catch (JSONException e) {
			}
		}

		return subscriberName;
	}

	/**
	 * Returns client info
	 * @return client info
	 */
	public String getClientInfo() {
		return clientInfo;
	}

	/**
	 * Returns SDK version and environment
	 * @return SDK version and environment
	 */
	public static String getSdkInfo() {
		// Sent as the "referrer" parameter, in the form "PayMeter SDK v1.3 Android <release>
		// <manufacturer> <model>".
		return SDK_NAME + " SDK v1.3 Android " + Build.VERSION.RELEASE + " " //$NON-NLS-1$ //$NON-NLS-2$
				+ Build.MANUFACTURER + " " + Build.MODEL; //$NON-NLS-1$
	}

	/**
	 * Authorize state for specific content. PayMeterListener is used by the
	 * receiver to monitor results of state.
	 * @param contentId
	 *        Identifier of the content for which authorization is requested.
	 * @param urlOverride
	 *        URL of the PayMeter service that will be used for authorization.
	 * @param listener
	 *        Listener for state monitoring.
	 * @return PayMeterAgent that processes API request, or null on failure
	 */
	public PayMeterAgent authorize(String contentId,
	final String urlOverride, final PayMeterListener listener) {

		// Failures are reported through the listener and null is returned; nothing is thrown to
		// the caller.
		if ((contentId == null) || contentId.equals("")) { //$NON-NLS-1$
			listener.payMeterFailed(null, PayMeterError.PMErrContentNotSpecified);
			return null;
		}

		if ((urlOverride == null) || urlOverride.equals("")) { //$NON-NLS-1$
			listener.payMeterFailed(null, PayMeterError.PMErrBadURL);
			return null;
		}

		PayMeterAgent agent = null;
		if (isNetworkAvailable()) {
			try {
				final HttpRequest request = new HttpRequest(urlOverride);
				HashMap<String, String> keyValues = new HashMap<String, String>(5);
				keyValues.put(KEY_SESSION_ID, getSessionId());
				keyValues.put(KEY_CONTENT_ID, contentId);
				keyValues.put(KEY_REFERRER, getSdkInfo());
				if (this.subscriberId != null) {
					keyValues.put(KEY_USER_ID, getSubscriberId());
				}
				if (this.clientInfo != null) {
					keyValues.put(KEY_CLIENT_INFO, getClientInfo());
				}
				request.setParameters(keyValues, CHARSET_UTF8);
				
				// May still be null if agent creation failed; createAgent has already reported
				// that.
				agent = createAgent(request, listener, AgentAction.PMAgent_Authorize);
		
			} catch (MalformedURLException e) {
				listener.payMeterFailed(agent, PayMeterError.PMErrBadURL);
			} catch (OutOfMemoryError e) {
				listener.payMeterFailed(agent, PayMeterError.PMErrOutOfMemory);
			}
		}
		else {
			listener.payMeterFailed(null, PayMeterError.PMErrNetworkUnavailable);
		}
		return agent;
	}

	/**
	 * Method to perform login.
	 * @param userName subscriber user name
	 * @param password subscriber password
	 * @param loginUrl login URL, "%@" is replaced by the encoded user name
	 * @param listener listener for state monitoring
	 * @return PayMeterAgent, or null on failure
	 */
	public PayMeterAgent login(String userName, String password,
			String loginUrl, final PayMeterListener listener) {
		PayMeterAgent agent = null;

		if ((loginUrl == null) || loginUrl.equals("")) { //$NON-NLS-1$
			listener.payMeterFailed(agent, PayMeterError.PMErrBadURL);
			return agent;
		}

		Log.i(SDK_NAME, "Login");
		try {
			if (isNetworkAvailable()) {

				// replace %@ with %s
				loginUrl = loginUrl.replace("%@", "%s"); //$NON-NLS-1$
				// URLEncoder uses form encoding, so "a b" is inserted as "a+b".
				String encodedUserName = URLEncoder.encode(userName,
						"UTF-8"); //$NON-NLS-1$

				// insert escaped userName into the URL
				String urlString = String.format(loginUrl, encodedUserName);
				final HttpRequest request = new HttpRequest(urlString);

				// set Authorization header to "Basic " + base64("userName:password")
				String authorizationString = String.format(
						"%s:%s", userName, password); //$NON-NLS-1$
				byte[] authorizationData = authorizationString
						.getBytes("UTF-8"); //$NON-NLS-1$
				authorizationData = Base64.encode(authorizationData, Base64.NO_WRAP);
				request.setHeader("Authorization", //$NON-NLS-1$
						String.format("Basic %s", new String( //$NON-NLS-1$
								authorizationData)));                       

				// create an agent for the login request
				agent = createAgent(request, listener, AgentAction.PMAgent_Login);
			} else {
				listener.payMeterFailed(agent,
						PayMeterError.PMErrNetworkUnavailable);
			}
		} catch (MalformedURLException e) {
			listener.payMeterFailed(agent, PayMeterError.PMErrBadURL);
		} catch (IllegalFormatException e) {
			listener.payMeterFailed(agent, PayMeterError.PMErrBadURL);
		} catch (IOException e) {
			// UnsupportedEncodingException from the UTF-8 encoding calls is an IOException, so it
			// is reported here as a bad request.
			listener.payMeterFailed(agent, PayMeterError.PMErrBadRequest);
		} catch (OutOfMemoryError e) {
			listener.payMeterFailed(agent, PayMeterError.PMErrOutOfMemory);
		}

		return agent;
	}

	/*
	 * Update session state from json result of a login or authorize
	 */
	public void updateSession(JSONObject result) {
		// The response names the session "sessionIdentifier", while requests send it as
		// "sessionId".
		String newSessionID = result.optString(PayMeterClient.KEY_SESSION_IDENTIFIER);
		JSONObject newSubscriberInfo = result.optJSONObject(KEY_SUBSCRIBER_INFO);
		String newSubscriberID = null;
		if (newSubscriberInfo != null)
			newSubscriberID = newSubscriberInfo.optString(KEY_SUBSCRIBER_ID);

		// optString returns "" for a missing key. A response without a non-empty value therefore
		// keeps the current session ID and subscriber. Subscriber ID and info are replaced
		// together, and only when the info carries a non-empty "iD".
		if ((newSessionID != null && newSessionID.length() > 0) || 
			(newSubscriberInfo != null && newSubscriberID != null && newSubscriberID.length() > 0)) {
			// The getters lock the same monitor. A reader never sees the new subscriberId
			// alongside the old subscriberInfo.
			synchronized(this)	{			 
				if (newSessionID != null && newSessionID.length() > 0)
					sessionId = newSessionID;

				if (newSubscriberInfo != null && newSubscriberID != null && newSubscriberID.length() > 0) {
					subscriberId = newSubscriberID;
					subscriberInfo = newSubscriberInfo;
				}
			}
		}
	}

	/**
	 * Any exception from the agent constructor becomes PMErrAgentNotCreated plus a null result.
	 */
	private PayMeterAgent createAgent(HttpRequest request, PayMeterListener listener, AgentAction action) {
		PayMeterAgent agent = null;
		try {
			agent = new PayMeterAgent(request, listener, this, action);
		} catch(Exception e) {
			listener.payMeterFailed(agent, PayMeterError.PMErrAgentNotCreated);
		}
		return agent;
	}

	/**
	 * Checks to see if network is available
	 * 
	 * @return true if network is available, otherwise returns false
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network at all counts as unavailable.
		return activeNetworkInfo == null ? false : activeNetworkInfo.isAvailable();
	}

	private void init() {
	}
}
