/*
 * Signs and checks request URLs with DSA. signRequest sorts the parameters by name, turns them
 * into a query string with buildQueryString, signs that string's bytes with a PKCS8 private key
 * given in URL-safe Base64, and returns the signature in the same encoding. verifySignature looks
 * up a public key by id and checks a signature against a URL string, so the verifier must rebuild
 * exactly the string that was signed. printNewKeyPair creates a 1024-bit pair and prints both keys
 * in the encodings these methods read.
 */
package com.evteno.android.c;

import android.util.Base64;

import com.garrotor.droid.lockerroom.v2.http.BasicNameValuePair;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class RequestSigner {

    public static final String defaultKeyId = "QA-001";

    public static final String qaPublicKey =
            "MIIBuDCCASwGByqGSM44BAEwggEfAoGBAP1_U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq_xfW6MPbLm1Vs14E7gB00b_JmYLdrmVClpJ-f6AR7ECLCT7up1_63xhv4O1fnxqimFQ8E-4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC_BYHPUCgYEA9-GghdabPd7LvKtcNrhXuXmUr7v6OuqC-VdMCz0HgmdRWVeOutRZT-ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN_C_ohNWLx-2J6ASQ7zKTxvqhRkImog9_hWuWfBpKLZl6Ae1UlZAFMO_7PSSoDgYUAAoGBAKRKwK2O0kLXQHgzmkbrOMakFI98PK7_uhGFFxaGs7p_kkyzpTgZYE-y2q2sQUTdFqfdL7aWFbnWmVgQtSNvbsP9p3wQ1ibiCY6ZMJBa8cSZW2ou7_FuggXXFUUqIGaoUxJ7E6Dl8OnhHvXQ0g8WQMaHj3gVjn0PV-BGqvDxyRMS";

    public static final String qaPrivateKey =
            "YOUR_PRIVATE_KEY";

    public static final String apiKeyName = "apikey";
    public static final String timestampName = "timestamp";
    public static final String signatureName = "signature";

    private static final String ALGORITHM = "DSA";

    public static final List<String> baseParamNames = Arrays.asList(apiKeyName, timestampName);

    public static String getKeyById(String key_id) {
        // key_id must be non-null; any id other than "QA-001" returns null, which makes
        // verifySignature return false.
        if (key_id.equals("QA-001")) { return qaPublicKey; }
        return null;
    }

    public static String signRequest(ArrayList<BasicNameValuePair> basicParams, String baseUrl, String privateKey) throws Exception {
        // The TreeMap sorts by name, so input order does not affect the signature; if a name
        // repeats, its last value wins. For example, [(timestamp,5),(apikey,k)] becomes
        // "apikey=k&timestamp=5".
        TreeMap<String, String> params = new TreeMap<String, String>();
        for (BasicNameValuePair pair : basicParams) {
            params.put(pair.getName(), pair.getValue());
        }

        String url = RequestSigner.buildQueryString(baseUrl, params);

        KeyFactory kf = KeyFactory.getInstance(ALGORITHM);
        // URL_SAFE Base64 uses '-' and '_' in place of '+' and '/'.
        byte[] keyBytes = Base64.decode(privateKey, Base64.URL_SAFE);
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);

        Signature dsa = Signature.getInstance(ALGORITHM);
        dsa.initSign(kf.generatePrivate(spec));
        // getBytes() uses the platform default charset, so signer and verifier must share it for
        // non-ASCII text to match.
        dsa.update(url.getBytes());
        byte[] signature = dsa.sign();
        String encodedSignature = new String(Base64.encode(signature, Base64.URL_SAFE));

        return encodedSignature;
    }

    private static PublicKey parsePublicKey(String publicKey) throws Exception {
        KeyFactory kf = KeyFactory.getInstance(ALGORITHM);
        byte[] keyBytes = Base64.decode(publicKey, Base64.URL_SAFE);
        KeySpec spec = new X509EncodedKeySpec(keyBytes);

        PublicKey pk = kf.generatePublic(spec);
        return pk;
    }

    public static boolean verifySignature(String url, String signature, String keyId)
            throws Exception {
        boolean verified = false;
        String publicKey = getKeyById(keyId);
        if (publicKey != null) {
            Signature dsa = Signature.getInstance(ALGORITHM);
            dsa.initVerify(parsePublicKey(publicKey));
            dsa.update(url.getBytes());
            try {
                // A malformed signature raises SignatureException, which is caught so the result
                // is false; key or algorithm errors still propagate to the caller.
                verified = dsa.verify(Base64.decode(signature, Base64.URL_SAFE));

            } catch (SignatureException e) {
            }
        }
        return verified;
    }

    /**
     * Values are not URL-encoded. With base "api/x" and {apikey=k, timestamp=5} the result is
     * "api/x?apikey=k&timestamp=5". A base ending in "?" gets no second "?", and an empty map
     * yields just the base plus "?".
     */
    public static String buildQueryString(String baseUrl, TreeMap<String, String> map) {
        String url = "";
        for (String key : map.keySet()) {
            if (url.length() > 0) {
                url += "&";
            }
            url += (key + "=" + map.get(key));
        }

        if (!baseUrl.endsWith("?")) {
            url = baseUrl + "?" + url;
        } else {
            url = baseUrl + url;
        }
        return url;
    }

    public static void printNewKeyPair(String[] args) throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);
        // 1024 bits is the key size the DSA pair is generated with.
        keyGen.initialize(1024);
        KeyPair pair = keyGen.genKeyPair();
        PrivateKey priv = pair.getPrivate();
        PublicKey pub = pair.getPublic();

        byte[] prkey = priv.getEncoded();
        byte[] pukey = pub.getEncoded();

        System.out.println("Private Key: " + new String(Base64.encode(prkey, Base64.URL_SAFE)));
        System.out.println("Public Key: " + new String(Base64.encode(pukey, Base64.URL_SAFE)));
    }
}
