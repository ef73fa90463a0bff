/*
 * Runs a metered paywall on Android that counts how many items of content, each named by an ACI
 * string, a device may open per subscription and product type before a paywall popup blocks them.
 * initPaywall restores per-app state from SharedPreferences and requests the server config. When
 * the config is handled, setupPaywall applies its flags, checks the stored user login and, if no
 * unexpired counts exist, seeds the counts from the config thresholds. validateContent answers
 * locally for free, already accessed or disabled-paywall content, and otherwise sends a signed
 * request whose reply onValidationReceived turns into counts, accessed ACIs, popups and listener
 * callbacks. State lives in maps keyed by app id, mirrored under prefixed preference keys, with
 * one shared instance created by init.
 */
package com.h.paywall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expected order of use: init once, setListener, then initPaywall for an app id, and only then
 * validateContent, logout or the login handlers for that app. Popups and several callbacks read
 * the listener without a null check. Server requests go through PaywallRequest with a numeric
 * code: 0 for the config, 1 for content validation, 2 for user validation and 3 for logout.
 */
public class MeteredPaywall {
	/**
	 * domain suffix of the paywall server, prefixed by the app id
	 */
	private final String domain = ".pw.paywall.example";
	
	/**
	 * script on the paywall server answering all the services
	 */
	private final String scriptName = "include_android4.php";
	
	/**
	 * Set once by init and returned by getInstance, which returns null until init has run.
	 */
	protected static MeteredPaywall instance;
	
	//when the config disables the paywall every content is valid
	private boolean paywallDisabled = false;
	
	//popups settings
	private boolean showWelcomePopup = true;
	/**
	 * Each popup flag is overwritten from the config in setupPaywall; until a config is handled,
	 * the defaults written here apply.
	 */
	private boolean showFirstProductsLeftPopup = true;
	private boolean showLatestProductsLeftPopup = true;
	/**
	 * When false, onValidationReceived still fails a validation that has no products left, but it
	 * opens no paywall popup.
	 */
	private boolean showPaywall = true;
	/**
	 * Gates every log call; initPaywall overwrites it with its own argument, so the last
	 * initialised app decides logging for all apps.
	 */
	private boolean debugEnabled = false;
	//if notifications are enabled, the class will communicate back events through the listener
	private boolean notificationsEnabled = true;
	
	//preferences
	static final String MACHINE_ID_KEY = "ta_MACHINE_ID";
	/**
	 * Each prefix is followed by the app id to form a preference key, e.g. ta_paywall_config_ plus
	 * the app id news gives ta_paywall_config_news. initPaywall matches stored keys by substring,
	 * so a prefix that contains another one must be tested before it.
	 */
	static final String PREF_PAYWALL_CONFIG_PREFIX = "ta_paywall_config_";
	static final String PREF_ACCESSED_PRODUCTS_PREFIX = "ta_accessed_products_";
	static final String PREF_PRODUCTS_LEFT_PREFIX = "ta_products_left_";
	static final String PREF_USER_LOGIN_PREFIX = "ta_user_login_";
	/**
	 * Expire keys hold a date text in dateFormat. storeProductsLeft writes it 30 days ahead and
	 * storeAccessedProducts 1 day ahead, each only when no value is stored yet.
	 */
	static final String PREF_PRODUCTS_LEFT_EXPIRE_PREFIX = "ta_products_left_expire_date_";
	static final String PREF_ACCESSED_EXPIRE_PREFIX = "ta_accessed_products_expire_date_";
	
	
	/*
	 * statuses
	 */
	public class StatusCodes {
		/**
		 * The meaning depends on where the value is stored. In initStatus, 0 means the config
		 * request has been sent but not handled. In a validation entry, 0 means a server check was
		 * sent and has not been answered.
		 */
		static final int STATUS_OK = 0;

		static final int STATUS_PAYWALL = 1;
		/**
		 * Shares the value 1 with STATUS_PAYWALL. onConfigReceived stores it in initStatus to mark
		 * the config as handled. validateContent sends any initStatus other than STATUS_OK,
		 * including a stored error code, down the full rule path.
		 */
		static final int STATUS_PRODUCTS_LEFT = 1;

		/**
		 * Stored and returned when content may be shown: the paywall is disabled, the ACI is free
		 * or already accessed, or the server count is zero or more.
		 */
		static final int STATUS_VALID = 2;

		// Error statuses
		final static int SESSION_EXPIRED = -4;
		/**
		 * ERROR_NOT_FOUND and ERROR_NOT_ALLOWED are both -3, so a check against either one matches
		 * the same server status.
		 */
		final static int ERROR_NOT_FOUND = -3;
		final static int ERROR_NOT_ALLOWED = -3;
		final static int ERROR_TIMEOUT = -2;
		final static int ERROR_CANCELLED = -1;
		/**
		 * -5 is the fallback whenever a reply lacks a readable error.status or carries a status
		 * that the handlers do not keep.
		 */
		final static int ERROR_UNKNOWN = -5;
		final static int ERROR_INTERNAL = -6;
	}
	
	
	/*
	 * popups user codes
	 */
	static final int POPUP_KILL = -1;
	/**
	 * Popup codes are passed as the type of intentPaywallPopup to pick the popup page. Type 0
	 * opens the paymentAlert page and serves as the welcome popup in setupPaywall and
	 * onUserValidationReceived. POPUP_KILL adds no page and is sent by killPaywallPopup together
	 * with killPopup set to true.
	 */
	static final int POPUP_PAYMENT_ALERT = 0;
	static final int POPUP_PAYWALL = 1;
	static final int POPUP_PRODUCTS_LEFT = 2;
	static final int POPUP_USER_PROFILE = 3;
	static final int POPUP_LOGIN_FORM = 4;
	
	
	/*
	 * Local errors
	 */
	static final int STATUS_TIMEOUT = -2;
	/**
	 * STATUS_TIMEOUT and STATUS_BAD_URL double as intentPaywallPopup types that swap the popup URL
	 * for fixed test addresses.
	 */
	static final int STATUS_BAD_URL = -3;
	
	
	/**
	 * Map<appID, status>
	 * status set by initPaywall and updated when the config is received
	 */
	private Map<String, Integer> initStatus;
	
	/**
	 * Map<appID, status>
	 */
	private LinkedHashMap<String, Integer> logoutStatus;
	
	/**
	 * map Map<app_id, Map<ACI, jsonValidation>>
	 */
	private Map<String, Map<String, JSONObject>> validations;
	
	/**
	 * Map<appID, configJson>
	 */
	private Map<String, JSONObject> configs;
	
	/**
	 * Map<appID,  productsLeftJson>
	 * json maps each subscription type to the products left per product type
	 */
	private Map<String, JSONObject> productsLeft;
	
	/**
	 * Map<appID, accessedProducts> where accessedProducts is array of accessed ACI
	 */
	private Map<String, JSONArray> accessedProducts;
	
	/**
	 * Map<appID, userLoginJSON>
	 */
	private Map<String, JSONObject> userLogins;

	/**
	 * Map<appID, userDetails>
	 * stores initPaywall arguments per appId
	 */
	private Map<String, String[]> initArgs;
	
	/**
	 * Map<appID, Map<ACI, validationDetails>>
	 * stores validation arguments per appId, ACI
	 */
	private Map<String, Map<String, String[]>> validationArgs;
	
	/**
	 * Map<appID, userDetails>
	 * stores logout arguments per appId
	 */
	private Map<String, String[]> logoutArgs;
	
	
	/**
	 * One editor is kept for the object's whole life. Each store method commits right after its
	 * puts, so every write is synchronous and prefs.contains sees it at once.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	
	/**
	 * The machine ID
	 */
	private String machineId;
	
	/**
	 * Holds the application context, so the singleton keeps no activity alive. After detachContext
	 * it is null, and intentPaywallPopup then starts nothing.
	 */
	private Context context;
	/**
	 * Receives result callbacks. onConfigReceived's success call and intentPaywallPopup use it
	 * without a null check, so it must be set before a config is handled or a popup is requested.
	 */
	public PaywallListener2 listener;
	/**
	 * Formats and parses every expire date. initPaywall treats a text it cannot parse as the
	 * epoch, which counts as expired.
	 */
	private SimpleDateFormat dateFormat = null;
	/**
	 * Holds the last app id given to initPaywall. Config error callbacks, the popup URL host and
	 * killPaywallPopup use this value rather than the app id named in a reply.
	 */
	private String appId = "";
	
	/**
	 * Builds the empty per-app maps and loads or creates the machine id. Persisted paywall state
	 * is not read here; initPaywall reads it.
	 */
	public MeteredPaywall(Context context, SharedPreferences prefs) {
		this.prefs = prefs;
		this.prefsEditor = this.prefs.edit();
		this.initStatus = new LinkedHashMap<String, Integer>();
		this.logoutStatus = new LinkedHashMap<String, Integer>();
		this.validations = new LinkedHashMap<String, Map<String, JSONObject>>();
		this.configs = new LinkedHashMap<String, JSONObject>();
		this.productsLeft = new LinkedHashMap<String, JSONObject>();
		this.accessedProducts = new LinkedHashMap<String, JSONArray>();
		this.userLogins = new LinkedHashMap<String, JSONObject>();
		
		this.initArgs = new LinkedHashMap<String, String[]>();
		this.validationArgs = new LinkedHashMap<String, Map<String,String[]>>();
		this.logoutArgs = new LinkedHashMap<String, String[]>();
		
		// Stores time to the second in local time. Stored expire dates are written and parsed with
		// this one pattern, so changing the pattern makes old dates unreadable, and unreadable
		// dates count as expired.
		this.dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		
		//retrieve or generate machine id
		if (!this.prefs.getString(MACHINE_ID_KEY, "").equals("")) {
			this.machineId = this.prefs.getString(MACHINE_ID_KEY, "");
		} else {
			generateMachineId();
		}
		
		this.context = context.getApplicationContext();
		this.listener = null;
	}
	
	/**
	 * Returns null until init has run.
	 */
	public static MeteredPaywall getInstance() {
		return instance;
	}
	
	/**
	 * Only the first call builds the instance; later calls ignore their context and preferences.
	 */
	public static void init(Context context, SharedPreferences prefs) {
		if (instance == null) {
			instance = new MeteredPaywall(context, prefs);
		}
	}
	
	/**
	 * 
	 * @return null when not set
	 */
	public Context getContext() {
		return this.context;
	}
	
	/**
	 * Does nothing. The context from the constructor stays in use, or none after detachContext.
	 */
	public void onAttach(Context context) {
	}
	
	/**
	 * After this call, intentPaywallPopup returns without starting any popup until a new instance
	 * exists.
	 */
	public void detachContext() {
		this.context = null;
	}
	
	public void setListener(PaywallListener2 listener) {
		this.listener = listener;
	}
	
	public boolean isNotificationsEnabled() {
		return this.notificationsEnabled;
	}
	
	/**
	 * A null argument turns notifications back on rather than leaving the current value in place.
	 */
	public void setNotificationsEnabled(Boolean notificationsEnabled) {
		if (notificationsEnabled == null) {
			this.notificationsEnabled = true;
		} else {
			this.notificationsEnabled = notificationsEnabled.booleanValue();
		}
	}
	
	public PaywallListener2 getListener() {
		return listener;
	}
	
	public SharedPreferences getPreferences() {
		return this.prefs;
	}
	
	public boolean isDebugEnabled() {
		return debugEnabled;
	}
	
	public void setDebugEnabled(boolean enabled) {
		this.debugEnabled = enabled;
	}
	
	/**
	 * Warning! if init was not called first, it throws a NullPointerException
	 */
	public int getInitStatus(String app_id) {
		return this.initStatus.get(app_id);
	}
	
	/**
	 * Unboxes the stored value, so like getInitStatus it throws NullPointerException when no
	 * logout status was recorded for the app id. 0 means started or shown, 1 a confirmed logout,
	 * and a negative value an error.
	 */
	public int getLogoutStatus(String app_id) {
		return this.logoutStatus.get(app_id);
	}

	/**
	 * Loads the stored paywall state and requests the config.
	 * Returns STATUS_OK, errors of the initialization are reported
	 * asynchronously using ta_onInitPaywallError.
	 */
	public int initPaywall(String app_id, boolean debugEnabled, String[] initArgs) {
		// appId and debugEnabled are shared by all apps, so initialising a second app switches
		// logging, popup hosts and config error callbacks over to it.
		this.appId = app_id;
		this.debugEnabled = debugEnabled;
		this.initArgs.put(app_id, initArgs);
		
		log("TAPaywall ta_initPaywall 0");
		//recovering stored shared preferences: config, products left, accessed products, user login
		Set<String> keys = this.prefs.getAll().keySet();
		Iterator<String> itr = keys.iterator();
		String key;
		String keyval;
		while (itr.hasNext()) {
			key = itr.next();
			log("TAPaywallDebug TaMeteredPaywall constructor preference key="+key);
			
			// Expire keys are matched first and only logged, so their date text is never parsed as
			// JSON.
			if (key.contains(PREF_PRODUCTS_LEFT_EXPIRE_PREFIX)) {
				log("TAPaywall TaMeteredPaywallConstructor TA_PREF_PROD_LEFT_EXPIRE_DATE key="+key);
			} else if (key.contains(PREF_ACCESSED_EXPIRE_PREFIX)) {
				log("TAPaywall TaMeteredPaywallConstructor TA_PREF_ACCESSED_EXPIRE_DATE key="+key);
			} else if (key.contains(PREF_PAYWALL_CONFIG_PREFIX)) {
				log("TAPaywallDebug TaMeteredPaywall constructor TA_PREF_CONFIG key");
				
				try {
					JSONObject currentValue = new JSONObject(this.prefs.getString(key, ""));
					this.configs.put(key.replace(PREF_PAYWALL_CONFIG_PREFIX, ""), currentValue);
				} catch (JSONException e) {
					log("TAPaywallDebug exception when loading sharedpref key="+key);
					e.printStackTrace();
				}
			} else if (key.contains(PREF_ACCESSED_PRODUCTS_PREFIX)) {
				//PREF_ACCESSED_PRODUCTS_PREFIX is contained also in PREF_ACCESSED_EXPIRE_PREFIX
				//so the order of the checks matters
				log("TAPaywallDebug TaMeteredPaywall constructor TA_PREF_ACCESSED_PROD key");
				
				try {
					keyval = this.prefs.getString(key, "");
					log("TAPaywallDebug TaMeteredPaywall constructor keyval="+keyval);
					
					JSONArray currentValue = null;
					// An empty stored array text maps to a null entry, which validateContent and
					// onValidationReceived read as no accessed ACIs.
					if (!keyval.equals("")) {
						log("TAPaywallDebug TaMeteredPaywall constructor trying to create new jsonarray");
						currentValue = new JSONArray(keyval);
					}
					this.accessedProducts.put(key.replace(PREF_ACCESSED_PRODUCTS_PREFIX, ""), currentValue);
				} catch (JSONException e) {
					log("TAPaywallDebug exception when loading sharedpref key="+key);
					e.printStackTrace();
				}
			} else if (key.contains(PREF_PRODUCTS_LEFT_PREFIX)) {
				//PREF_PRODUCTS_LEFT_PREFIX is contained also in PREF_PRODUCTS_LEFT_EXPIRE_PREFIX
				//so the order of the checks matters
				log("TAPaywallDebug TaMeteredPaywall constructor TA_PREF_PROD_LEFT key");
				
				try {
					JSONObject prodLeft = new JSONObject(this.prefs.getString(key, ""));
					log("TAPaywallDebug prodLeft="+prodLeft.toString()+"key="+key.replace("TA_PREF_PROD_LEFT", ""));
					this.productsLeft.put(key.replace(PREF_PRODUCTS_LEFT_PREFIX, ""), prodLeft);
				} catch (JSONException e) {
					log("TAPaywallDebug exception when loading sharedpref key="+key);
					e.printStackTrace();
				}
			} else if (key.contains(PREF_USER_LOGIN_PREFIX)) {
				log("TAPaywallDebug TaMeteredPaywall constructor TA_PREF_USER_LOGIN key");
				try {
					JSONObject userLoginObj = new JSONObject(this.prefs.getString(key, ""));
					this.userLogins.put(key.replace(PREF_USER_LOGIN_PREFIX, ""), userLoginObj);
				} catch (JSONException e) {
					log("TAPaywallDebug exception when loading sharedpref key="+key);
					e.printStackTrace();
				}
			}
		}
		
		//products left are dropped once their expire date has passed
		Date expireDate = null;
		// Counts are restored only when both the value and its expire key exist and the expire
		// date lies in the future. An expire date that has passed, or one that cannot be parsed
		// and is taken as the epoch, leaves a null entry, so setupPaywall seeds fresh counts once
		// the config arrives.
		if (this.prefs.contains(PREF_PRODUCTS_LEFT_PREFIX + app_id) 
				&& this.prefs.contains(PREF_PRODUCTS_LEFT_EXPIRE_PREFIX + app_id)) {
			
			log("TAPaywall ta_initPaywall 1");
			String prodLeftKeyVal = this.prefs.getString(PREF_PRODUCTS_LEFT_PREFIX + app_id, "");
			String prodLeftExpireKeyVal = this.prefs.getString(PREF_PRODUCTS_LEFT_EXPIRE_PREFIX + app_id, "");
			
			if (!prodLeftExpireKeyVal.equals("")) {
				log("TAPaywall ta_initPaywall 2");
				try {
					log("TAPaywall ta_initPaywall 3");
					expireDate = this.dateFormat.parse(prodLeftExpireKeyVal);
				} catch (Exception e) {
					log("TAPaywall ta_initPaywall 4");
					expireDate = new Date(0);
				}
				log("TAPaywall ta_initPaywall 5");
				if (!prodLeftKeyVal.equals("") && expireDate.after(new Date())) {
					try {
						log("TAPaywall ta_initPaywall 6");
						this.productsLeft.put(app_id, new JSONObject(prodLeftKeyVal));
					} catch (JSONException e) {
						log("TAPaywall ta_initPaywall 7");
						e.printStackTrace();
					}
				} else {
					//expired
					log("TAPaywall ta_initPaywall 8");
					// A null entry marks expired counts. Until setProductsLeft refills it,
					// validateContent returns ERROR_UNKNOWN for this app.
					this.productsLeft.put(app_id, null);
				}
			} else {
				log("TAPaywall ta_initPaywall 9");
				this.productsLeft.put(app_id, null);
			}
		} else {
			//nothing previously stored
			log("TAPaywall ta_initPaywall 9.1");
			
			// putString with a null value removes the key, so both entries are cleared together.
			// The next storeProductsLeft then writes a new expire date.
			this.prefsEditor.putString(PREF_PRODUCTS_LEFT_PREFIX + app_id, null);
			this.prefsEditor.putString(PREF_PRODUCTS_LEFT_EXPIRE_PREFIX + app_id, null);
			this.prefsEditor.commit();
		}
		
		//same procedure as above for accessed products
		if (this.prefs.contains(PREF_ACCESSED_PRODUCTS_PREFIX + app_id) 
				&& this.prefs.contains(PREF_ACCESSED_EXPIRE_PREFIX + app_id)) {
			
			log("TAPaywall ta_initPaywall 10");
			String accessedKeyVal = this.prefs.getString(PREF_ACCESSED_PRODUCTS_PREFIX + app_id, "");
			String accessedExpireKeyVal = this.prefs.getString(PREF_ACCESSED_EXPIRE_PREFIX + app_id, "");
		
			if (!accessedExpireKeyVal.equals("")) {
				
				log("TAPaywall ta_initPaywall 11");
				try {
					log("TAPaywall ta_initPaywall 12");
					expireDate = this.dateFormat.parse(accessedExpireKeyVal);
				} catch (Exception e) {
					log("TAPaywall ta_initPaywall 13");
					expireDate = new Date(0);
				}
				// An accessed list past its one-day expiry is dropped, so validateContent sends
				// its ACIs to the server again and they count against the products left once more.
				if (!accessedKeyVal.equals("") && expireDate.after(new Date())) {
					try {
						log("TAPaywall ta_initPaywall 14");
						this.accessedProducts.put(app_id, new JSONArray(accessedKeyVal));
					} catch (JSONException e) {
						log("TAPaywall ta_initPaywall 15");
						e.printStackTrace();
					}
				} else {
					log("TAPaywall ta_initPaywall 16");
					this.accessedProducts.put(app_id, null);
				}
				
				log("TAPaywall ta_initPaywall 17");
			} else {
				log("TAPaywall ta_initPaywall 18");
				this.accessedProducts.put(app_id, null);
			}
		} else {
			//nothing previously stored
			log("TAPaywall ta_initPaywall 22");
			
			// Clearing both keys lets the next storeAccessedProducts start a new one-day period.
			this.prefsEditor.putString(PREF_ACCESSED_PRODUCTS_PREFIX + app_id, null);
			this.prefsEditor.putString(PREF_ACCESSED_EXPIRE_PREFIX + app_id, null);
			this.prefsEditor.commit();
		}
		
		//restores the last stored user login
		log("TAPaywall ta_initPaywall 19");
		// An absent login reads as the empty string, whose JSON parse fails and leaves a null
		// login; setupPaywall then creates an UNREGISTERED one.
		String userLoginKeyVal = this.prefs.getString(PREF_USER_LOGIN_PREFIX + app_id, "");
		try {
			log("TAPaywall ta_initPaywall 20 userLoginRaw="+userLoginKeyVal);
			this.userLogins.put(app_id, new JSONObject(userLoginKeyVal));
		} catch (JSONException e) {
			log("TAPaywall ta_initPaywall 21");
			this.userLogins.put(app_id, null);
		}
		
		//drops the previous config so that the requested one replaces it
		log("TAPaywall ta_initPaywall 23");
		if (this.configs != null) {
			log("TAPaywall ta_initPaywall 38");
			if (this.configs.get(app_id) != null) {
				this.configs.remove(app_id);
			}
		}
		
		log("TAPaywall ta_initPaywall 39");
		
		// The config request carries only the machine id. onConfigReceived keys the config by the
		// app_id named in the reply, not by this argument.
		String configURL = "http://" + app_id + this.domain + "/" + this.scriptName + "?service=get_config&" +"ta_MACHINE_ID="+this.machineId;
		// fetchAsync returns at once and the reply is handled later, so the value returned below
		// never reflects the config outcome.
		new PaywallRequest(0).fetchAsync(configURL);
		// STATUS_OK here only means the request was sent. If restored counts exist,
		// validateContent reads this value as config not handled: non-strict calls are let through
		// and strict calls get an error, until onConfigReceived raises it to STATUS_PRODUCTS_LEFT.
		this.initStatus.put(app_id, StatusCodes.STATUS_OK);
		
		log("TAPaywall ta_initPaywall 44");
		return this.initStatus.get(app_id);
		
	}
	
	/**
	 * Handles the config json requested by initPaywall
	 * @param configJSON
	 */
	void onConfigReceived(JSONObject configJSON) {
		// A null reply leaves initStatus at STATUS_OK. It only reports ERROR_UNKNOWN to the
		// listener, for the last initialised app.
		if (configJSON == null) {
			log("TAPaywallDebug ta_receiveConfigJSON reached config=null");
			
			String[] currentArgs = null;
			try {
				currentArgs = this.initArgs.get(this.appId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (this.listener != null && this.notificationsEnabled) {
				this.listener.ta_onInitPaywallError(StatusCodes.ERROR_UNKNOWN, this.appId, currentArgs);
			}
		} else {
			log("TAPaywallDebug ta_receiveConfigJSON reached config!=null");
			int status = -1;
			try {
				log("TAPaywallDebug ta_receiveConfigJSON -1");
				// The outcome is read from error.status; a missing error object or status counts
				// as ERROR_UNKNOWN.
				JSONObject error = configJSON.getJSONObject("error");
				status = error.getInt("status");
				log("TAPaywallDebug ta_receiveConfigJSON -1.1");
			} catch (JSONException e) {
				log("TAPaywallDebug ta_receiveConfigJSON -1.2");
				e.printStackTrace();
				status = StatusCodes.ERROR_UNKNOWN;
			}
			
			if (status == StatusCodes.STATUS_OK) {
				log("TAPaywallDebug ta_receiveConfigJSON 1");
				try {
					// Everything below is keyed by the app_id in the reply, so a reply naming
					// another app updates that app's config, counts and login.
					String appid = configJSON.getString("app_id");
					JSONObject outcome = configJSON.getJSONObject("outcome");
					this.configs.put(appid, outcome); 
					log("TAPaywallDebug ta_receiveConfigJSON 2");
					/*
					 * store config JSONObject into shared preferences
					 */
					storeConfig(appid, outcome);
					
					/*
					 * configure paywall, request user validation and manage popups
					 */
					setupPaywall(appid);
					
					log("TAPaywallDebug ta_receiveConfigJSON 3");
					
					// Value 1 marks the config as handled, and from then on validateContent runs
					// the rule checks for this app.
					this.initStatus.put(appid, StatusCodes.STATUS_PRODUCTS_LEFT);

					String[] currentArgs = null;
					try {
						currentArgs = this.initArgs.get(appid);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// This call is made whatever notificationsEnabled is and without a null check,
					// unlike the error callbacks.
					this.listener.ta_onInitPaywallSuccess(appid, currentArgs);
					
					log("TAPaywallDebug ta_receiveConfigJSON 4");
					
				} catch (JSONException e) {
					log("TAPaywallDebug ta_receiveConfigJSON 5");
					// A malformed outcome is recorded under the last initialised app, with no
					// listener callback.
					this.initStatus.put(this.appId, StatusCodes.ERROR_UNKNOWN);
					e.printStackTrace();
				}
			} else {
				// Only cancel (-1) and timeout (-2) keep their codes in initStatus. Any other
				// server status, e.g. -3, is stored as ERROR_UNKNOWN, while the listener below
				// still gets the raw status.
				if (status == StatusCodes.ERROR_CANCELLED) {
					log("TAPaywallDebug ta_receiveConfigJSON 9");
					this.initStatus.put(this.appId, StatusCodes.ERROR_CANCELLED);
				} else if (status == StatusCodes.ERROR_TIMEOUT) {
					log("TAPaywallDebug ta_receiveConfigJSON 10");
					this.initStatus.put(this.appId, StatusCodes.ERROR_TIMEOUT);
				} else {
					log("TAPaywallDebug ta_receiveConfigJSON 11");
					this.initStatus.put(this.appId, StatusCodes.ERROR_UNKNOWN);
				}
				
				log("TAPaywallDebug ta_receiveConfigJSON 12");
				
				String[] currentArgs = null;
				try {
					currentArgs = this.initArgs.get(this.appId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (this.listener != null && this.notificationsEnabled) {
					this.listener.ta_onInitPaywallError(status, this.appId, currentArgs);
				}
			}
		}		
	}
	
	/**
	 * Applies the config flags for the app. A stored registered login is then validated on the
	 * server; for an unregistered login the login form is shown when credentials are stored. With
	 * no current counts, the welcome popup is shown and counts are seeded from the config. Expects
	 * configs to hold the app's config, which onConfigReceived puts just before calling this.
	 */
	private void setupPaywall(String app_id) {
		JSONObject configJSON = null;
		JSONObject userLoginJSON = null;
		JSONObject prodLeftJSON = null;
		try {
			configJSON = this.configs.get(app_id);
			
			prodLeftJSON = this.productsLeft.get(app_id);
			// paywallDisabled is shared by all apps and changes only when a config carries
			// disable_paywall: e.g. 1 sets it, 0 clears it, and a config without the key leaves
			// the value from an earlier config.
			if (configJSON.has("disable_paywall")) {
				this.paywallDisabled = configJSON.getInt("disable_paywall") > 0 ? true : false;
			}
			
			// A disabled paywall returns before the login and count steps, so no user validation,
			// welcome popup or seeding happens, and the counts may stay null.
			if (this.paywallDisabled) {
				//paywall is disabled, don't parse others
				return;
			} else {
				// Each flag is true for a value above zero. A missing key throws, and this flag
				// and the ones after it keep their previous values while the method goes on.
				this.showWelcomePopup = configJSON.getInt("show_welcome_popup") > 0 ? true : false;
				this.showFirstProductsLeftPopup = configJSON.getInt("show_first_products_left_popup") > 0 ? true : false;
				this.showLatestProductsLeftPopup = configJSON.getInt("show_latest_products_left_popup") > 0 ? true : false;
				this.showPaywall = configJSON.getInt("show_paywall") > 0 ? true : false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		log("TAPaywall ta_setupPaywall 1");
		
		if (this.userLogins != null) {
			log("TAPaywall ta_setupPaywall 2");
			//null when no previous user login is stored
			userLoginJSON = this.userLogins.get(app_id);
		}
		
		log("TAPaywall ta_setupPaywall 3");
		if (userLoginJSON == null) {
			log("TAPaywall ta_setupPaywall 4");
			//no stored user login, the user starts as unregistered
			userLoginJSON = new JSONObject();
			try {
				log("TAPaywall ta_setupPaywall 5");
				userLoginJSON.put("subscription", "UNREGISTERED");
				// The new login is kept in memory and stored, so later logout and validation reads
				// find a subscription key.
				this.userLogins.put(app_id, userLoginJSON);
				storeUserLogin(app_id,userLoginJSON);
			} catch (JSONException e) {
				log("TAPaywall ta_setupPaywall 6");
				e.printStackTrace();
				storeUserLogin(app_id,null);
			}
		} else {
			log("TAPaywall ta_setupPaywall 7");
			//userLoginJSON contains the user login stored from a previous opening of the app
			String userSubscription = "";
			try {
				userSubscription = userLoginJSON.getString("subscription");
			} catch (JSONException e) {
				log("TAPaywall ta_setupPaywall 7.1");
				userSubscription = "UNREGISTERED";
			}
			
			// A registered login is checked by a server request. In the unregistered branch the
			// boolean result is ignored; the call's only effect here is the login form popup.
			if (!userSubscription.equals("UNREGISTERED")) {
				//registered user: validate it on the server
				requestUserValidation(app_id, userLoginJSON);
			} else {
				//unregistered user: show the login form when credentials are stored
				hasStoredCredentials(app_id);
			}
		}
		
		log("TAPaywall ta_setupPaywall 8");
		// Null counts mean none were restored or they expired. Seeding happens whether or not the
		// welcome popup is enabled.
		if (prodLeftJSON == null) {
			if (this.showWelcomePopup) {
				Hashtable<String, String> userDetails = new Hashtable<String, String>();
				userDetails.put("app_id", app_id);
				// userLoginJSON is never null here: it was either loaded or created above.
				if (userLoginJSON.has("user")) {
					try {
						userDetails.put("user", userLoginJSON.getString("user"));
					} catch (JSONException e) {
					}
				}
				if (this.notificationsEnabled) {
					intentPaywallPopup(0, userDetails);
				}
				
			}
			setProductsLeft(app_id);
		}
		
	}
	
	/**
	 * Clears the stored config, fetches a new one synchronously on the calling thread and runs the
	 * full config handling. A session expiry therefore leads back through setupPaywall, with its
	 * popups and user validation, before the caller continues.
	 */
	private void resetPaywall(String app_id) {
		log("TAPaywall ta_resetPaywall 0 app_id="+app_id);
		this.configs.remove(MeteredPaywall.PREF_PAYWALL_CONFIG_PREFIX + app_id);
		this.prefsEditor.remove(MeteredPaywall.PREF_PAYWALL_CONFIG_PREFIX + app_id);
		this.prefsEditor.commit();
		
		PaywallRequest pr = new PaywallRequest(0);
		String configURL = "http://" + app_id + this.domain + "/" + this.scriptName + "?service=get_config&" +"ta_MACHINE_ID="+this.machineId;
		
		log("TAPaywallDebug ta_resetPaywall requesting new Config JSON from url="+configURL);
		// fetch blocks until the reply arrives. A null result still goes to onConfigReceived,
		// which reports ERROR_UNKNOWN.
		JSONObject configJSON = pr.fetch(configURL);		
		log("TAPaywall ta_resetPaywall rxed configJSON="+ (configJSON==null?"null":configJSON.toString()));
		
		//the config is requested synchronously, so it is handled right here
		onConfigReceived(configJSON);
	}
	
	/**
	 * Sends a user_validate request only for a login whose subscription is set and is not
	 * UNREGISTERED. An empty or absent subscription counts as UNREGISTERED and sends nothing.
	 */
	private void requestUserValidation(String app_id, JSONObject userLoginJSON) {
		log("TAPaywall ta_initPaywall 30");
		String userSubscription = "";
		try {
			log("TAPaywall ta_initPaywall 31 userLogin="+userLoginJSON.toString());
			userSubscription = userLoginJSON.getString("subscription");
		} catch (JSONException e) {
			log("TAPaywall ta_initPaywall 32");
			e.printStackTrace();
			userSubscription = "UNREGISTERED";
		}
		
		if (userSubscription == null || userSubscription.equals(""))
			userSubscription = "UNREGISTERED";
		
		if (!userSubscription.equals("UNREGISTERED")) {
			
			log("TAPaywall ta_initPaywall 33");
			String user = ""; 
			try {
				log("TAPaywall ta_initPaywall 34 userLogin="+(userLoginJSON==null?"null":userLoginJSON.toString()));
				user = userLoginJSON.getString("user");
			} catch (JSONException e) {
				log("TAPaywall ta_initPaywall 35");
				user = "";
				e.printStackTrace();
			}
			
			log("TAPaywall ta_initPaywall 36");
			
			// The user name is placed in the query without encoding.
			String data = "ta_MACHINE_ID="+this.machineId + "&user="+ user;
			String mac = "";
			//the request is signed with the session string of the config
			try {
				// Signs the request as the MD5 of md5(data) followed by the config's
				// sessionString, the same scheme used for validate and logout. A missing
				// sessionString throws JSONException and the request goes out with an empty mac.
				mac = md5(md5(data) + this.configs.get(app_id).get("sessionString"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			String userValidationURL = "http://" + app_id + this.domain + "/" + this.scriptName + "?service=user_validate&" +data+"&mac=" + mac;
			new PaywallRequest(2).fetchAsync(userValidationURL);

		}
	}
	
	/**
	 * Sets productsLeft from the thresholds of the config
	 */
	private void setProductsLeft(String app_id) {
		JSONObject prodLeftJSON = new JSONObject();
		
		log("TAPaywallDebug ta_setProductsLeft() app_id = " + app_id);
		
		try {
			JSONObject configJSON = this.configs.get(app_id);
			// subscription_types lists the config objects that map product type to allowance. E.g.
			// ["UNREGISTERED","REGISTERED"] with UNREGISTERED {"article":5} yields counts
			// {"UNREGISTERED":{"article":5},...}. A missing array throws and nothing is stored.
			JSONArray subscriptionTypes = configJSON.getJSONArray("subscription_types");
			
			String currentSubscriptionType = "";
			JSONObject productTypeThresholds = null;
			JSONObject productTypeThresholdsClone = null;
			
			log("TAPaywall ta_setProductsLeft configJSON"+(configJSON==null?"==":"!=")+"null"+" subscriptionTypes"+(subscriptionTypes==null?"==":"!=")+"null");
			if (subscriptionTypes != null) {
				for (int i=0; i < subscriptionTypes.length(); i++) {
					currentSubscriptionType = subscriptionTypes.getString(i);
					productTypeThresholds = configJSON.getJSONObject(currentSubscriptionType);
					//deep copy
					productTypeThresholdsClone = new JSONObject(productTypeThresholds.toString());
					
					log("TAPaywallDebug ta_setProductsLeft i="+i+" currentSubscriptionType="
							+currentSubscriptionType+" productTypeThresholds="+(productTypeThresholdsClone==null?"null":productTypeThresholdsClone.toString()));
					
					prodLeftJSON.put(currentSubscriptionType, productTypeThresholdsClone);
				}
				
				log("TAPaywallDebug ta_setProductsLeft storing products left json="+prodLeftJSON.toString());
				// Replaces any existing counts for the app, so every listed type starts again from
				// its threshold.
				this.productsLeft.put(app_id, prodLeftJSON);
				/*
				 * storing productsLeft to shared preferences
				 */
				storeProductsLeft(app_id, prodLeftJSON);
			} else {
				log("TAPaywall ta_setProductsLeft could not read subscriptionTypes, returning without setting anything");
			}
		} catch (JSONException e) {
			log("TAPaywall ta_setProductsLeft exception");
			e.printStackTrace();
		}
	}
	
	/**
	 * Warning: do not call from UI thread
	 * @param userValidationJSON
	 */
	void onUserValidationReceived(JSONObject userValidationJSON) {
		//userValidation can be null
		log("TAPaywall ta_receiveUserValidationJSON userValidation="+(userValidationJSON==null?"null":userValidationJSON.toString()));
		if (userValidationJSON == null) {
			log("TAPaywall ta_receiveUserValidationJSON reached with null JSON");
		} else {
			JSONObject error = null;
			JSONObject outcome = null;
			int status = -1;
			String appId = "";
			boolean isLogged = false;
			try {
				log("TAPaywall ta_receiveUserValidationJSON 1");
				// An unreadable app_id becomes the empty string, and all later lookups use that
				// key.
				appId = userValidationJSON.getString("app_id");
			} catch (JSONException e) {
				log("TAPaywall ta_receiveUserValidationJSON 2");
				e.printStackTrace();
				appId = "";
			}
			
			try {
				log("TAPaywall ta_receiveUserValidationJSON 3");
				error = userValidationJSON.getJSONObject("error");
				status = error.getInt("status");
			} catch (JSONException e) {
				log("TAPaywall ta_receiveUserValidationJSON 4");
				// Same value as ERROR_UNKNOWN.
				status = Integer.valueOf(-5);
			}
			
			if (status == StatusCodes.STATUS_OK) {
				try {
					log("TAPaywall ta_receiveUserValidationJSON 5");
					outcome = userValidationJSON.getJSONObject("outcome");
					// A missing outcome or isLogged counts as not logged in.
					isLogged = outcome.getBoolean("isLogged");
				} catch (Exception e) {
					log("TAPaywall ta_receiveUserValidationJSON 6");
					e.printStackTrace();
					isLogged = false;
				}
				
				if (!isLogged) {
					log("TAPaywall ta_receiveUserValidationJSON 7");
					
					//without stored credentials the user goes back to unregistered
					if (!hasStoredCredentials(appId)) {
						// Expects a login for the app, which setupPaywall has always put in place
						// before it requests validation.
						JSONObject oldUserLogin = this.userLogins.get(appId);
						try {
							oldUserLogin.put("subscription", "UNREGISTERED");
						} catch (JSONException e) {
							log("TaMeteredPaywall: error while updating the user login!");
							e.printStackTrace();
						}
						
						this.userLogins.put(appId, oldUserLogin);
						storeUserLogin(appId, oldUserLogin);
						
						log("TaMeteredPaywall: user login updated! " + oldUserLogin);
					}
				}
				
			} else if (status == Integer.valueOf(-4).intValue()) {
				log("TAPaywall ta_receiveUserValidationJSON 11");
				resetPaywall(appId);
			}
			
			log("TAPaywall ta_receiveUserValidationJSON 12");
			//getting the current products left
			JSONObject prodLeftJSON = this.productsLeft.get(appId);
			
			// Same seeding as in setupPaywall, for counts still missing after the reply.
			// logoutStatus is set to STATUS_OK only when the welcome popup branch runs.
			if (prodLeftJSON == null) {
				log("TAPaywall ta_receiveUserValidationJSON 13");
				if (this.showWelcomePopup) {
					log("TAPaywall ta_receiveUserValidationJSON 14");
					
					Hashtable<String, String> userDetails = new Hashtable<String, String>();
					userDetails.put("app_id", appId);
					JSONObject oldUserLogin = this.userLogins.get(appId);
					if (oldUserLogin.has("user")) {
						try {
							userDetails.put("user", oldUserLogin.getString("user"));
						} catch (JSONException e) {
						}
					}
					if (this.notificationsEnabled) {
						intentPaywallPopup(0, userDetails);
					}
					this.logoutStatus.put(appId, StatusCodes.STATUS_OK);
				}
				log("TAPaywall ta_receiveUserValidationJSON 15");
				setProductsLeft(appId);
			}
			log("TAPaywall ta_receiveUserValidationJSON 16");
		}		
	}
	
	/**
	 * Decides whether an ACI may be shown and returns the status stored for it: STATUS_VALID (2),
	 * STATUS_PAYWALL (1), STATUS_OK (0) while a non-strict server check is unanswered, or an
	 * error. Each returning path records a validation entry with strict_mode, login_screen and
	 * status, so later handlers can replay the check with the same flags. In strict mode the
	 * server call and its handling run on the calling thread before returning.
	 */
	public int validateContent(String app_id, String aci, boolean strictMode, boolean loginScreen, String[] validationArgs) throws JSONException {
		JSONObject validation = new JSONObject();
	
		JSONObject configJSON = this.configs.get(app_id);
		JSONArray accessedProductsArray = this.accessedProducts.get(app_id);
		JSONObject prodLeftJSON = this.productsLeft.get(app_id);
		
		log("TAPaywall ta_validateContent ACI before URL Decode="+aci);
		
		// ACIs are stored and compared in decoded form, e.g. news%2F1 becomes news/1, so the
		// encoded and plain forms of one ACI share an entry.
		aci = URLDecoder.decode(aci);
		
		log("TAPaywall ta_validateContent ACI after URL Decode="+aci);

		validation.put("strict_mode", strictMode);
		validation.put("login_screen", loginScreen);
		
		//keeps the caller's arguments per ACI for the asynchronous callbacks
		if (validationArgs != null) {
			Map<String, String[]> currentValidationArgs = null;
			try {
				currentValidationArgs = this.validationArgs.get(app_id);
			} catch (Exception e) {
				currentValidationArgs = new HashMap<String, String[]>();
				e.printStackTrace();
			}
			if (currentValidationArgs == null) {
				currentValidationArgs = new HashMap<String, String[]>();
			}
			// Later calls for the same ACI with null args keep the earlier args, which the reply
			// handlers pass back to the listener.
			currentValidationArgs.put(aci, validationArgs);
			this.validationArgs.put(app_id, currentValidationArgs);
		}
			
		//products left are null until the config has been received
		if (prodLeftJSON == null) {
			log("TAPaywallDebug ta_validateContent productsLeft == null so returning failed validation");
			validation.put("status", StatusCodes.ERROR_UNKNOWN);
			
			Map<String, JSONObject> validatedACIs = this.validations.get(app_id);
			if (validatedACIs == null) {
				validatedACIs  = new HashMap<String,JSONObject>();
			}
			validatedACIs.put(aci, validation);
			this.validations.put(app_id, validatedACIs);
			
			if (this.listener != null && this.notificationsEnabled) {
				this.listener.ta_onValidationError(StatusCodes.ERROR_UNKNOWN, app_id, aci, validationArgs);
			}
			
			return StatusCodes.ERROR_UNKNOWN;
		} else if (this.initStatus.get(app_id) != StatusCodes.STATUS_OK) {
			log("TAPaywallDebug ta_validateContent 1");
			if (this.paywallDisabled) {
				//Paywall is disabled for this app, every content is valid
				log("TAPaywallDebug ta_validateContent 3");
				validation.put("status", StatusCodes.STATUS_VALID);
				
				Map<String, JSONObject> validatedACIs = this.validations.get(app_id);
				if (validatedACIs == null) {
					validatedACIs  = new HashMap<String,JSONObject>();
				}
				validatedACIs.put(aci, validation);
				this.validations.put(app_id, validatedACIs);
				
				if (this.listener != null && this.notificationsEnabled) {
					this.listener.ta_onValidationSuccess(app_id, aci, validationArgs);
				}
				
				return StatusCodes.STATUS_VALID;
			} else if(accessedProductsArray != null) {
				log("TAPaywallDebug ta_validateContent 2 ACI="+aci);
				boolean isAccessed = false;
				
				// Matching is exact string equality on decoded ACIs.
				for(int i=0; i < accessedProductsArray.length(); i++) {
					log("TAPaywallDebug ta_validateContent 2.1 product="+accessedProductsArray.get(i)+" ACI="+aci);
					if (accessedProductsArray.get(i).equals(aci)) {
						log("TAPaywallDebug ta_validateContent 2.2 product is already accessed");
						isAccessed = true;
						break;
					}
				}
				
				//already accessed ACIs are valid
				if(isAccessed) {
					log("TAPaywallDebug ta_validateContent 3");
					validation.put("status", StatusCodes.STATUS_VALID);
					
					Map<String, JSONObject> validatedACIs = this.validations.get(app_id);
					if (validatedACIs == null) {
						validatedACIs  = new HashMap<String,JSONObject>();
					}
					validatedACIs.put(aci, validation);
					this.validations.put(app_id, validatedACIs);
					
					if (this.listener != null && this.notificationsEnabled) {
						this.listener.ta_onValidationSuccess(app_id, aci, validationArgs);
					}
					
					return StatusCodes.STATUS_VALID;
					
				}
			} else {
				// A null list, e.g. after expiry, is replaced by an empty one placed in the map,
				// so onValidationReceived appends to this same array.
				accessedProductsArray = new JSONArray();
				this.accessedProducts.put(app_id, accessedProductsArray);
				
				log("TAPaywallDebug ta_validateContent 4");
			}
			
			log("TAPaywallDebug ta_validateContent 5");
			//ACI has not been previously accessed
			
			//parsing ACI into productType
			JSONObject products_rules = configJSON.getJSONObject("products_rules");
			JSONArray current_rules = products_rules.getJSONArray("rules");
			String productType = getProductType(aci, current_rules, app_id);
			if (productType == null) {
				productType = "";
			}
			
			log("TAPaywallDebug ta_validateContent 6 productType=" + (productType==null?"null":productType));
			String freeProductType = configJSON.getString("free_product_type");
			
			// Content whose rule type equals free_product_type is valid without a server call and
			// is never added to the accessed list, so it does not use up the count.
			if(!productType.equals(freeProductType)) {
				//not a free product: the server validates it
				log("TAPaywallDebug ta_validateContent 7");
				JSONObject userLoginJSON = this.userLogins.get(app_id);
				
				log("TAPaywallDebug ta_validateContent8 productsLeft="+prodLeftJSON.toString()+ " userLogin="+(userLoginJSON==null?"null":userLoginJSON.toString()));
				
				// The ACI is URL-encoded in the request while productType is sent as is.
				// onValidationReceived reads ACI and app_id back from the reply.
				String data = "ta_MACHINE_ID="+ this.machineId + "&ACI="+ URLEncoder.encode(aci) +"&productType=" + productType;
				String md5 = md5(md5(data) + this.configs.get(app_id).get("sessionString"));
				
				String url = "http://" + app_id +  this.domain + "/" + this.scriptName + "?service=validate&" + data + "&mac=" + md5;
				
				log("TAPaywallDebug ta_validateContent 9 url="+url);
				
				// Status 0 marks a server check in flight. A non-strict caller gets 0 back and
				// learns the outcome only through the listener.
				validation.put("status", StatusCodes.STATUS_OK);
				
				Map<String, JSONObject> validatedACIs = this.validations.get(app_id);
				if (validatedACIs == null) {
					validatedACIs = new HashMap<String, JSONObject>();
				}
				validatedACIs.put(aci, validation);
				this.validations.put(app_id, validatedACIs);
				
				if(!strictMode) {
					log("TAPaywallDebug ta_validateContent 10");
					//if strict mode is set to false then the app does not wait for validation
					new PaywallRequest(1).fetchAsync(url);
				} else {
					log("TAPaywallDebug ta_validateContent 13");
					// Blocks on the calling thread. onValidationReceived updates the same
					// validation object, so the status returned below is the server outcome, e.g.
					// 2 for a reply with productsLeft 3.
					JSONObject liveJSONParsed = new PaywallRequest(1).fetch(url); 
					onValidationReceived(liveJSONParsed);
				}
			} else {
				log("TAPaywallDebug ta_validateContent 14");
				
				//free product
				validation.put("status", StatusCodes.STATUS_VALID);
				
				Map<String, JSONObject> validatedACIs = this.validations.get(app_id);
				if (validatedACIs == null) {
					validatedACIs = new HashMap<String, JSONObject>();
				}
				validatedACIs.put(aci, validation);
				this.validations.put(app_id, validatedACIs);
				
				if (this.listener != null && this.notificationsEnabled) {
					this.listener.ta_onValidationSuccess(app_id, aci, validationArgs);
				}
			}
		} else {
			log("TAPaywallDebug ta_validateContent 14");
			
			// Config not yet handled: non-strict callers are let through and strict callers get
			// ERROR_UNKNOWN, with no server call and no change to the counts.
			if (!strictMode) {
				log("TAPaywallDebug ta_validateContent 15");
				validation.put("status", StatusCodes.STATUS_VALID);
				Map<String, JSONObject> validatedACIs = this.validations.get(app_id);
				if (validatedACIs == null) {
					validatedACIs = new HashMap<String, JSONObject>();
				}
				validatedACIs.put(aci, validation);
				this.validations.put(app_id, validatedACIs);
				
				if (this.listener != null && this.notificationsEnabled) {
					this.listener.ta_onValidationSuccess(app_id, aci, validationArgs);
				}
			} else {
				log("TAPaywallDebug ta_validateContent 16");
				validation.put("status", StatusCodes.ERROR_UNKNOWN);
				
				Map<String, JSONObject> validatedACIs = this.validations.get(app_id);
				if (validatedACIs == null) {
					validatedACIs  = new HashMap<String,JSONObject>();
				}
				validatedACIs.put(aci, validation);
				this.validations.put(app_id, validatedACIs);
				
				if (this.listener != null && this.notificationsEnabled) {
					this.listener.ta_onValidationError(StatusCodes.ERROR_UNKNOWN, app_id, aci, validationArgs);
				}
			}
		}
		
		log("TAPaywallDebug ta_validateContent 17 returning "+this.validations.get(app_id).get(aci).getInt("status"));
		
		// Read back from the map rather than the local object because a strict check may have
		// replaced the entry, e.g. through the revalidation after a session expiry.
		return this.validations.get(app_id).get(aci).getInt("status");
	}
	
	/**
	 * Handles the validation json requested by validateContent
	 * @param validationJSON
	 * @throws JSONException 
	 */
	void onValidationReceived(JSONObject validationJSON) throws JSONException {
		log("TAPaywallDebug ta_receiveValidation 0 validation="+(validationJSON==null?"null":validationJSON.toString()));
		
		// A reply without ACI makes getString throw JSONException out of this method.
		if (validationJSON != null && validationJSON.getString("ACI") != null) {
			String appID = validationJSON.getString("app_id");
			String ACI = URLDecoder.decode(validationJSON.getString("ACI"));
			
			JSONObject configJSON = this.configs.get(appID);
			JSONArray accessedProductsArray = this.accessedProducts.get(appID);
			JSONObject prodLeftJSON = this.productsLeft.get(appID);
			JSONObject userLoginJSON = this.userLogins.get(appID);
			
			//settings
			boolean loginScreen = true;
			// These defaults apply when validateContent left no entry: login screen on, strict
			// mode off.
			boolean strictMode = false;
			try {
				if (this.validations.containsKey(appID) && this.validations.get(appID).containsKey(ACI)) {
					log("TAPaywallDebug ta_receiveValidation 6.1 ACI="+this.validations.get(appID).get(ACI).toString());
					
					if (this.validations.get(appID).get(ACI).has("login_screen")) {
						log("TAPaywallDebug ta_receiveValidation 6.2");
						loginScreen = this.validations.get(appID).get(ACI).getBoolean("login_screen");
					}
					if (this.validations.get(appID).get(ACI).has("strict_mode")) {
						log("TAPaywallDebug ta_receiveValidation 6.2");
						strictMode = this.validations.get(appID).get(ACI).getBoolean("strict_mode");
					}
					
				}
			} catch (Exception e) {
				log("TAPaywallDebug ta_receiveValidation 6.3 exception when checking login screen");
			}
			
			// Expects validateContent to have stored entries for appID. The same JSONObject is
			// updated below, so a strict validateContent sees its new status.
			JSONObject validation = this.validations.get(appID).get(ACI);
			if (validation == null) {
				validation = new JSONObject();
			}
			// Null lists and counts start empty so the reply can still be recorded.
			if (accessedProductsArray == null) {
				accessedProductsArray = new JSONArray();
			} if (prodLeftJSON == null) {
				prodLeftJSON = new JSONObject();
			}
			
			
			JSONObject error = null;
			JSONObject outcome = null;
			int status = -1;
			
			try {
				log("TAPaywallDebug ta_receiveValidation 1");
				error = validationJSON.getJSONObject("error");
				status = error.getInt("status");
				log("TAPaywallDebug ta_receiveValidation 1.1");
			} catch (JSONException e) {
				log("TAPaywallDebug ta_receiveValidation 1.2");
				e.printStackTrace();
				status = -5;
			}
			
			if (status == StatusCodes.STATUS_OK) {
				log("TAPaywallDebug ta_receiveValidation 2");
				outcome = validationJSON.getJSONObject("outcome");
				String productType = outcome.getString("productType");
				
				String productsLeftStr = outcome.getString("productsLeft");
				
				// An unlimited reply adds the ACI to the accessed list without changing any count
				// or opening any popup.
				if(productsLeftStr.equals("unlimited")) {
					//unlimited product
					accessedProductsArray.put(ACI);
					
					this.accessedProducts.put(appID, accessedProductsArray);
					//storing accessed products to local cache
					storeAccessedProducts(appID, accessedProductsArray);
					
					validation.put("status", StatusCodes.STATUS_VALID);
					
					Map<String, String[]> currentValidationArgs = null;
					String[] args = null;
					try {
						if (this.validationArgs.containsKey(appID)) {
							currentValidationArgs = this.validationArgs.get(appID);
							args = currentValidationArgs.get(ACI);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (this.listener != null && this.notificationsEnabled) {
						this.listener.ta_onValidationSuccess(appID, ACI, args);
					}
					
					Map<String, JSONObject> validatedACIs = this.validations.get(appID);
					if (validatedACIs == null) {
						validatedACIs  = new HashMap<String,JSONObject>();
					}
					validatedACIs.put(ACI, validation);
					this.validations.put(appID, validatedACIs);
				} else {
					
					int prodLeftNum;
					// The literal text null means no count; it is treated as -1 and so as
					// paywalled.
					if (!outcome.getString("productsLeft").equals("null")) {
						log("TAPaywallDebug ta_receiveValidation 2.99");
						prodLeftNum = outcome.getInt("productsLeft");
					} else {
						prodLeftNum = -1;
					}
					
					// The server count is the value after this access, so 0 still allows the
					// content and only a negative value hits the paywall.
					if(prodLeftNum >= 0) {
						log("TAPaywallDebug ta_receiveValidation 3");
						// Accessed ACIs are answered locally by validateContent until the list
						// expires, so each ACI draws on the count once per period.
						accessedProductsArray.put(ACI);
						
						this.accessedProducts.put(appID, accessedProductsArray);
						//storing accessed products to local cache
						storeAccessedProducts(appID, accessedProductsArray);
						
						String subscription = "UNREGISTERED";
						try {
							log("TAPaywallDebug ta_receiveValidation 3.1 userLogin="+(userLoginJSON==null?"null":userLoginJSON.toString()));
							
							if (userLoginJSON != null) {
								subscription = userLoginJSON.getString("subscription");
							}
						
						} catch (Exception e) {
							log("TAPaywallDebug ta_receiveValidation 3.2");
							e.printStackTrace();
							subscription = "UNREGISTERED";
						}
						
						if (subscription == null || subscription.equals("")) {
							log("TAPaywallDebug ta_receiveValidation 3.3");
							subscription = "UNREGISTERED";
						}
							
						JSONObject prodLeftJSONWithSubscription = null;
						try {
							log("TAPaywallDebug ta_receiveValidation 3.4 userSubscription="+subscription);
							// Counts are kept per subscription. A subscription absent from the
							// counts falls back to the UNREGISTERED counts, then to an empty
							// object, and the result is written back under the user's own
							// subscription.
							prodLeftJSONWithSubscription = prodLeftJSON.getJSONObject(subscription);
						} catch (JSONException e) {
							log("TAPaywallDebug ta_receiveValidation 3.5");
							e.printStackTrace();
							//falls back to the products left of unregistered users
							try {
								log("TAPaywallDebug ta_receiveValidation 3.6");
								prodLeftJSONWithSubscription = prodLeftJSON.getJSONObject("UNREGISTERED");
							} catch (JSONException e1) {
								e1.printStackTrace();
								log("TAPaywallDebug ta_receiveValidation 3.7");
								prodLeftJSONWithSubscription = new JSONObject();
							}
						}
						
						if (prodLeftJSONWithSubscription == null) {
							log("TAPaywall ta_receiveValidation 3.8"); 
							prodLeftJSONWithSubscription = new JSONObject();
						}
						
						log("TAPaywall ta_receiveValidation 3.9"); 
						
						//update with current value coming from server response
						prodLeftJSONWithSubscription.put(productType, prodLeftNum);
						
						prodLeftJSON.put(subscription, prodLeftJSONWithSubscription);

						//storing updated products left number per product type to local cache
						this.productsLeft.put(appID, prodLeftJSON);
						storeProductsLeft(appID, prodLeftJSON);
						
						// limit is the configured allowance for this subscription and type, and
						// minThreshold is the type's low-count mark. If either key is missing,
						// JSONException leaves the method after the counts and accessed list were
						// saved but before any status or callback.
						int limit = configJSON.getJSONObject(subscription).getInt(productType);
						int minThreshold = configJSON.getJSONObject(productType).getInt("min_threshold");
						
						// The first popup fires on the first counted access: with limit 5 the
						// server returns 4, and 4+1 equals 5. Otherwise the low-count popup fires
						// below minThreshold, e.g. with minThreshold 2 for a count of 1 or 0. When
						// both conditions hold, only the first popup opens.
						if (this.showFirstProductsLeftPopup && ((prodLeftNum+1) == limit)) {
							//productsLeft coming from server is already decremented (for that reason we add one)
							log("TAPaywallDebug ta_receiveValidation 4");
							Hashtable<String, String> userDetails = new Hashtable<String, String>();
							userDetails.put("app_id", appID);
							userDetails.put("ACI", ACI);
							userDetails.put("productsLeft", Integer.toString(prodLeftNum));
							if (userLoginJSON != null && userLoginJSON.has("user")) {
								userDetails.put("user", userLoginJSON.getString("user"));
							}
							if (this.notificationsEnabled) {
								intentPaywallPopup(2, userDetails);
							}
						} else if (this.showLatestProductsLeftPopup 
								&& (prodLeftNum < minThreshold)) {
							log("TAPaywallDebug ta_receiveValidation 5");
							Hashtable<String, String> userDetails = new Hashtable<String, String>();
							userDetails.put("app_id", appID);
							userDetails.put("ACI", ACI);
							userDetails.put("productsLeft", Integer.toString(prodLeftNum));
							if (userLoginJSON != null && userLoginJSON.has("user")) {
								userDetails.put("user", userLoginJSON.getString("user"));
							}
							if (this.notificationsEnabled) {
								intentPaywallPopup(2, userDetails);
							}
						}
						
						validation.put("status", StatusCodes.STATUS_VALID);
						
						Map<String, String[]> currentValidationArgs = null;
						String[] args = null;
						try {
							if (this.validationArgs.containsKey(appID)) {
								currentValidationArgs = this.validationArgs.get(appID);
								args = currentValidationArgs.get(ACI);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if (this.listener != null && this.notificationsEnabled) {
							this.listener.ta_onValidationSuccess(appID, ACI, args);
						}
						
						Map<String, JSONObject> validatedACIs = this.validations.get(appID);
						if (validatedACIs == null) {
							validatedACIs  = new HashMap<String,JSONObject>();
						}
						validatedACIs.put(ACI, validation);
						this.validations.put(appID, validatedACIs);
					} else {
						log("TAPaywallDebug ta_receiveValidation 6");
						// With login_screen or showPaywall off, no popup opens, but the validation
						// still fails with STATUS_PAYWALL.
						if (loginScreen) {
							log("TAPaywallDebug ta_receiveValidation 7");
							if (this.showPaywall) {
								log("TAPaywallDebug ta_receiveValidation 8");
								
								Hashtable<String, String> userDetails = new Hashtable<String, String>();
								userDetails.put("app_id", appID);
								userDetails.put("ACI", ACI);
								// The login is read without a null check here, so a login must
								// exist for the app.
								if (userLoginJSON.has("user")) {
									userDetails.put("user", userLoginJSON.getString("user"));
								}
								if (this.notificationsEnabled) {
									intentPaywallPopup(1, userDetails);
								}
							}
						}
						
						log("TAPaywallDebug ta_receiveValidation 9");
						
						validation.put("status", StatusCodes.STATUS_PAYWALL);
						
						Map<String, JSONObject> validatedACIs = this.validations.get(appID);
						if (validatedACIs == null) {
							validatedACIs  = new HashMap<String,JSONObject>();
						}
						validatedACIs.put(ACI, validation);
						this.validations.put(appID, validatedACIs);
						
						Map<String, String[]> currentValidationArgs = null;
						String[] args = null;
						try {
							if (this.validationArgs.containsKey(appID)) {
								currentValidationArgs = this.validationArgs.get(appID);
								args = currentValidationArgs.get(ACI);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if (this.listener != null && this.notificationsEnabled) {
							this.listener.ta_onValidationFail(appID, ACI, args);
						}
						
						log("TAPaywallDebug ta_receiveValidation 10");
					}
				}
				
			} else {
				log("TAPaywallDebug ta_receiveValidation 11 status="+status);
				
				// Codes that this method keeps pass through unchanged; any other server status,
				// e.g. -7, becomes ERROR_UNKNOWN.
				if (status == StatusCodes.ERROR_CANCELLED) {
					status = StatusCodes.ERROR_CANCELLED;
				} else if (status == StatusCodes.ERROR_TIMEOUT) {
					status = StatusCodes.ERROR_TIMEOUT;
				} else if (status == StatusCodes.SESSION_EXPIRED) {
					status = StatusCodes.SESSION_EXPIRED;
				} else if (status == StatusCodes.ERROR_NOT_FOUND) {
					status = StatusCodes.ERROR_NOT_FOUND;
				} else {
					status = StatusCodes.ERROR_UNKNOWN;
				}
				
				// Session expiry refetches the config and reruns validateContent with the saved
				// flags. Args are passed as null, so the args stored earlier for the ACI stay in
				// place for the reply handler to pass back.
				if (status == Integer.valueOf(-4).intValue()) {
					log("TAPaywall ta_receiveValidation 12");
					
					resetPaywall(appID);
					validateContent(appID, ACI, strictMode, loginScreen, null);
					
					log("TAPaywall ta_receiveValidation 12.1");
				} else {
					log("TAPaywall ta_receiveValidation 13");
					
					validation.put("status", status);
					
					Map<String, JSONObject> validatedACIs = this.validations.get(appID);
					if (validatedACIs == null) {
						validatedACIs  = new HashMap<String,JSONObject>();
					}
					validatedACIs.put(ACI, validation);
					this.validations.put(appID, validatedACIs);
					
					String[] args = null;
					try {
						args = this.validationArgs.get(appID).get(ACI);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (this.listener != null && this.notificationsEnabled) {
						this.listener.ta_onValidationError(status, appID, ACI, args);
					}
					
					log("TAPaywall ta_receiveValidation 14");
				}
				
				
				log("TAPaywallDebug ta_receiveValidation 15");
			}
			
			log("TAPaywallDebug ta_receiveValidation 16");
		} else {
			log("TAPaywallDebug ta_receiveValidation 0.1 validation==null, returning with no action");
		}
		
	}
	
	/**
	 * Starts a logout and returns the logout status. It is -3 when no registered user is stored,
	 * and 0 when the paywall is disabled, the profile popup was opened or a logout request was
	 * sent. The final outcome, 1 on success, is set by onLogoutConfirmationReceived. With
	 * verboseLogout the user profile popup is shown instead of sending a request.
	 */
	public int logout(String app_id, boolean verboseLogout, String[] logoutArgs) {
		log("TAPaywall ta_logout app_id="+app_id+" verboseLogout="+verboseLogout);		
		// Args are kept per app and reused by later callbacks, including the retry after a session
		// expiry; null keeps the previous ones.
		if (logoutArgs != null) {
			this.logoutArgs.put(app_id, logoutArgs);
		}
		
		JSONObject userLoginJSON = null;
		try {
			userLoginJSON = this.userLogins.get(app_id);
			String subscription = userLoginJSON.getString("subscription");
			
			if (subscription == null || subscription.equals("UNREGISTERED")) {
				//not logged in
				this.logoutStatus.put(app_id, -3);
				
				String[] currentArgs = null;
				try {
					currentArgs = this.logoutArgs.get(app_id);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (this.listener != null && this.notificationsEnabled) {
					this.listener.ta_onLogoutError(-3, app_id, currentArgs);
				}
				return -3;
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		String user = null;
		try {
			user = userLoginJSON.getString("user");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		// A missing user reports -3 like an unregistered login; the status is returned through the
		// map at the end.
		if (user == null) {
			this.logoutStatus.put(app_id, -3);
			String[] currentArgs = null;
			try {
				currentArgs = this.logoutArgs.get(app_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (this.listener != null && this.notificationsEnabled) {
				this.listener.ta_onLogoutError(-3, app_id, currentArgs);
			}
		} else {
			
			if (this.paywallDisabled) {
				this.logoutStatus.put(app_id, 0);
				String[] currentArgs = null;
				try {
					currentArgs = this.logoutArgs.get(app_id);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (this.listener != null && this.notificationsEnabled) {
					// A disabled paywall reports through the error callback with code 0 and sends
					// no request.
					this.listener.ta_onLogoutError(0, app_id, currentArgs);
				}
				return 0;
			} else {
				
				if (verboseLogout) {
					//shows the user profile popup
					Hashtable<String, String> userDetails = new Hashtable<String, String>();
					userDetails.put("user", user);
					userDetails.put("app_id", app_id);
					if (this.notificationsEnabled) {
						intentPaywallPopup(3, userDetails);
					}

					this.logoutStatus.put(app_id, 0);
				} else {
					Hashtable<String, String> userDetails = new Hashtable<String, String>();
					userDetails.put("app_id", app_id);
					userDetails.put("user", user);
					
					requestLogout(userDetails);
				}
			}
		}
		
		return this.logoutStatus.get(app_id);
	}
	
	/**
	 * Shows the login form when user and password of the app are stored
	 * @return whether user and password are stored
	 */
	private boolean hasStoredCredentials(String app_id) {
		JSONObject userLoginJSON = null;
		String user = null;
		String password = null;
		
		userLoginJSON = this.userLogins.get(app_id);
		if (userLoginJSON != null) {
			try {
				if (userLoginJSON.has("user")) {
					user = userLoginJSON.getString("user");
				}
				if (userLoginJSON.has("password")) {
					password = userLoginJSON.getString("password");
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}

		// Only null is tested, so an empty string counts as stored: e.g. rememberUser without pwd
		// stores an empty password, and this check still passes.
		boolean storedCredentialsFound = user != null && password != null;
		
		if (storedCredentialsFound) {
			if (this.notificationsEnabled) {
				// The login form popup is given no user details, so its URL carries only the
				// machine id.
				intentPaywallPopup(4, null);
			}
		}
		
		return storedCredentialsFound;
	}
	
	/**
	 * Sends a signed logout request for the user in userDetails and sets the logout status to 0 at
	 * once. A missing app_id or user becomes an empty string, and an ACI, when given, is appended
	 * without encoding.
	 */
	public void requestLogout(Hashtable<String, String> userDetails) {
		String app_id = userDetails.get("app_id");
		String user = userDetails.get("user");
		String aci = userDetails.get("ACI");
		
		
		if (app_id == null) {
			app_id = "";
		}
		if (user == null) {
			user = "";
		}
		
		
		String data = "ta_MACHINE_ID="+this.machineId+"&user="+user;
		if (aci != null) {
			data += "&ACI="+aci;
		}
		
		String mac = "";
		try {
			// Needs a config for app_id; without a sessionString the mac stays empty.
			mac = md5(md5(data) + this.configs.get(app_id).get("sessionString"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		String logoutURL = "http://" + app_id + this.domain + "/" + this.scriptName + "?service=logout" + "&" +data+"&mac="+ mac;
		new PaywallRequest(3).fetchAsync(logoutURL);
		
		this.logoutStatus.put(app_id, 0);
	}
	
	/**
	 * Applies a logout reply. On success the stored login is replaced, the listener is told, the
	 * popup is closed, and an ACI echoed in the reply that is not yet accessed is validated again.
	 * On a session expiry the config is refetched and a verbose logout is retried; other errors
	 * are recorded and reported. Throws JSONException when the reply has no app_id.
	 */
	void onLogoutConfirmationReceived(JSONObject outcome) throws JSONException {
		String app_id = outcome.getString("app_id");
		
		JSONObject error = null;
		// -5 is ERROR_UNKNOWN and stays when error.status cannot be read.
		int status = Integer.valueOf(-5);
		
		try {
			log("TAPaywallDebug ta_receiveLogoutConfirmation 0");
			error = outcome.getJSONObject("error");
			status = error.getInt("status");
			log("TAPaywallDebug ta_receiveLogoutConfirmation 0.1");
		} catch (JSONException e) {
			log("TAPaywallDebug ta_receiveLogoutConfirmation 0.2");
			e.printStackTrace();
			status = -5;
		}
		
		if (status == StatusCodes.STATUS_OK) {
			log("TAPaywallDebug ta_receiveLogoutConfirmation 1");
			
			//sets user profile to unregistered, not logged anymore
			JSONObject newLoggedOutUserLogin = new JSONObject();
			// The new login has a profile key but no subscription, user or password. Remembered
			// credentials are dropped, onValidationReceived and setupPaywall read the login as
			// UNREGISTERED, and a later logout reports -3.
			newLoggedOutUserLogin.put("profile", "UNREGISTERED");
			this.userLogins.put(app_id, newLoggedOutUserLogin);
			storeUserLogin(app_id, newLoggedOutUserLogin);
			
			// 1 marks a confirmed logout; logout itself only records 0 or -3.
			this.logoutStatus.put(app_id, 1);
			String[] currentArgs = null;
			try {
				currentArgs = this.logoutArgs.get(app_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (this.listener != null && this.notificationsEnabled) {
				this.listener.ta_onLogoutSuccess(app_id, currentArgs);
			}
			this.killPaywallPopup();
			
			if (outcome.has("ACI")) {
				String ACI = outcome.getString("ACI");
				if (ACI != null) {
					ACI = URLDecoder.decode(ACI);
					// Membership is checked against the JSON text of the app's accessed list.
					if (!this.accessedProducts.get(app_id).toString().contains(ACI)) {
						//ACI has not been previously accessed, validate it again
						boolean loginScreen = true;
						boolean strictMode = false;
						try {
							if (this.validations.containsKey(app_id) && this.validations.get(app_id).containsKey(ACI)) {
								log("TAPaywallDebug ta_userLoggedIn 3.1 ACI="+this.validations.get(app_id).get(ACI).toString());
								
								if (this.validations.get(app_id).get(ACI).has("login_screen")) {
									log("TAPaywallDebug ta_userLoggedIn 3.2");
									loginScreen = this.validations.get(app_id).get(ACI).getBoolean("login_screen");
								}
								if (this.validations.get(app_id).get(ACI).has("strict_mode")) {
									log("TAPaywallDebug ta_userLoggedIn 3.3");
									strictMode = this.validations.get(app_id).get(ACI).getBoolean("strict_mode");
								}
							}
						} catch (Exception e) {
							log("TAPaywallDebug ta_userLoggedIn 3.4 exception when checking login screen and strict mode");
						}
						
						String[] currentValidationArgs = null;
						try {
							if (this.validationArgs.containsKey(app_id)) {
								currentValidationArgs = this.validationArgs.get(app_id).get(ACI);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							// Revalidates with the flags from the earlier validation and null
							// args, so the args stored for the ACI are kept.
							validateContent(app_id, ACI, strictMode, loginScreen, null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
		} else {
			log("TAPaywallDebug ta_receiveLogoutConfirmation 2 status="+status);
			
			// Session expiry refetches the config and retries as a verbose logout with the saved
			// args, which can open the profile popup and leaves logoutStatus as that retry sets
			// it. The error callback below still runs with -4.
			if (status == StatusCodes.SESSION_EXPIRED) {
				this.logoutStatus.put(app_id, StatusCodes.SESSION_EXPIRED);
				resetPaywall(app_id);
				
				this.logout(app_id, true, this.logoutArgs.get(app_id));
			} else if (status == StatusCodes.ERROR_NOT_FOUND) {
				this.logoutStatus.put(app_id, StatusCodes.ERROR_NOT_FOUND);
			} else if (status == StatusCodes.ERROR_TIMEOUT) {
				this.logoutStatus.put(app_id, status);
			} else if (status == StatusCodes.ERROR_CANCELLED) {
				this.logoutStatus.put(app_id, status);
			} else {
				this.logoutStatus.put(app_id, StatusCodes.ERROR_UNKNOWN);
			}
			
			String[] currentArgs = null;
			try {
				currentArgs = this.logoutArgs.get(app_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (this.listener != null && this.notificationsEnabled) {
				this.listener.ta_onLogoutError(status, app_id, currentArgs);
			}
		}
	}
	
	/**
	 * Stores user and the pwd entry as password in the app's login, keeping its other keys such as
	 * subscription, and persists the login. Missing values are stored as empty strings.
	 */
	public void rememberUser(Hashtable<String, String> userDetails) {
		String app_id = userDetails.get("app_id");
		String user = userDetails.get("user");
		String password = userDetails.get("pwd");
		
		if (app_id == null) {
			app_id = "";
		}
		
		try {
			if (user == null) {
				user = "";
			}
			if (password == null) {
				password = "";
			}
			
			log("TAPaywallDebug ta_rememberUser 0 user="+user+" app_id="+app_id);
			JSONObject userLogin = this.userLogins.get(app_id);
			if (userLogin == null) {
				userLogin = new JSONObject();
			}
			userLogin.put("user", user);
			userLogin.put("password", password);
			
			log("TAPaywallDebug ta_rememberUser 1");
							
			this.userLogins.put(app_id, userLogin);
			
			storeUserLogin(app_id, userLogin);
			
			log("TAPaywallDebug ta_rememberUser 2");
			
		} catch (JSONException ex) {
			log("TAPaywall exception in ta_rememberUser");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns a javascript: text that passes the remembered user and password to ta_getUserInfo,
	 * ready for webView.loadUrl. It returns an empty string when either value is absent or empty;
	 * both values are escaped for single-quoted JavaScript strings.
	 */
	public String getLoginInfo(String app_id) {
		log("TAPaywalLDebug ta_getLoginInfo app_id="+app_id);
		
		String user = "";
		String password = "";
		
		JSONObject userLogin = null;
		try {
			log("TAPaywallDebug ta_getLoginInfo 1");
			if (app_id != null && app_id != "") {
				log("TAPaywallDebug ta_getLoginInfo 2");
				userLogin = this.userLogins.get(app_id);
				log("TAPaywallDebug ta_getLoginInfo 2 userLogin="+(userLogin==null?"null":userLogin.toString()));
								
				// Both keys must exist; a login with only one of them yields the empty result.
				if (userLogin != null && userLogin.has("user") && userLogin.has("password")) {
					user = userLogin.getString("user");
					password = userLogin.getString("password");
				}
				if (user == null) {
					user = "";
				}
				if (password == null) {
					password = "";
				}
				
				log("TAPaywallDebug ta_getLoginInfo 3");
				
			}
		} catch (JSONException ex) {
			log("TAPaywallDebug ta_getLoginInfo JSONException");
			ex.printStackTrace();
		}
		
		//if all credentials were found, return javascript to be executed by webView.loadUrl
		String runJavascript = "";
		if (!user.equals("") && !password.equals("")) {
			runJavascript = "javascript: ta_getUserInfo('"+escapeJs(user)+"','"+escapeJs(password)+"');";
		}
		
		return runJavascript;
	}
	
	//escapes a value placed inside a single quoted javascript string
	private static String escapeJs(String value) {
		// Backslashes are doubled first so that the backslashes added for quotes and line breaks
		// are not doubled again: it's becomes it\'s and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Records a login reported by the popup. user and user_subscription overwrite the app's login,
	 * which is persisted, the paywall popup is closed, and a given ACI not yet accessed is
	 * validated again with its earlier flags and args. Missing values become empty strings; an
	 * empty subscription is read as UNREGISTERED by onValidationReceived and
	 * requestUserValidation.
	 */
	public void onUserLoggedIn (Hashtable<String, String> userDetails) {
		log("TAPaywallDebug ta_userLoggedIn 0");
		String user = userDetails.get("user");
		String subscription = userDetails.get("user_subscription");
		String ACI = userDetails.get("ACI");
		if (ACI != null) {
			ACI = URLDecoder.decode(ACI);
		}
		String app_id = userDetails.get("app_id");
				
		
		if (user == null) {
			user = "";
		}
		if (subscription == null) {
			subscription = "";
		}
		if (app_id == null) {
			app_id = "";
		}
		
		log("TAPaywallDebug ta_userLoggedIn 1");
		
		JSONObject userLoginJSON = this.userLogins.get(app_id);
		if (userLoginJSON == null) {
			userLoginJSON = new JSONObject();
		}
					
		try {
			userLoginJSON.put("user", user);
			userLoginJSON.put("subscription", subscription);
			this.userLogins.put(app_id, userLoginJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		log("TAPaywallDebug ta_userLoggedIn 2 userLogin="+(userLoginJSON==null?"null":userLoginJSON.toString()));
		
		//storing userLoginJSON to local cache
		storeUserLogin(app_id, userLoginJSON);
		
		//killing paywall popup after user logged in
		this.killPaywallPopup();
		
		if (ACI != null) {
			boolean loginScreen = true;
			boolean strictMode = false;
			boolean alreadyAccessed = false;
			try {
				JSONArray accessedProductsJSON = this.accessedProducts.get(app_id);
				
				for(int i=0; i < accessedProductsJSON.length(); i++)
				{
					log("TAPaywallDebug ta_userLoggedIn 2.1 product="+accessedProductsJSON.get(i)+" ACI="+ACI);
					// Exact match on the decoded ACI, as in validateContent.
					if(accessedProductsJSON.get(i).equals(ACI)) {
						log("TAPaywallDebug ta_userLoggedIn 2.2 product is already accessed");
						alreadyAccessed = true;
						break;
					}
				}
			} catch (JSONException e) {
			}
			
			if (!alreadyAccessed) {
				try {
					if (this.validations.containsKey(app_id) && this.validations.get(app_id).containsKey(ACI)) {
						log("TAPaywallDebug ta_userLoggedIn 3.1 ACI="+this.validations.get(app_id).get(ACI).toString());
						
						if (this.validations.get(app_id).get(ACI).has("login_screen")) {
							log("TAPaywallDebug ta_userLoggedIn 3.2");
							loginScreen = this.validations.get(app_id).get(ACI).getBoolean("login_screen");
						}
						if (this.validations.get(app_id).get(ACI).has("strict_mode")) {
							log("TAPaywallDebug ta_userLoggedIn 3.3");
							strictMode = this.validations.get(app_id).get(ACI).getBoolean("strict_mode");
						}
					}
				} catch (Exception e) {
					log("TAPaywallDebug ta_userLoggedIn 3.4 exception when checking login screen and strict mode");
				}
				
				String[] currentValidationArgs = null;
				try {
					if (this.validationArgs.containsKey(app_id)) {
						currentValidationArgs = this.validationArgs.get(app_id).get(ACI);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					// Unlike the logout path, the stored args are passed on, so results decided
					// locally reach the listener with them.
					validateContent(app_id, ACI, strictMode, loginScreen, currentValidationArgs);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Asks the app through the listener to close itself after the user declines the paywall.
	 * Nothing happens when there is no listener or notifications are off.
	 */
	public void onUserGiveUp(Hashtable<String, String> userDetails) {
		log("TAPaywallDebug ta_userGiveUp()");
		
		String ACI = userDetails.get("ACI");
		if (ACI != null) {
			ACI = URLDecoder.decode(ACI);
		}
		
		if (this.listener != null && this.notificationsEnabled) {
			this.listener.ta_killAppFromPaywall();
		}
	}
	
	/**
	 * Finds the product type of the ACI from rules of the form "condition:productType",
	 * where conditions are joined by OR / AND and negated by NOT
	 * @return the product type of the first matching rule, else the default product type
	 */
	private String getProductType(String ACI, JSONArray rules, String appId) {
		String productType = "";
		JSONObject config = null;
		
		log("TAPaywallDebug ta_getProductType 1 productType="+productType);
		
		config = this.configs.get(appId);
		
		try {
			log("TAPaywallDebug ta_getProductType 2 productType="+productType);
			
			if (config != null) {
				log("TAPaywallDebug ta_getProductType 3 productType="+productType);
				// default_product_type is the result when no rule matches. An absent config or key
				// gives the empty string, which validateContent compares with free_product_type.
				productType = config.getString("default_product_type");
				log("TAPaywallDebug ta_getProductType 4 productType="+productType);
			} else {
				productType = "";
			}
					
		} catch (JSONException e1) {
			log("TAPaywallDebug ta_getProductType 5 productType="+productType);
			productType = "";
			e1.printStackTrace();
		}
		
		log("TAPaywallDebug ta_getProductType 6 productType="+productType);
		
		for (int i = 0; i < rules.length(); i++)
		{
			try {
				String current = rules.getString(i);
				boolean respecting = false;
				log("TAPaywallDebug ta_getProductType 7 i="+i+" Rule text:" + current + " productType="+productType);
				
				// parse rule
				String[] ruleSplit = current.split(":");
				// Rules have the form condition:productType. Text after a second colon is ignored,
				// and rules without a colon are skipped.
				if (ruleSplit.length < 2) continue;
				String condition = ruleSplit[0];
				// Spaces in the type are removed: e.g. "sport OR live : premium" gives the type
				// premium and the OR parts sport and live.
				String currentProductType = ruleSplit[1].replaceAll(" ", "");
				
				String[] conditionORSplit = condition.split(" OR ");
				if (conditionORSplit.length == 0) continue;
				
				String[] conditionsANDSplit;
				String currentRuleCondition;
				//initialized per rule, so conditions of the previous rule are not checked again
				String[] categoriesOR = new String[conditionORSplit.length];
			
				log("TAPaywallDebug ta_getProductType 8 condition="+condition+" currentProductType="+currentProductType+" conditionORSplit.length="+conditionORSplit.length);
				
				for (int j = 0; j < conditionORSplit.length; j++)
				{
					log("TAPaywallDebug ta_getProductType 9 j="+j);
					String categoryOR = conditionORSplit[j];
					// NOT becomes ! and then every space is removed, e.g. "NOT video" becomes
					// "!video".
					currentRuleCondition = categoryOR.replaceAll("NOT ", "!");
					currentRuleCondition = currentRuleCondition.replaceAll(" ", "");
					
					log("TAPaywallDebug ta_getProductType 10 categoryOR="+currentRuleCondition);
					
					categoriesOR[j] = currentRuleCondition;
				}
				
				log("TAPaywallDebug ta_getProductType 13");
				respecting = false;

				// The rule matches when any OR part holds: a plain term holds when the ACI
				// contains it as a substring, and a ! term holds when the ACI does not. E.g. with
				// rule "NOT video OR sport:premium" and ACI news/sport/1, !video holds because
				// video is absent, so the type is premium. A term sport also matches an ACI
				// containing motorsport.
				for (int j = 0; j < categoriesOR.length; j++)
				{
					log("TAPaywallDebug ta_getProductType 14 j="+j+" categoriesOR[j]="+categoriesOR[j]);
					
					if (categoriesOR[j].contains(" AND "))
					{
						log("TAPaywallDebug ta_getProductType 20");
						//more than one condition
						conditionsANDSplit = categoriesOR[j].split(" AND ");
						
						respecting = true;
						if (conditionsANDSplit.length != 0) {
							for (int k = 0; k < conditionsANDSplit.length; k++)
							{
								conditionsANDSplit[k] = conditionsANDSplit[k].replace("NOT ", "!");
								
								log("TAPaywallDebug ta_getProductType 21 k="+k+" conditionsANDSplit[k]="+conditionsANDSplit[k]);

								if (!conditionsANDSplit[k].contains("!"))
								{
									log("TAPaywallDebug ta_getProductType 22 respecting="+respecting);
				
									if (!ACI.contains(conditionsANDSplit[k]))
									{
										respecting = false;
										log("TAPaywallDebug ta_getProductType 23 respecting="+respecting);
									}
								}
								else
								{
									log("TAPaywallDebug ta_getProductType 24 respecting="+respecting);
				
									if (ACI.contains(conditionsANDSplit[k].replace("!", "")))
									{
										respecting = false;
										log("TAPaywallDebug ta_getProductType 25 respecting="+respecting);
									}
								}
								
							}
						}
					}
					else
					{
						log("TAPaywallDebug ta_getProductType 15 respecting?"+respecting);
			
						//single condition
						if (!categoriesOR[j].contains("!"))
						{
							log("TAPaywallDebug ta_getProductType 16 respecting?"+respecting);
			
							if (ACI.contains(categoriesOR[j]))
							{
								respecting = true;
								log("TAPaywallDebug ta_getProductType 17 respecting?"+respecting);
							}
						}
						else
						{
							log("TAPaywallDebug ta_getProductType 18 respecting?"+respecting);
			
							if (!ACI.contains(categoriesOR[j].replace("!", "")))
							{
								respecting = true;
								log("TAPaywallDebug ta_getProductType 19 respecting?"+respecting);
							}
						}
					}
				}
				
				// check if it respects this rule
				if (respecting)
				{
					log("TAPaywallDebug ta_getProductType 26 respecting="+respecting+" productType="+currentProductType);
			
					// The first matching rule in array order wins.
					productType = currentProductType;
					break;
				}
			} catch (JSONException e) {
				// A rule that cannot be read is skipped and the search continues with the next
				// one.
				log("TAPaywallDebug ta_getProductType 7.1 i="+i+" productType="+productType);
				e.printStackTrace();
			}
		}
		
		log("TAPaywallDebug ta_getProductType 27 returning productType="+productType);
		
		return productType;
	}
	
	/****
	 * Used when no machine id is stored in the preferences
	 */
	private void generateMachineId() {
		// A random UUID without its four hyphens: 32 hex characters.
		this.machineId = UUID.randomUUID().toString().replace("-", "");
		
		//persists it to the shared preferences
		saveMachineId();
	}
	
	private void saveMachineId() {		
		this.prefsEditor.putString(MACHINE_ID_KEY, this.machineId);
		this.prefsEditor.commit();
	}
	
	/**
	 * Persists the config text under the config prefix plus the app id, overwriting any earlier
	 * one; the contains check only feeds the debug log.
	 */
	private void storeConfig(String app_id, JSONObject config) {
		log("TAPaywall ta_storeConfigJSON reached");
		if (this.prefs.contains(PREF_PAYWALL_CONFIG_PREFIX + app_id)) {
			String currentValue = this.prefs.getString(PREF_PAYWALL_CONFIG_PREFIX + app_id, "");
			log("TAPaywall ta_storeConfigJSON shared preferences contains config JSON="+(currentValue==null?"null":currentValue));
		} else {
			log("TAPaywall ta_storeConfigJSON shared preferences does not contain config JSON for this app_id");
		}
		
		this.prefsEditor.putString(PREF_PAYWALL_CONFIG_PREFIX + app_id, config.toString());
		this.prefsEditor.commit();
	}
	
	/**
	 * Persists the accessed list and writes an expire date one day ahead only when no list text is
	 * stored. Later writes keep that date, so the list is dropped one day after its first store,
	 * not after its latest access.
	 */
	private void storeAccessedProducts(String app_id, JSONArray accessedProducts) {
		log("TAPaywallDebug ta_storeAccessedProducts()");
		
		String value = "";
		if (this.prefs.contains(PREF_ACCESSED_PRODUCTS_PREFIX + app_id)) {
			value = this.prefs.getString(PREF_ACCESSED_PRODUCTS_PREFIX + app_id, "");
			log("TAPaywall ta_storeAccessedProducts shared preferences contains="+(value==null?"null":value));
		} else {
			log("TAPaywall ta_storeAccessedProducts shared preferences does not contain accessed products for this app_id");
		}
		
		if (value == null || value.equals("")) {
			//sets the expire date when nothing is stored yet
			Calendar c = new GregorianCalendar();
			log("TAPaywallDebug ta_storeAccessedProducts original c="+c.getTime());
			
			//accessed products expire after 1 day
			c.add(Calendar.DAY_OF_MONTH, 1);

			log("TAPaywallDebug ta_storeAccessedProducts modified c="+c.getTime());

			
			log("TAPaywallDebug ta_storeAccessedProducts storing date as "+this.dateFormat.format(c.getTime()));
							
			this.prefsEditor.putString(PREF_ACCESSED_EXPIRE_PREFIX + app_id, this.dateFormat.format(c.getTime()));
		}
		
		this.prefsEditor.putString(PREF_ACCESSED_PRODUCTS_PREFIX + app_id, accessedProducts.toString());
		this.prefsEditor.commit();
	}
	
	/**
	 * Persists the counts and writes an expire date 30 days ahead only when no counts are stored,
	 * so later updates keep the first date. initPaywall's clearing of both keys starts a new
	 * period. A null value is stored as {}.
	 */
	private void storeProductsLeft(String app_id, JSONObject productsLeft) {
		log("TAPaywallDebug ta_storeProductsLeft()");
		
		String value = "";
		if (this.prefs.contains(PREF_PRODUCTS_LEFT_PREFIX + app_id)) {
			value = this.prefs.getString(PREF_PRODUCTS_LEFT_PREFIX + app_id, "");
			log("TAPaywall ta_storeProductsLeft shared preferences contains="+(value==null?"null":value));
		} else {
			log("TAPaywall ta_storeProductsLeft shared preferences does not contain products left for this app_id");
		}
		
		if (value == null || value.equals("")) {
			//sets the expire date when nothing is stored yet
			Calendar c = new GregorianCalendar();
			log("TAPaywallDebug ta_storeProductsLeft original c="+c.getTime());
			
			//products left expire after 30 days
			c.add(Calendar.DAY_OF_MONTH, 30);

			log("TAPaywallDebug ta_storeProductsLeft modified c="+c.getTime());

			log("TAPaywallDebug ta_storeProductsLeft storing date as "+this.dateFormat.format(c.getTime()));
							
			this.prefsEditor.putString(PREF_PRODUCTS_LEFT_EXPIRE_PREFIX + app_id, this.dateFormat.format(c.getTime()));
		}
		
		if (productsLeft == null) {
			productsLeft = new JSONObject();
		}
		
		log("TAPaywallDebug ta_storeProductsLeft storing to shared prefs app_id="+app_id+" key="+PREF_PRODUCTS_LEFT_PREFIX+app_id+" productsLeft="+(productsLeft==null?"null":productsLeft.toString()));
		this.prefsEditor.putString(PREF_PRODUCTS_LEFT_PREFIX + app_id, productsLeft.toString());
		this.prefsEditor.commit();
	}
	
	/**
	 * Persists the login's JSON text, including any remembered password, under the user login
	 * prefix plus the app id.
	 */
	private void storeUserLogin(String app_id, JSONObject userLogin) {		
		this.prefsEditor.putString(PREF_USER_LOGIN_PREFIX + app_id, userLogin.toString());
		this.prefsEditor.commit();
	}
	
	/**
	 * Starts the popup activity
	 * @param type one of the POPUP_ codes, or STATUS_TIMEOUT / STATUS_BAD_URL to use test urls
	 * @param userDetails the details passed to the popup (app_id, ACI, productsLeft, user, killPopup)
	 */
	private void intentPaywallPopup(int type, Hashtable<String, String> userDetails) {
		
		boolean closeEnabled = true;
		String user_label = null;
		String popupAppId = null;
		String ACI = null;
		String productsLeft = null;
		boolean killPopup = false;
		
		// The activity name is read before the context check, so a listener must be set even when
		// no popup can open.
		String paywallActivityName = listener.ta_paywallCallbackActivityName();
		
		log("TaPaywall ta_intentPaywallPopup reached");
		
		Intent intent = null;
		try {
			log("TaPaywall ta_intentPaywallPopup 0");
			if (context==null) {
				log("TaPaywall ta_intentPaywallPopup 2");
				return;
			}
			log("TaPaywall ta_intentPaywallPopup 1");
			// The activity class is the name from ta_paywallCallbackActivityName followed by
			// .TaMeteredPaywallPopups; a class that cannot be found is logged and no popup opens.
			intent = new Intent(context, Class.forName(paywallActivityName + ".TaMeteredPaywallPopups"));
		} catch (Exception e) {
			log("TaPaywall ta_intentPaywallPopup 3");
			e.printStackTrace();
			return;
		}
		
		log("TaPaywall ta_intentPaywallPopup 4");
		
		// Plain http base URL whose host is the last initialised appId plus domain, not the app_id
		// found in userDetails.
		String url = "http://" + appId + this.domain + "/" + this.scriptName;
		
		// -2 and -3 are STATUS_TIMEOUT and STATUS_BAD_URL. They replace the URL with fixed test
		// addresses, and the switch then adds no page.
		if (type == -2) {
			//using test url
			log("TAPaywall ta_intentPaywallPopup 4.1");
			url = "http://test.paywall.example/timeout_test.php";
		}
		if (type == -3) {
			log("TAPaywall ta_intentPaywallPopup 4.2");
			url = "http://mybadurlthatshouldneverwork.com";
		}
		
		if (userDetails != null) {
			log("TaPaywall ta_intentPaywallPopup 5");
			popupAppId = userDetails.get("app_id");
			try {
				// The ACI is URL-encoded here because callers pass it in decoded form.
				ACI = userDetails.get("ACI") != null ? URLEncoder.encode(userDetails.get("ACI")) : "";
			} catch (Exception e) {
				log("TaPaywall ta_intentPaywallPopup exception URL encoding ACI");
				ACI = null;
				e.printStackTrace();
			}
			productsLeft = userDetails.get("productsLeft");
			user_label = userDetails.get("user");
			
			log("TaPaywall ta_intentPaywallPopup 6");

			
			if (userDetails.get("killPopup") != null && userDetails.get("killPopup").equals("true")) {
				log("TaPaywall ta_intentPaywallPopup 7");
				killPopup = true;
			} else {
				killPopup = false;
			}
			
			log("TaPaywall ta_intentPaywallPopup 8");
		}
		
		log("TaPaywall ta_intentPaywallPopup 9");
		
		// Empty strings keep the query from carrying the text null.
		if (ACI == null) {
			ACI = "";
		}
		if (productsLeft == null) {
			productsLeft = "";
		}
		if (user_label == null) {
			user_label = "";
		}
		
		switch (type) {
			case STATUS_BAD_URL:
			case STATUS_TIMEOUT:
			case POPUP_KILL:
				//no popup page is added to the url
				break;
			case POPUP_PAYMENT_ALERT:
				url += "?service=popups&popup=paymentAlert&ta_MACHINE_ID=" + this.machineId + "&user=" + user_label;
				break;
			case POPUP_PAYWALL:
				if (ACI != null) {
					url += "?service=popups&popup=paywall&ta_MACHINE_ID=" + this.machineId + "&ACI=" + ACI + "&user=" + user_label;
					// The paywall page is the only one opened with closing disabled.
					closeEnabled = false;
				}
				break;
			case POPUP_PRODUCTS_LEFT:
				if (ACI != null) {
					url += "?service=popups&popup=productsLeft&ta_MACHINE_ID=" + this.machineId + "&ACI=" + ACI + "&productsLeft=" + productsLeft + "&user=" + user_label;
					closeEnabled = true;
				}
				break;
			case POPUP_USER_PROFILE:
				url += "?service=popups&popup=userProfile&ta_MACHINE_ID=" + this.machineId + "&user=" + user_label;
				break;
			case POPUP_LOGIN_FORM:
				url += "?service=popups&popup=loginForm&ta_MACHINE_ID=" + this.machineId;
				break;
			// Any other type returns without starting an activity.
			default:
				return;
		}
		
		log("TaPaywall ta_intentPaywallPopup 10");
		
		intent.putExtra("URL", url);
		
		intent.putExtra("closeEnabled", closeEnabled);
		intent.putExtra("killPopup", killPopup);
		
		// Required because the context is the application context, which cannot start an activity
		// inside an existing task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		log("TAPaywall ta_intentPaywalPopup launching activity url="+url);
		
		context.startActivity(intent);
		
		log("TaPaywall ta_intentPaywallPopup 11");
	}
	
	/**
	 * Refreshes the paywall of the app and shows the paywall or the login form popup
	 * @param details
	 */
	public void onSessionExpired(Hashtable<String, String> details) {
		String appId = details.get("app_id");
		String paywall = details.get("paywall");
		
		log("TAPaywall ta_sessionExpired 1 app_id="+appId+" paywall="+paywall);
		
		// Only a non-empty app_id triggers the synchronous refetch and a popup.
		if (appId != null && !appId.equals("")) {
			log("TAPaywall ta_sessionExpired 2");
			resetPaywall(appId);
			
			// paywall=1 reopens the paywall and any other value opens the login form. The details
			// map is passed on whole, so its ACI and user reach the popup URL.
			if (paywall != null && paywall.equals("1")) {
				log("TAPaywall ta_sessionExpired 3");
				if (this.notificationsEnabled) {
					intentPaywallPopup(1, details);
				}
			} else {
				log("TAPaywall ta_sessionExpired 4");
				if (this.notificationsEnabled) {
					intentPaywallPopup(4, details);
				}
			}
		}
	}
	
	/**
	 * Returns the hex MD5 of the string's bytes in the platform default charset. Each byte becomes
	 * two lowercase digits: e.g. byte -1 gives 0xff & -1 = 255, written ff, and byte 10 gives a,
	 * padded to 0a. An empty input returns an empty string rather than a hash.
	 */
	private static String md5(String input) {
		String ret = "";
		
		try {
			if(input.length() == 0) {
				return "";
			}
			
			MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update(input.getBytes());

	        byte[] hash = md.digest();
	        StringBuffer strBuffer = new StringBuffer();

	        for (int i = 0; i < hash.length; i++) {
	            String hex = Integer.toHexString(0xff & hash[i]);
	            while(hex.length() < 2){
	            	hex = "0" + hex;
	            }
	            strBuffer.append(hex);
	        }
	        return strBuffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	
	/**
	 * Writes to logcat with tag D only when debugEnabled is set; null texts are dropped.
	 */
	private void log(final String text ){
		if (debugEnabled && text != null) {
			Log.d("D", text);
		}
	}
	
	//closes an open paywall popup
	public void killPaywallPopup() {
		log("TAPaywall killPaywallPopup 1");
		Hashtable<String, String> userDetails = new Hashtable<String, String>();
		userDetails.put("app_id", this.appId);
		userDetails.put("killPopup", "true");
		log("TAPaywall killPaywallPopup 2");
		// Starts the popup activity with the base URL and the killPopup extra set to true.
		intentPaywallPopup(-1, userDetails);
		log("TAPaywall killPaywallPopup 3");
	}

}
