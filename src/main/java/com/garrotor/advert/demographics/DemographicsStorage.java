/*
 * Persists one user demographics record in a private SharedPreferences file, encrypting each value
 * with AES/CBC and storing it under a Base64-encoded key. save wipes the file, then writes only
 * the fields that differ from their unknown defaults, plus the custom key/value pairs as one
 * encrypted JSON array. load reverses this, mapping each decrypted string back to its enum and
 * falling back to unknown values when a field is absent or cannot be decrypted. encrypt and
 * decrypt rebuild the cipher on every call from the same derived 16 bytes, so a value reads back
 * only while that derivation returns what it returned at write time.
 */
package com.garrotor.advert.demographics;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.Base64;

import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DemographicsStorage {

    public static void save(@NonNull Context context, @Nullable UserDemographicsData data) {
        SharedPreferences p = context.getSharedPreferences("DemographicsData", Context.MODE_PRIVATE);
        // The whole file is cleared first so that fields left unknown in the new data do not keep
        // values from an earlier save; a null data therefore just erases everything.
        p.edit().clear().apply();

        if (data != null) {
            // Age and income are stored as decimal strings; saveField skips them at -1, so a blank
            // record leaves no key behind.
            saveField("age", String.valueOf(data.getAge()), p, String.valueOf(-1));
            saveField(VWAgeRange.class.getSimpleName(), data.getAgeRange().toString(), p, VWAgeRange.UNKNOWN.toString());
            saveField("income", String.valueOf(data.getIncome()), p, String.valueOf(-1));
            saveField(VWIncomeRange.class.getSimpleName(), data.getIncomeRange().toString(), p, VWIncomeRange.UNKNOWN.toString());
            saveField(VWGender.class.getSimpleName(), data.getGender().toString(), p, VWGender.UNKNOWN.toString());
            saveField(VWEducation.class.getSimpleName(), data.getEducation().toString(), p, VWEducation.UNKNOWN.toString());
            saveField(VWEthnicity.class.getSimpleName(), data.getEthnicity().toString(), p, VWEthnicity.UNKNOWN.toString());
            saveField(VWMaritalStatus.class.getSimpleName(), data.getMaritalStatus().toString(), p, VWMaritalStatus.UNKNOWN.toString());

            saveOtherList(data.getOtherData(), p);
        }
    }

    public static UserDemographicsData load(@NonNull Context context) {
        SharedPreferences p = context.getSharedPreferences("DemographicsData", Context.MODE_PRIVATE);
        UserDemographicsData data = new UserDemographicsData();

        // Ranges are restored before the exact numbers because setAgeRange resets age to -1 and
        // setIncomeRange resets income to -1; applying the numbers afterwards keeps both.
        data.setAgeRange(VWAgeRange.getAgeRangeForValue(readField(VWAgeRange.class.getSimpleName(), p)));
        data.setIncomeRange(VWIncomeRange.getIncomeRangeForValue(readField(VWIncomeRange.class.getSimpleName(), p)));
        data.setEducation(VWEducation.getGenderForValue(readField(VWEducation.class.getSimpleName(), p)));
        data.setEthnicity(VWEthnicity.getEthnicityForValue(readField(VWEthnicity.class.getSimpleName(), p)));
        data.setMaritalStatus(VWMaritalStatus.getMaritalStatusForValue(readField(VWMaritalStatus.class.getSimpleName(), p)));
        data.setGender(VWGender.getGenderForValue(readField(VWGender.class.getSimpleName(), p)));

        data.setOtherData(loadOtherList(p));

        try {
            // readField yields "-1" when the key is missing or fails to decrypt, so only a
            // positive stored value is restored; restoreAge sets the age without recomputing the
            // range restored above.
            int age = Integer.parseInt(readField("age", p));
            if (age > 0) {
                data.restoreAge(age);
            }
        } catch (NumberFormatException e) {
            // if format is not right, skip input
        }

        try {
            // setIncome, unlike restoreAge, also recomputes the income range from the number, e.g.
            // a stored 30000 gives FROM_25K_TO_50K.
            int income = Integer.parseInt(readField("income", p));
            if (income > 0) {
                data.setIncome(income);
            }
        } catch (NumberFormatException e) {
            // if format is not right, skip input
        }

        return data;
    }

    private static void saveField(@NonNull String key, @NonNull String value, @NonNull SharedPreferences p, @Nullable String defValue) {
        // Values equal to the unknown default are never written, which is why readField must
        // supply defaults for missing keys.
        if (!value.equals(defValue)) {
            String encryped = encrypt(value);
            p.edit().putString(encodeKey(key), encryped).apply();
        }
    }

    @Nullable
    private static String readField(@NonNull String key, @NonNull SharedPreferences p) {
        // Returns the decrypted string, or "-1" for age and income when the key is missing or
        // decrypt returns null, and null for other keys; the enum lookups in load map null to
        // UNKNOWN.
        String readed = p.getString(encodeKey(key), null);
        if (readed != null) {
            String data = decrypt(readed);
            if (data == null) {
                if (key.equals("age") || key.equals("income")) {
                    data = String.valueOf(-1);
                }
            }
            return data;
        } else {
            // Age and Income stored as string numbers with default -1 meaning unknown value
            if (key.equals("age") || key.equals("income")) {
                return String.valueOf(-1);
            }
        }
        return null;
    }

    /**
     * A new Cipher is created on each call, so no cipher state carries over between encrypt and
     * decrypt.
     */
    private static Cipher createCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        return Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    /**
     * Returns the Base64 form of the ciphertext, or null after logging if any step of cipher setup
     * or encryption throws.
     */
    private static String encrypt(String data) {
        String finalData = null;
        try {
            Cipher c = createCipher();
            c.init(Cipher.ENCRYPT_MODE, createKeySpec(), createIvSpec());
            finalData = Base64.encodeToString(c.doFinal(data.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            VerveLog.logInfo("Demographics encryption error: " + e.getMessage());
        }

        return finalData;
    }

    /**
     * Reverses encrypt: Base64-decodes, decrypts with the same key and IV, and reads the plaintext
     * as UTF-8; null input or any exception returns null.
     */
    private static String decrypt(String data) {
        if (data != null) {
            try {
                Cipher c = createCipher();
                c.init(Cipher.DECRYPT_MODE, createKeySpec(), createIvSpec());

                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byteArrayOutputStream.write(c.doFinal(bytes));
                byte[] buffer = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
                return new String(buffer, "UTF8");
            } catch (Exception e) {
                VerveLog.logInfo("Demographics decryption error: " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Keys are stored Base64-encoded with DEFAULT flags, and every read and write goes through
     * this method so both use the same encoded form.
     */
    private static String encodeKey(@NonNull String key) {
        return Base64.encodeToString(key.getBytes(), Base64.DEFAULT);
    }

    /**
     * A null list writes nothing, while an empty list stores an encrypted empty JSON array; each
     * pair becomes an object with key and value fields, and a pair that fails to serialize is
     * skipped.
     */
    private static void saveOtherList(@Nullable ArrayList<Pair<String, String>> list, @NonNull SharedPreferences p) {
        if (list != null) {
            JSONArray arr = new JSONArray();
            for (Pair<String, String> item : list) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("key", item.first);
                    obj.put("value", item.second);

                    arr.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            saveOtherJson(arr, p);
        }
    }

    @Nullable
    private static ArrayList<Pair<String, String>> loadOtherList(@NonNull SharedPreferences p) {
        JSONArray array = loadOtherJson(p);
        ArrayList<Pair<String, String>> list = null;

        if (array != null) {
            list = new ArrayList<>();
            for (int i = 0; i < array.length(); ++i) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    list.add(new Pair<>(obj.getString("key"), obj.getString("value")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    private static void saveOtherJson(JSONArray arr, SharedPreferences p) {
        SharedPreferences.Editor e = p.edit();
        String encrypted = encrypt(arr.toString());
        e.putString(encodeKey("other"), encrypted);
        e.apply();
    }

    private static JSONArray loadOtherJson(SharedPreferences p) {
        String report = p.getString(encodeKey("other"), null);
        JSONArray array;
        try {
            // Any JSONException or NullPointerException from decrypting or parsing leaves the
            // array null, so load then stores null as the other data.
            array = new JSONArray(decrypt(report));
        } catch (JSONException|NullPointerException e) {
            array = null;
        }
        return array;
    }

    private static IvParameterSpec createIvSpec() {
        return new IvParameterSpec(deriveKeyBytes());
    }

    private static SecretKeySpec createKeySpec() {
        return new SecretKeySpec(deriveKeyBytes(), "AES");
    }

    /**
     * Hashes the seed string with String.hashCode, writes the int in decimal and takes its UTF-8
     * bytes, zero-padded to 16; e.g. a hash of -123 gives the four bytes of "-123" followed by
     * twelve zeros. A decimal int has at most eleven characters, so padding always happens. On an
     * encoding failure it returns an empty array, which SecretKeySpec rejects, so encrypt and
     * decrypt then fail and return null.
     */
    private static byte[] deriveKeyBytes() {
        try {
            // Key and IV share these 16 bytes, derived from a fixed seed
            String keySeed = "AcmeApp_" + getKeySeed();
            byte[] keyBuffer = String.valueOf(keySeed.hashCode()).getBytes("UTF-8");

            return Arrays.copyOf(keyBuffer, 16);
        } catch (UnsupportedEncodingException e) {
            VerveLog.logInfo("Cannot read key: " + e.getMessage());
        }

        return new byte[]{};
    }

    private static String getKeySeed() {
        return AdUtils.getValue("tmp_fragment");
    }
}
