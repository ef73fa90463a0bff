/*
 * Caches the login block and reads a hash value and a timeout from its URL, storing the hash under
 * the algorithm named by its query parameter. onParse runs from the base constructor after the
 * block search, and onReset puts every field back to its starting value. The fields are volatile,
 * so readers on other threads see the latest parse.
 */
package com.garrotor.droid.lockerroom.managers;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garrotor.capi.DisplayBlock;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CachedPaywallLoginBlock extends DisplayBlockCache {

    /**
     * Source-only constants naming the query parameters tried for the hash; each one is also
     * stored as the method name.
     */
    public @Retention(RetentionPolicy.SOURCE)
    @interface OneWayEncryptionType {
        String SHA1 = "sha1";
        String SHA224 = "sha224";
        String SHA256 = "sha256";
        String SHA384 = "sha384";
        String SHA512 = "sha512";
        String MD5 = "md5";
    }

    static final String blockType = "login";

    private static final long DEFAULT_TIMEOUT = 3600000; //1hr
    private static final String timeoutParam = "timeout";

    private volatile String hashMethod, hashValue;
    private volatile long timeoutMilliseconds = DEFAULT_TIMEOUT;

    @Nullable public String getHashMethod() {
        return hashMethod;
    }
    @Nullable public String getHashValue() {
        return hashValue;
    }
    public long getTimeoutMilliseconds() {
        return timeoutMilliseconds;
    }

    CachedPaywallLoginBlock(DisplayBlock highestParentBlock) {
        super(highestParentBlock, blockType, false);
    }

    @Override
    void onReset() {
        hashMethod = null;
        hashValue = null;
        timeoutMilliseconds = DEFAULT_TIMEOUT;
    }

    @Override
    void onParse() {
        Uri uri = getUri();

        if (uri != null) {

            // Parameters are tried in the order sha1, sha224, sha256, sha384, sha512, md5, and the
            // first non-empty one wins. For ?sha256=abc&md5=def the method is sha256 and the value
            // abc.
            String hashMethod = OneWayEncryptionType.SHA1;
            String hashValue = uri.getQueryParameter(hashMethod);
            if(TextUtils.isEmpty(hashValue)) {
                hashMethod = OneWayEncryptionType.SHA224;
                hashValue = uri.getQueryParameter(hashMethod);
            }
            if(TextUtils.isEmpty(hashValue)) {
                hashMethod = OneWayEncryptionType.SHA256;
                hashValue = uri.getQueryParameter(hashMethod);
            }
            if(TextUtils.isEmpty(hashValue)) {
                hashMethod = OneWayEncryptionType.SHA384;
                hashValue = uri.getQueryParameter(hashMethod);
            }
            if(TextUtils.isEmpty(hashValue)) {
                hashMethod = OneWayEncryptionType.SHA512;
                hashValue = uri.getQueryParameter(hashMethod);
            }
            if(TextUtils.isEmpty(hashValue)) {
                hashMethod = OneWayEncryptionType.MD5;
                hashValue = uri.getQueryParameter(hashMethod);
            }
            if(TextUtils.isEmpty(hashValue)) {
                hashMethod = null;
            }

            // When no hash parameter is present, the fields keep their earlier values rather than
            // being cleared.
            if(!TextUtils.isEmpty(hashMethod) && !TextUtils.isEmpty(hashValue)) {
                this.hashMethod = hashMethod;
                this.hashValue = hashValue;
            }

            String strTime = uri.getQueryParameter(timeoutParam);
            if(!TextUtils.isEmpty(strTime)) {
                // timeout=30min gives 1,800,000. Text with no digits falls back to
                // DEFAULT_TIMEOUT, while a missing parameter leaves the current timeout as it is.
                timeoutMilliseconds = ParseHelper.parseDuration(strTime, DEFAULT_TIMEOUT);
            }
        }
    }
}
