/*
 * Banner adapter that builds the ad unit ID with GoogleAdUtils.generateAdUnitId; its
 * IllegalArgumentException becomes a failed load in the base class.
 */
package com.garrotor.droid.lockerroom.ads;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;

public class DfpGoogleBannerAdAdapter extends AbstractGoogleBannerAdAdapter {

	public DfpGoogleBannerAdAdapter(String account_id) {
		super(account_id);
	}

	@Override
	protected String getAdUnitId(DisplayBlock displayBlock, ContentItem contentItem) {
		return GoogleAdUtils.generateAdUnitId(accountId, displayBlock, contentItem);
	}
}
