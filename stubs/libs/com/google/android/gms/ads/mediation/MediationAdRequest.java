// Stand-in for Google Mobile Ads' MediationAdRequest: the host's request data handed to a custom event.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
