package com.garrotor.advert.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.garrotor.advert.Category;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

/**
 * Shared helpers for the DFP custom events: read the extras bundle and pick the partner keyword.
 */
@Keep
class VerveDFPCustomEvent {


    protected void validateActivity(Context context) {
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("The PublisherAdView must use the context of the Activity!");
        }
    }

    /**
     * Never returns null. A missing or unreadable entry becomes an empty VerveExtras, and a missing
     * category becomes NEWS_AND_INFORMATION.
     */
    protected VerveExtras getAndValidateExtras(String TAG, boolean isServerExtrasPresent, Bundle extras) {
        VerveExtras result = null;

        if (extras != null) {
            // The bundle needs VerveExtras' class loader to rebuild the parcelable. Without it,
            // getParcelable cannot create the object.
            extras.setClassLoader(VerveExtras.class.getClassLoader());
            result = extras.getParcelable("Verve Ad Network");
        }

        if (result == null) {
            // The hint is logged only when there is also no server keyword, since a server keyword
            // makes the extras optional.
            if (!isServerExtrasPresent) {
                VerveLog.logInfo(TAG + ": The \"VerveExtras\" object was detected to be null. "
                        + "Please make sure that 1) VerveExtras has been set on the CustomEventExtras dictionary object and "
                        + "2) the label used in the AdMob/DFP UI matches the label used to set the VerveExtras object in the "
                        + "CustomEventExtras dictionary.");
            }

            // By default, create an empty VerveExtras object
            result = new VerveExtras();
        }

        if (result.getCategory() == null) {
            result.setCategory(Category.NEWS_AND_INFORMATION);
            VerveLog.logInfo(TAG + ":  Category not set, using the default category NEWS_AND_INFORMATION.");
        }

        return result;
    }

    /**
     * A non-empty DFP server value always wins. Otherwise the keyword comes from the extras, and
     * an empty result is returned as null.
     */
    protected String getAndValidatePartnerKeyword(Context context, String TAG, String partnerKeywordFromDFP, VerveExtras dfpExtras) {
        String partnerKeyword;
        if (TextUtils.isEmpty(partnerKeywordFromDFP)) {
            // Then the parameter field was empty, so use the VerveExtras partner keyword.
            VerveLog.logInfo(TAG + " - Server parameter is empty, using partner keyword from DfpExtras.");
            partnerKeyword = AdUtils.getPartnerKeywordFromExtras(context, TAG, dfpExtras);
            if (TextUtils.isEmpty(partnerKeyword)) {
                partnerKeyword = null;
            }
        } else {
            partnerKeyword = partnerKeywordFromDFP;
        }

        return partnerKeyword;
    }

}
