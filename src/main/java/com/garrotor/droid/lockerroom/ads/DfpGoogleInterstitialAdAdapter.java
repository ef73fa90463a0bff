/*
 * Interstitial adapter that builds the ad unit ID from the account ID and display block and passes
 * no content item. As a result, the module lookup is skipped and ###module### takes the block's
 * own ID.
 */
package com.garrotor.droid.lockerroom.ads;

import com.garrotor.capi.DisplayBlock;

public class DfpGoogleInterstitialAdAdapter extends AbstractGoogleInterstitialAdAdapter {

	public DfpGoogleInterstitialAdAdapter(String account_id) {
		super(account_id);
	}

	@Override
	protected String getAdUnitId(DisplayBlock displayBlock) {
		return GoogleAdUtils.generateAdUnitId(account_id, displayBlock, null);
	}
}
