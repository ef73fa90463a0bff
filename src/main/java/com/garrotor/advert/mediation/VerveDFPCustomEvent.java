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
     * Never returns null. A missing or unreadable entry becomes an empty DFPExtras, and a missing
     * category becomes NEWS_AND_INFORMATION.
     */
    protected DFPExtras getAndValidateExtras(String TAG, boolean isServerExtrasPresent, Bundle extras) {
        DFPExtras result = null;

        if (extras != null) {
            // The bundle needs DFPExtras' class loader to rebuild the parcelable. Without it,
            // getParcelable cannot create the object.
            extras.setClassLoader(DFPExtras.class.getClassLoader());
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

            // By default, create an empty DFPExtras object
            result = new DFPExtras();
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
    protected String getAndValidatePartnerKeyword(Context context, String TAG, String partnerKeywordFromDFP, DFPExtras dfpExtras) {
        String partnerKeyword;
        if (TextUtils.isEmpty(partnerKeywordFromDFP)) {
            // Then the parameter field was empty, so use the DFPExtras partner keyword.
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
