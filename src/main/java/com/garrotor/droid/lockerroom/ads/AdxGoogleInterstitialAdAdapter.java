/*
 * Interstitial adapter that uses the constructor's account ID unchanged as the ad unit ID for
 * every display block.
 */
package com.garrotor.droid.lockerroom.ads;

import com.garrotor.capi.DisplayBlock;

public class AdxGoogleInterstitialAdAdapter extends AbstractGoogleInterstitialAdAdapter {

	public AdxGoogleInterstitialAdAdapter(String account_id) {
		super(account_id);
	}

	@Override
	protected String getAdUnitId(DisplayBlock displayBlock) {
		return account_id;
	}
}
