/*
 * Loads a full-screen interstitial through the same mediation chain preference as the banner view.
 * The constructor builds parallel adapter and network-name lists and picks the tablet or phone
 * size. loadInterstitialAd starts with the first network QA preview enables, and an inner listener
 * steps through later networks on failure, destroying each failed adapter, until one is ready or
 * the chain runs out. The ready adapter goes to the caller's listener. destroy releases every
 * adapter and leaves the instance unable to load again.
 */
package com.garrotor.droid.lockerroom.ads;

import android.app.Activity;
import android.text.TextUtils;

import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.v2.MixedMediaActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MediationInterstitialAd {
    /**
     * Kept parallel to chainList, as in the banner view; destroy sets it to null.
     */
    private List<MediationInterstitialAdAdapter> adapters = new ArrayList<MediationInterstitialAdAdapter>();
    private List<String> chainList = new ArrayList<String>();
    /**
     * Field initializers run before the constructor body, so the logger is ready for its log
     * calls.
     */
    private EventLogger eventLogger = VerveApplication.getInstance().getEventLogger();
    private FullscreenAdSize adSize;
    private String trackURL;
    private Map<String, String> adTrackParams;

    public MediationInterstitialAd() {
        UserPreferences userPreferences = VerveApplication.getInstance().getCAPI().getUserPreferences();
        trackURL = userPreferences.getValue("ad_track_URL", null);
        eventLogger.logDebugConfig("MediationInterstitialAd-init", "ad_track_URL: " + trackURL);

        // Uses the same comma split and Verve check as createMediationChain in the banner view.
        String[] mediationChain = userPreferences.getValue("ad_mediation_chain", "").split("\\s*,\\s*");
        if (!VerveAdUtils.isVerveAdInChain(mediationChain)) {
            mediationChain = VerveAdUtils.getMediationChainIfVerveMissing(mediationChain);
        }
        eventLogger.logDebugConfig("MediationInterstitialAd-init", "ad_mediation_chain: " + Arrays.toString(mediationChain));

        // Fixed for the instance; its request value is also what the QA preview checks use.
        adSize = VerveUtils.isTablet() ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;
        // Unknown or empty entries are skipped, and a DFP or ADX entry without an account is left
        // out, so the chain can be shorter than configured.
        for (String network : mediationChain) {
            if (MediationNetwork.VERVE.equalsIgnoreCase(network)) {
                adapters.add(new VerveInterstitialAdAdapter());
                chainList.add(MediationNetwork.VERVE);
            } else if (MediationNetwork.DFP.equalsIgnoreCase(network)) {
                String dfpAccount = VerveUtils.getDfpAccount();
                // Falls back to gad_account only when the VerveUtils account is null or empty.
                if (TextUtils.isEmpty(dfpAccount)) {
                    dfpAccount = userPreferences.getValue("gad_account", null);
                }
                if (dfpAccount != null) {
                    eventLogger.logDebugConfig("MediationAdView-init", "dfp account id: " + dfpAccount);
                    adapters.add(new DfpGoogleInterstitialAdAdapter(dfpAccount));
                    chainList.add(MediationNetwork.DFP);
                } else {
                    eventLogger.logWarningConfig("MediationInterstitialAd-constructor", "[Google DFP ads] Account ID not set.");
                }
            } else if (MediationNetwork.ADX.equalsIgnoreCase(network)) {
                String adxAccount = VerveUtils.getAdxAccount();
                // Only a null ADX account is rejected.
                if (adxAccount != null) {
                    eventLogger.logDebugConfig("MediationAdView-init", "adx account id: " + adxAccount);
                    adapters.add(new AdxGoogleInterstitialAdAdapter(adxAccount));
                    chainList.add(MediationNetwork.ADX);
                } else {
                    eventLogger.logWarningConfig("MediationInterstitialAd-constructor", "[Google ADX ads] Account ID not set.");
                }
            }
        }
    }

    /**
     * Counts the configured adapters, so it returns 0 after destroy or when no entry was accepted.
     */
    public int getChainLength() {
        return adapters != null ? adapters.size() : 0;
    }

    /**
     * Load an interstitial ad using the first enabled network.
     *
     * @param activity            - the activity requesting the ad
     * @param displayBlock        - the display block of the request
     * @param mediationAdListener - ad request callback
     */
    public void loadInterstitialAd(final Activity activity, final DisplayBlock displayBlock, final MediationInterstitialAdListener mediationAdListener) {
        // check for empty mediation chain
        if (adapters == null || adapters.size() == 0) {
            eventLogger.logWarningConfig("MediationInterstitialAd-constructor", "NO INTERSTITIAL AD - ad network adapters are not configured.");

        } else {

            // Prepare ad request callback
            final int requestIndex = findQAPreviewRequestIndex();
            // The listener's index starts at the first enabled network and belongs to this one
            // load call, so separate loads walk the chain on their own.
            MediationInterstitialAdListener mediationInterstitialAdListener = new MediationInterstitialAdListener() {
                private int index = requestIndex;

                @Override
                public void onAdReady(MediationInterstitialAdAdapter interstitial) {
                    // Tracks the network that succeeded along with any params left by earlier
                    // failures; unlike the banner path, the params are not cleared here.
                    String network = getAdNetworkName(index);
                    VerveAdUtils.trackAdRequest(trackURL, displayBlock, adSize, adTrackParams, network);
                    // The caller receives the ready adapter and calls showInterstitialAd on it.
                    mediationAdListener.onAdReady(interstitial);
                }

                // Destroys the failed adapter, then skips any later network that QA preview
                // disables for the tinter placement on tablets or inter elsewhere, the same test
                // findQAPreviewRequestIndex uses.
                @Override
                public void onAdFailed() {
                    // clear the unsuccessful ad adapter before making the next attempt to load interstitial ad
                    adapters.get(index).destroy();

                    // Example: for chain [dfp, verve] with verve disabled and dfp failing, index
                    // ends at 2, past the end, so the no-fill branch runs.
                    final int mediationChainSize = chainList.size();

                    // select next ad network in the chain
                    index++;
                    while (index < mediationChainSize) {
                        if (VerveUtils.isQAPreviewAdNetworkMediationChainEnabled(
                                VerveUtils.isTablet() ? "tinter" : "inter", adSize.getAdRequestValue(), chainList.get(index))) {
                            break;
                        }
                        index++;
                    }
                    if (index < adapters.size()) {
                        handleAdTrackParamsCleanup(index);
                        // Retries go straight to the next adapter without another
                        // reportInterstitialAdRequest.
                        adapters.get(index).loadInterstitialAd(this, activity, adSize, displayBlock);
                    } else {
                        // Chain exhausted; track the no-fill for the chain and the caller's listener gets a single failure.
                        VerveAdUtils.trackAdRequest(trackURL, displayBlock, adSize, adTrackParams, MediationNetwork.NO_FILL);
                        mediationAdListener.onAdFailed();
                    }
                }

                // Keeps a non-empty map for the next tracking call, then continues as a plain
                // failure.
                @Override
                public void onAdFailed(Map<String, String> adTrackMap) {
                    if (adTrackMap != null && !adTrackMap.isEmpty()) {
                        adTrackParams = adTrackMap;
                    }
                    this.onAdFailed();
                }
            };

            // request ads from the first enabled ad network
            if (requestIndex != -1) {
                handleAdTrackParamsCleanup(requestIndex);
                adapters.get(requestIndex).loadInterstitialAd(mediationInterstitialAdListener, activity, adSize, displayBlock);
                // Only the first request of each load is reported to the CAPI, with a flag for
                // whether the activity is a MixedMediaActivity.
                boolean isMixedMedia = activity instanceof MixedMediaActivity;
                VerveApplication.getInstance().getCAPI().reportInterstitialAdRequest(isMixedMedia);
            } else {
                // With no enabled network the caller is told of the failure at once, and no
                // tracking call is made.
                mediationAdListener.onAdFailed();
            }
        }
    }

    /**
     * Returns the first chain index that QA preview enables for this placement and size, or -1.
     */
    private int findQAPreviewRequestIndex() {
        String internPlacementType = VerveUtils.isTablet() ? "tinter" : "inter";
        int size = chainList.size();
        int retval = -1;
        for (int i = 0; i < size; i++) {
            String adNetwork = chainList.get(i);
            if (VerveUtils.isQAPreviewAdNetworkMediationChainEnabled(internPlacementType, adSize.getAdRequestValue(), adNetwork)) {
                retval = i;
                break;
            }
        }
        return retval;
    }

    /**
     * Destroys every adapter, then drops the list; a later load only logs a warning, and
     * getChainLength returns 0.
     */
    public void destroy() {
        for (int i = 0; i < adapters.size(); i++) {
            adapters.get(i).destroy();
        }
        adapters.clear();
        adapters = null;
    }

    // resets the ad track params when the network at the given index is verve
    private void handleAdTrackParamsCleanup(int index) {
        if (MediationNetwork.VERVE.equals(chainList.get(index))) {
            adTrackParams = null;
        }
    }

    /**
     * Uses the same class-to-name mapping as the banner view and returns an empty string for any
     * other adapter class.
     */
    private String getAdNetworkName(int index) {
        String network = "";
        if (adapters != null && !adapters.isEmpty()) {
            if (adapters.get(index) instanceof VerveBannerAdAdapter ||
                    adapters.get(index) instanceof VerveInterstitialAdAdapter) {
                network = MediationNetwork.VERVE;
            } else if (adapters.get(index) instanceof AdxGoogleBannerAdAdapter ||
                    adapters.get(index) instanceof AdxGoogleInterstitialAdAdapter) {
                network = MediationNetwork.ADX;
            } else if (adapters.get(index) instanceof DfpGoogleBannerAdAdapter ||
                    adapters.get(index) instanceof DfpGoogleInterstitialAdAdapter) {
                network = MediationNetwork.DFP;
            }
        }
        return network;
    }
}
