/*
 * Banner adapter that uses the constructor's account ID unchanged as the ad unit ID, ignoring the
 * display block and content item.
 */
package com.garrotor.droid.lockerroom.ads;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;

public class AdxGoogleBannerAdAdapter extends AbstractGoogleBannerAdAdapter {

	public AdxGoogleBannerAdAdapter(String accountId) {
		super(accountId);
	}

	@Override
	protected String getAdUnitId(DisplayBlock displayBlock, ContentItem contentItem) {
		return accountId;
	}
}
