package com.garrotor.advert.mediation;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.appnexus.opensdk.TargetingParameters;
import com.garrotor.advert.Category;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

class AdRequestValidator {

    /**
     * Throws IllegalArgumentException for any context that is not an Activity, including the
     * application context.
     */
    void validateActivity(Context context) {
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("VerveAdHandler interface must be implemented in order to notify the ad " +
                    "about the Activity lifecycle! The PublisherAdView must use the context of the Activity that is implementing the VerveAdHandler!");
        }
    }

    /**
     * @return AppNexusExtras object containing attribute values.
     */
    AppNexusExtras getAndValidateExtras(String TAG, boolean hasVerveExtrasInDict, TargetingParameters targetingParameters) {
        // A new extras object is always returned, never null, even when no targeting parameters
        // are given.
        AppNexusExtras extras = new AppNexusExtras();

        if(targetingParameters != null)
            extras.applyTargetingParameters(targetingParameters);

        // If the verve extras are null, warn the publisher
        if (targetingParameters == null && !hasVerveExtrasInDict) {
            // Logged only when neither the targeting parameters nor the extras dictionary supplied
            // values.
            VerveLog.logInfo(TAG + ": The \"VerveExtras\" object was detected to be null. Please make sure that 1) VerveExtras has been set on the CustomEventExtras dictionary object and " +
                    "2) the label used in the AdMob/DFP UI matches the label used to set the VerveExtras object in the CustomEventExtras dictionary.");
        }

        // Check if the developer set a category
        if (extras.getCategory() == null) {
            // Set a default category
            extras.setCategory(Category.NEWS_AND_INFORMATION);
            // The category is always filled in here, so callers can rely on getCategory() being
            // non-null after this returns.
            VerveLog.logInfo(TAG + ":  Category not set, using the default category NEWS_AND_INFORMATION.");
        }

        return extras;
    }

    /**
     * Validate ServerParamater coming from the SDK, and the AppNexusExtras aupplied via the
     * SDK Extras Dictionary by the integrator.  Ultimately this method determines which
     * source you use to obtain the "partner.keyword" value.
     *
     * @param extras Extras Dictionary from the developer, used to validate.
     */
    String getAndValidatePartnerKeyword(Context context, String TAG, String serverParameterKeyword, AppNexusExtras extras) {
        // Fall back to the extras if the server parameter is missing
        if (TextUtils.isEmpty(serverParameterKeyword)) {
            VerveLog.logInfo(TAG + " - Server parameter is empty, using partner keyword from AppNexusExtras.");
            // A non-empty server parameter always wins; the extras are consulted only when it is
            // null or empty.
            serverParameterKeyword = AdUtils.getPartnerKeyword(
                    context,
                    TAG,
                    extras);
            // An empty keyword from the extras is turned into null, so callers get null for "no
            // keyword" on either path.
            if(TextUtils.isEmpty(serverParameterKeyword))
                serverParameterKeyword = null;
        }

        return serverParameterKeyword;
    }
}
