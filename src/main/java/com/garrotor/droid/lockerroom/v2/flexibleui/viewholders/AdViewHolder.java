/*
 * Sizes a list cell that hosts a mediation ad. init takes the ad view from the AdConfig, and only
 * when that view exists and is loaded does it pick a size; otherwise the cell collapses to 0 by 0.
 * In break-flow mode the cell spans the screen width and takes the ad's height converted from dip
 * to pixels. Otherwise it uses the pattern cell's width and height. applyCss does nothing, and the
 * holder reports itself as not clickable.
 */
package com.garrotor.droid.lockerroom.v2.flexibleui.viewholders;

import android.support.annotation.Nullable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.droid.lockerroom.ads.ListMediationAdView;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.lockerroom.v2.flexibleui.listingads.AdConfig;

public class AdViewHolder extends VerveViewHolder {

    // Shared by all ad holders; refreshed whenever a new holder is created.
    private static boolean listingAdsBreakFlow;

    public AdViewHolder(View itemView) {
        super(itemView);
        setIsRecyclable(true);

        // Read again on every construction, and because the field is static, all existing holders
        // use this latest value on their next init.
        listingAdsBreakFlow = VerveUtils.isListingAdsBreakFlow();
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    public void init(@NonNull AdConfig adConfig, @Nullable PatternViewsHandler.CellSpecs cellSpecs) {
        int width = 0;
        int height = 0;

        ListMediationAdView adview = adConfig.getAdView();
        if (adview != null && adview.isLoaded()) {
            if (listingAdsBreakFlow) {
                width = VerveUtils.getScreenWidth(itemView.getContext());

                height = VerveUtils.pixFromDip(adConfig.adSize.getHeight(), itemView.getContext());
            }
            else {
                // A null cellSpecs also leaves the loaded ad cell at 0 by 0.
                width = cellSpecs == null ? 0 : cellSpecs.width;
                height = cellSpecs == null ? 0 : cellSpecs.height;
            }
        }

        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        itemView.setLayoutParams(lp);
    }

    @Override
    protected void applyCss() {
    }
}
