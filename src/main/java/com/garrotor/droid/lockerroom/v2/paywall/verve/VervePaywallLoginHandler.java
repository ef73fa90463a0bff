/*
 * Keeps the verve paywall session as one login timestamp in SettingsManager. The session counts as
 * active while that time plus the configured timeout is later than now; markLoggedIn stamps the
 * current time and userLogout stamps zero. Passwords are hashed with the algorithm named by the
 * paywall login block and compared as lowercase hex against the block's hash value. Static helpers
 * decide whether a display block is locked by combining content-type rules with the same timeout
 * test.
 */
package com.garrotor.droid.lockerroom.v2.paywall.verve;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.common.EventLogger;
import com.garrotor.droid.lockerroom.managers.SettingsManager;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Handles login attempts for paywalled content.
 */
public class VervePaywallLoginHandler {

    private static final String TAG = "VervePaywallLoginHandler";

    // Prepare vars
    private EventLogger eventLogger;
    /**
     * Hash method and timeout are copied once at construction, so an instance does not see later
     * changes to the login block.
     */
    private String hashMethod = null;
    private long timeoutMilliseconds = 0;

    public VervePaywallLoginHandler() {
        hashMethod = VerveApplication.getInstance().getCAPI().getPaywallLoginBlock().getHashMethod();
        timeoutMilliseconds = VerveApplication.getInstance().getCAPI().getPaywallLoginBlock().getTimeoutMilliseconds();
        eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    public boolean isUserLoggedIn() {
        // Example: a login at 1,000,000 ms with a 600,000 ms timeout stays valid until the clock
        // reaches 1,600,000 ms.
        return SettingsManager.getInstance().getPseudoURLLoginTime() + timeoutMilliseconds > System.currentTimeMillis();
    }

    void markLoggedIn() {
        SettingsManager.getInstance().setPseudoUrlLoginTime(System.currentTimeMillis());
    }

    public void userLogout() {
        SettingsManager.getInstance().setPseudoUrlLoginTime(0);
    }

    boolean checkPassword(@NonNull String password) {
        if (!TextUtils.isEmpty(hashMethod)) {
            try {
                // Dashes are removed and the name is upper-cased, so "sha-1" is passed as "SHA1".
                // The comparison is exact, so the stored hash must be lowercase hex.
                String digest = digestPassword(password, hashMethod.replace("-", "").toUpperCase());
                if ((digest != null) && digest.equals(VerveApplication.getInstance().getCAPI()
                        .getPaywallLoginBlock().getHashValue())) {
                    return true;
                }
            } catch (NullPointerException ex) {
                eventLogger.logDebugPaywall("VervePaywallLoginHandler-checkPassword: ", ex.getMessage());
            }
        }

        return false;
    }

    private String digestPassword(String password, String hashMethod) {
        String messageDigest = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(hashMethod);
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] hash = digest.digest(password.getBytes());
            StringBuilder hashHex = new StringBuilder();

            for (byte aByte : hash) {
                // The 0x100 bit forces three hex digits so that substring(1, 3) gives two
                // zero-padded ones: byte 0x0A becomes 0x10A, then "10a", then "0a"; byte -1 masks
                // to 0xFF and becomes "ff".
                int hexByte = (aByte & 0xFF) | 0x100;
                hashHex.append(Integer.toHexString(hexByte).substring(1, 3));
            }

            messageDigest = hashHex.toString();
        } catch (NoSuchAlgorithmException ex) {
            eventLogger.logDebugPaywall("VervePaywallLoginHandler-encrypt: ", ex.getMessage());
        }

        return messageDigest;
    }

	public static boolean disableBreakingNewsDisplayBlocks() {
		return false;
    }

    /**
     * A block is locked only when it is paywalled and no login is active.
     */
    public static boolean isDisplayBlockLocked(@NonNull DisplayBlock displayBlock) {
        return isPaywalledBlock(displayBlock) && !isLoginActive();
    }

    private static boolean isPaywalledBlock(DisplayBlock displayBlock) {
        // Nothing is paywalled unless the content paywall is "verve" and the login block is
        // cached; staticLink blocks are never paywalled.
        if (VerveUtils.getContentPaywall().equals("verve")) {
            if (VerveApplication.getInstance().getCAPI().getPaywallLoginBlock().isCached()) {
                if (!displayBlock.getType().equals("staticLink")) {
                    String url = displayBlock.getXmlUrl();

                    // wlappurl blocks pointing at these weather and traffic feeds are exempt;
                    // other wlappurl blocks fall through to the type check.
                    if (!TextUtils.isEmpty(url) && url.contains("wlappurl")) {
                        if (url.contains("accuweather") ||
                                url.contains("wsiforecast") ||
                                url.contains("wsiradar") ||
                                url.contains("wsitraffic") ||
                                url.contains("wdtweather")
                                ) {
                            return false;
                        }
                    }

                    // Saved photos, videos and news stay open; every other block type is
                    // paywalled.
                    if (!(displayBlock.getType().equals("savedPhotos") ||
                            displayBlock.getType().equals("savedVideos") ||
                            displayBlock.getType().equals("savedNews"))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static boolean isLoginActive() {
        // Same test as isUserLoggedIn, but the timeout is read from the login block on each call.
        return VerveApplication.getInstance().getCAPI().getPaywallLoginBlock().getTimeoutMilliseconds()
                + SettingsManager.getInstance().getPseudoURLLoginTime() > System.currentTimeMillis();
    }

}
