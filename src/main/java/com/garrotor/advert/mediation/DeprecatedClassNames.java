/*
 * Maps retired adapter class names to their replacements and logs one warning when a class passed
 * to warnDeprecatedClassName carries an old name. The network named in the warning is derived from
 * the replacement name.
 */
package com.garrotor.advert.mediation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.garrotor.advert.VerveLog;

class DeprecatedClassNames {
    /**
     * Keys are the old fully qualified names and values the replacements, so two old keys can
     * point at one replacement; the map is filled once at class load by an anonymous subclass
     * initializer.
     */
    private static final Map<String, String> deprecatedClassNames = new HashMap<String, String>() {
        {
            put("com.garrotor.advert.mediation.VerveCustomEventBanner", "com.garrotor.advert.mediation.VWDFPCustomEventBanner_Android");
            put("com.garrotor.advert.mediation.VerveCustomEventInterstitial", "com.garrotor.advert.mediation.VWDFPCustomEventInterstitial_Android");

            put("com.mopub.mobileads.VerveBanner", "com.garrotor.advert.mediation.VWMoPubCustomEventBanner_Android");
            put("com.mopub.mobileads.VerveBannerAlt", "com.garrotor.advert.mediation.VWMoPubCustomEventBanner_Android");
            put("com.mopub.mobileads.VerveInterstitial", "com.garrotor.advert.mediation.VWMoPubCustomEventInterstitial_Android");
            put("com.mopub.mobileads.VerveInterstitialAlt", "com.garrotor.advert.mediation.VWMoPubCustomEventInterstitial_Android");
        }
    };

    static void warnDeprecatedClassName(Class clazz) {
        for(Map.Entry<String, String> entry : deprecatedClassNames.entrySet()) {
            // Matching is exact on getName(), so a subclass of an old class gets no warning.
            if(clazz.getName().equals(entry.getKey())) {
                VerveLog.logWarning(String.format(
                    Locale.ENGLISH,
                    "Warning: You are using the deprecated class name, %s, in your %s Dashboard Configuration. Please update to the new class name, %s.",
                    clazz.getName(),
                    getNetworkName(entry.getValue()),
                    entry.getValue()
                ));
                break;
            }
        }
    }

    /**
     * Substring checks run in a fixed order and the first hit wins; a name containing none of the
     * three tokens gets the generic label "adapters".
     */
    private static String getNetworkName(String className) {
        if(className.contains("DFP")) {
            return "DFP";
        } else if(className.contains("MoPub")) {
            return "MoPub";
        } else if(className.contains("AppNexus")) {
            return "AppNexus";
        } else {
            return "adapters";
        }
    }
}
