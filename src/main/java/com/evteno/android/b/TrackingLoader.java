/*
 * Builds a tracking-page URL from configuration values and loads it into a supplied WebView. The
 * constructor turns on JavaScript, installs a plain WebViewClient so the page loads inside this
 * view, and copies several values from the client config. The remaining values arrive through
 * setters, which may also overwrite the copied ones. track() loads the URL only when every field
 * passes isConfigured, so the setters must be called before it; otherwise it quietly does nothing.
 */
package com.evteno.android.b;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evteno.android.EvteNoClient;

public class TrackingLoader {
	final static String tag = TrackingLoader.class.getName();
	EvteNoClient config;
	WebView webView;
	String baseUrl;
	/**
	 * A non-blank default, so platform passes isConfigured without a setter call.
	 */
	String platform = "u";
	String siteId;
	int partnerId;
	String appId;
	String deviceId;
	String zone;
	int tickCount;
	String userId;
	String meter;
	/**
	 * Starts at -1 rather than 0; isConfigured rejects only 0.
	 */
	long productId = -1;
	String parentUrl;
	/**
	 * These "na" and "AND" defaults let the three fields pass isConfigured even if their setters
	 * are never called.
	 */
	String entryUrl = "na";
	String campaignId = "na";
	String clientType = "AND";

	@SuppressLint("SetJavaScriptEnabled")
	public TrackingLoader(EvteNoClient config, String baseUrl, WebView webView){
		this.config = config;
		this.baseUrl = baseUrl;
		this.webView = webView;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		// Runs once, at construction, so later changes inside config are not picked up; the
		// setters override these copies.
		loadConfig();
	}
	
	public void track(){
		if(isConfigured()){
			String url = buildTrackingUrl();
			injectUrl(url);
		} 
	}
	
	// Setup config items passed in from EvteNoClient
	private void loadConfig(){
		deviceId = config.getBorderId();
		// zone is read first because both of the next two lines pass it to the config.
		zone = config.getZoneId();
		partnerId = config.getTickCount(zone);
		tickCount = config.getTickCount(zone);
		userId = config.getUserId();
		parentUrl = config.getContentId();
	}
	
	// WebView interaction
	private void injectUrl(String url){
		Log.d(tag, "Injecting tracking url: " + url);
		webView.loadUrl(url);
		Log.d(tag, "Injected tracking url: " + url);
	}
	
	// Tracking Url Builder
	private String buildTrackingUrl(){
		// Values are appended as they are, with no URL encoding; for example siteId s, partnerId
		// 7, appId a, platform u, deviceId d gives
		// base/s/7/a/u/d/tracking.html?zone=...&clientType=AND.
		StringBuilder turl = new StringBuilder(baseUrl).append("/");
		turl.append(siteId).append("/");
		turl.append(partnerId).append("/");
		turl.append(appId).append("/");
		turl.append(platform).append("/");
		turl.append(deviceId).append("/");
		turl.append("tracking.html?");
		turl.append("zone=").append(zone).append("&");
		turl.append("t=").append(tickCount).append("&");
		turl.append("u=").append(userId).append("&");
		turl.append("meter=").append(meter).append("&");
		turl.append("product=").append(productId).append("&");
		turl.append("parentURL=").append(parentUrl).append("&");
		turl.append("entryURL=").append(entryUrl).append("&");
		turl.append("cid=").append(campaignId).append("&");
		turl.append("clientType=").append(clientType);					
		
		return turl.toString();
	}
	
	// Configuration Methods
	private boolean isConfigured(){
		// Fails on any null or whitespace-only string, or on partnerId, tickCount or productId
		// equal to 0.
		return !(
			isEmpty(baseUrl)
			|| isEmpty(siteId)
			|| partnerId == 0
			|| isEmpty(appId)
			|| isEmpty(platform)
			|| isEmpty(deviceId)
			|| isEmpty(zone)
			|| tickCount == 0
			|| isEmpty(userId)
			|| isEmpty(meter)
			|| productId == 0
			|| isEmpty(parentUrl)
			|| isEmpty(entryUrl)
			|| isEmpty(campaignId)
			|| isEmpty(clientType)
		);
	}
	private static boolean isEmpty(String str){
		return (str == null || str.trim().length() == 0);
	}
	
	// Setters
	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public void setEntryUrl(String entryUrl) {
		this.entryUrl = entryUrl;
	}

	public void setMeter(String meter) {
		this.meter = meter;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setParentUrl(String parentUrl) {
		this.parentUrl = parentUrl;
	}

	public void setPartnerId(int partnerId) {
		this.partnerId = partnerId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public void setProductId(long productId) {
		this.productId = productId;
	}
	public void setProductIdFromString(String productId){
		try{
			// Input that is not a plain int, such as "12x", null or a number beyond int range,
			// leaves productId at its previous value and only logs the error.
			this.productId = Integer.parseInt(productId);
		} catch(Exception e){
			Log.e(tag, "Exception parsing product: "+productId, e);
		}
	}

	public void setTickCount(int tickCount) {
		this.tickCount = tickCount;
	}
}
