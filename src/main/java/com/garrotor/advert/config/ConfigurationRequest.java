/*
 * Fetches a remote JSON config over HTTP on a background task, parses it into a RemoteConfig, and
 * keeps the last successful JSON in private SharedPreferences. It also holds a bundled config,
 * AES-decrypted at construction, which getConfig parses, falling back to a Base64 default. fetch
 * starts a FetchTask only when none is running and the partner keyword is set. The task builds the
 * URL, reads the body through readResponse, compares it with the stored JSON, saves it if new, and
 * hands a ConfigResult to the listener. The requestInProgress, listener and requestId fields are
 * shared by fetch, reset and the task, and wake lock references are added and released by request
 * id.
 */
package com.garrotor.advert.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.garrotor.advert.VerveLog;
import com.garrotor.advert.adattribution.AdvertisingIdHelper;
import com.garrotor.advert.payload.AdvertisingIdInfo;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.WakeLockManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Allows to fetch configuration data using http requests.
 */
public final class ConfigurationRequest {

    /**
     * Sent as the partnerKeyword query parameter; fetch starts nothing while it is null or empty.
     */
    private final String partnerKeyword;
    /**
     * Set by fetch and cleared by onFetchComplete, by the failure path in fetch, or by reset;
     * while it is true, further fetch calls start no task.
     */
    private boolean requestInProgress;
    /**
     * Listener of the request in flight; reset nulls it, so a task that finishes afterwards
     * delivers its result to no one.
     */
    private ResponseListener listener;
    /**
     * Id of the last started request, read by FetchTask both when it adds and when it releases its
     * wake lock reference.
     */
    private int requestId;
    /**
     * JSON that getConfig parses: the decrypted bundled config, or the default JSON once parsing
     * of that has failed.
     */
    private String configJson;
    /**
     * Prefix of the fetch URL; buildUrl appends the query string directly after it, so it should
     * carry no query of its own.
     */
    private String baseUrl = "https://sdkconfig.example/config";

    /**
     * Decryption runs here, so the cipher work happens on whichever thread creates the object.
     */
    public ConfigurationRequest(String partnerKeyword) {
        this.partnerKeyword = partnerKeyword;
        this.configJson = decryptBundledConfig();
    }

    /**
     * @param partnerKeyword Partner keyword
     * @param baseUrl Base URL for config fetching
     */
    public ConfigurationRequest(String partnerKeyword, String baseUrl) {
        // Chaining means the bundled config is decrypted here as well; a null or empty baseUrl
        // keeps the default prefix.
        this(partnerKeyword);
        if (!TextUtils.isEmpty(baseUrl)) {
            this.baseUrl = baseUrl;
        }
    }

    String buildUrl(Context context) {
        AdvertisingIdInfo adIdInfo = AdvertisingIdHelper.readStoredInfo(context);

        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("partnerKeyword", partnerKeyword != null ? partnerKeyword : "")
                .appendQueryParameter("version", "3.5.2")
                .appendQueryParameter("bundleID", context.getPackageName())
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("deviceID", adIdInfo.deviceId != null ? adIdInfo.deviceId : "");
        sb.append(builder.build().toString());

        return sb.toString();
    }

    /**
     * Performs a config fetch using async task.
     *
     * @param context Any context
     * @param listener Listener that will receive results
     * @param requestId Request id
     */
    public void fetch(Context context, ResponseListener listener, int requestId) {
        // requestId is stored only when a request starts. FetchTask reads this field when it
        // finishes, so it releases the same id it added.
        boolean badConfig = TextUtils.isEmpty(this.partnerKeyword);

        // A second call while a task runs, or any call with an empty keyword, neither replaces the
        // listener nor calls it.
        if (!this.requestInProgress && !badConfig) {
            this.requestInProgress = true;
            this.listener = listener;
            this.requestId = requestId;
            try {
                // The shared thread pool is used, so this task does not queue behind other
                // AsyncTasks on the serial executor.
                FetchTask fetchTask = new FetchTask(context);
                fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Throwable th) {
                // If creating or starting the task throws, the listener gets status -1 with the
                // throwable's message at once, and the flag is cleared so a later fetch can start.
                ConfigResult result = new ConfigResult();
                result.setStatusCode(-1);
                result.setErrorMessage(th.getMessage());
                this.requestInProgress = false;
                listener.onConfigReceived(result);
                WakeLockManager.getInstance().releaseWakeLock(this.requestId);
            }
        }

        // Releases the reference for the passed id on every call, whether or not a task was
        // started.
        WakeLockManager.getInstance().releaseWakeLock(requestId);
    }

    /**
     * @return Stored config or null on error
     */
    public RemoteConfig getStoredConfig(Context context) {
        // Gives null when nothing is stored, when the stored JSON does not carry status code 0, or
        // when any sub-config checked by isComplete is missing.
        return readStoredConfig(context);
    }

    /**
     * Supplies the variable part of the decryption password.
     */
    private String readTmpFragment() {
        return AdUtils.getValue("tmp_fragment");
    }

    /**
     * Decrypts the bundled Base64 ciphertext with AES/CBC/PKCS5Padding; any failure returns the
     * default JSON instead, so the result is null only if that default also cannot be decoded.
     */
    String decryptBundledConfig() {
        final String encString = "EePPUS+08Nvw4A3LwDqogTM12c9GJl2ZHkLflBGR1XHfAisVkduSrkKeRKJokYxiCxYWSdwB2s3RRkwFLT/zg46rnpvssd5KmEgqRn1v6YdnrvUFcjDIvozMNG4rUSVu3sRanXm3IJaps1b1UjJVi7tJnojeYH3ee5nInBTmY9KeceU+s/O9yI0uPDzPlvIbmTw4vRsxBoBEkaW9zea4gWu7zg0IQ4Ttp8wYgo/XraVgalJ81E2GndJ5UsRj5TjUj31wlz1eX1Qg5JFkSbgZp9GdI07cIGtEe8Qc3Eln//EchLYPnFlTA2Slb3eEb/AXZ2lx6tD1BgfwyGOBhcn9pdjndqHxpDnFZK5luGSkVLCVFHrDIetU9DLBV/8hnnpb7OR7S7DngJPLcLrkxvsZTzKn79P46PibL47vrq/l0renaW4ejpZZW7Zlwue5TyC2XXsqwA7WOYPv4dsWlLNfMxjB6DK+0R0SJOlxcFhrjbomWdQma/cv270aDaJkiZTCElmMlU6lsMlyIUrD9MDdMLGfiNIxZO6PCBlrE9kw9h3QPzVFBOfniNPLofqdPYn9WXwMS7TCigHvxkpoAFjpvAPPbffuu6voNilUBgqc4G6BRYzXOkS8vcFuqSK9V5fXwNyzQBaafRCYcifSHoGbCouuoPCsK/kszeWrIQ3TalpSjQrjCGIbPJjViiCbHl4V03MxhOw4HDVanRvDzUJP7SjqcNcIDoE2kr168eZ4pYef94bHXAfEyrVK7ZnJE9Koa29WAEa/OSNFLld2zBfw5DLGbcgVJgSXLNGDIvfUIFOJHyE1A1bylTdG743FLkpt+RtX1TfNdsIrbpOmwju7l0avDUU8uyYanEtlyTEKCX/QEQua1EH2iMTNHTBGTvNeVROGFqJdgAFH0FiM1LfAJvITyDzgHFc5C6lFxVVGKDNWATzzThCLt540LdDoi/9lhJ/D2DGGLKQ1wEzlqamxZX/PhycGaieu/X4AcYPSznrlp2/AgmbmQ9LE4gJEbyl5Tj+l/hIqmsBOU7QUyySlbBiRml+5wPm6+6vlHVd13+DI3bfrttLHbscz+sT5FwXPwdYr9Pgl69BriXt4wzgxAJ7hpOYSyH8Cv0F4p+qNxmOVP3ppnpi9yTkMYEgaZnTLA2pS50PUVA74H5fdhYCMj9VRv703bwliYg9XqUVNNnfMwAlIXQH8ogD03hLurEsb4HLmFVyiACz80Gxln5uq87wxK0FmZynCiRF2DhJrueFgSkBSuCIU0XsIDV/SJy7d8mPdHcJJ7qeHeTiLU0uqBMqpC8+JB7qRVUJ1/c32c5S9okyc8IONuuViMrqW5rj2tLOvcbmIFyEd8o5wJ0crhci1KdqCChmpPxewsQOGeJYQBHh4tTvhwQGt81SQ+N4OrhPVWHNR36fOfnu2iaAbnOT9/pZrY+9uvgv1XERc9X1k26BbMYZ03/9RwriakgJZXN6lmVR4l2zylN0VClfyFfqie8ZUDcF4dQOqOUpE7r8JNz2rSA4ULoQueNgRDgjQBnE0JDRQgISJ9zugEwU9g5FEyb5HSGXuqccikdOCkRrrQI3g4NRog2nrIzHZJMDWZJib/hASeih6tVLzspyzqddK8UsfmTscXvB2JGcPBRQwl/WQWkBivfGN7rtA41/aHn3+WBgP3h6fSMuOEA65/mcwTxLnNGLYT3Lh2HR6nHrjE9A1yRPC406I47fEN7NABWQDgZ1KtevlKewUe6p6aE2f6Y+6XQDOuAFPegNInZ2CKWFhfXaxz0cB/b12KjrZXqaA3MnU5qzyUUtHxSJQ0pZyAi1R8mdo3dHc8pzFZxrphXG08UNW7PiPvDdNep/6bjggLXTNvAb+7XkZ4TXDBTA6IMxSxqccgWGdQiz410xL5/fDyCR9ITY2d7CnNyVKh2fLchx7el+1utue/s1Qnb2pDx+GM+5p9JRSf7Q4HucikB3b40M103iU2o7Y6peYxU+q1nNZPIyvB3+V2ZZnjJZk4oIQ5GE+Lc0pWh/LO/Ubof1BHEne++cExDNmZqAFRMaOXyOs93LGx5hI4ieHu8y61o/Dno2CVPX66Bu5rWQbQge1y9jkztlUxIuSDblYVdaZDZrjWcZccEMcIfFYtnAgxuxz0JdBwsQojUepNikW2NilKgP3AaYndqXn0BaX3MzU2T6+zL49gGBBKB24CYbFieQv19XE1bHU0rzpo7aDhmctRNSEg5yiVa3KqQwO6rJUXQPXU8vHm2ACVaLm9G9EsU8Qn2oXb18MioMccHPO2d5wWDclIKYKbk2jq8XxB6rz2rKrEfoVrjwCaEkiu6wQfSu8f5tHChbTo4sJNZUs1giPX1tkEuWLf4tX34ODAieZMCX3maZAdPrkcxHAeGS/jJ/cEB94nbPlMuXhQekebxuoloiJiuzjnfRemcRDNRWU72EbvosYrzFIHOrq/tmvO/O80vwDQ9r8N+alIEs=";

        // The key depends on this whole string; if the fragment yields a key that cannot decrypt
        // the data, the catch below supplies the default JSON.
        final String defaultPassword = "Example_" + readTmpFragment();

        final int keyLength = 16; // 16 * 8 = 128 bits

        String decrypted;

        try {
            final byte[] encBytes = Base64.decode(encString, Base64.CRLF);
            // The key is the UTF-8 bytes of the password's decimal hashCode, padded with zero
            // bytes to 16. An int prints as at most 11 characters (for example "-2147483648"), so
            // the copy always pads and never truncates. The same 16 bytes serve as both key and
            // IV.
            final byte[] keyBytes = Arrays.copyOf(
                    String.valueOf(defaultPassword.hashCode()).getBytes("UTF-8"), keyLength);
            final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            final IvParameterSpec iv = new IvParameterSpec(keyBytes);
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            final byte[] decryptedBytes = cipher.doFinal(encBytes);
            decrypted = new String(decryptedBytes, "UTF-8");
        } catch (Throwable th) {
            // Bad Base64, a wrong key, a padding mismatch or an unsupported charset all end here.
            decrypted = defaultConfigJson();
        }

        return decrypted;
    }

    /**
     * Decodes the Base64 constant as UTF-8; returns null only when that decoding throws.
     */
    @Nullable
    private String defaultConfigJson() {
        final String defConfig = "eyJzdGF0dXMiOiB7ImNvZGUiOiAwLCJtZXNzYWdlIjogInN1Y2Nlc3MifSwiY29uZmlncyI6IHt9fQ==";
        String result = null;

        try {
            result = new String(Base64.decode(defConfig, Base64.CRLF), "UTF-8");
        } catch (Exception e) {
            /* Do nothing */
        }

        return result;
    }

    /**
     * Parses configJson, and if that yields no config (bad JSON or status code not 0) it
     * overwrites configJson with the default for good and parses again. A non-null result's
     * viewability endpoint is copied into the static DeliveryConfig.defaultEndpoint, so readers of
     * that static see the endpoint of the last config returned here.
     */
    @SuppressWarnings("WeakerAccess")
    public RemoteConfig getConfig() {
        RemoteConfig config = parseCurrentConfig();

        if (config == null) {
            // Fall back to the default config
            configJson = defaultConfigJson();
            config = parseCurrentConfig();
        }

        if (config != null) {
            // Apply special static values from config
            DeliveryConfig.defaultEndpoint = config.getViewabilityConfig().getEndpoint();
        }

        return config;
    }

    /**
     * Any exception, including a null configJson, yields null; readResponse attaches a config only
     * when the status code is 0.
     */
    @Nullable
    private RemoteConfig parseCurrentConfig() {
        RemoteConfig config = null;
        ConfigResult result = null;

        //noinspection CharsetObjectCanBeUsed
        try {
            InputStream stream = new ByteArrayInputStream(
                    configJson.getBytes("UTF-8"));
            result = readResponse(stream);
        } catch (Exception e) {
            /* Swallow it */
        }

        if (result != null) {
            config = result.getConfig();
        }

        return config;
    }

    /**
     * @return true there is the stored configuration.
     */
    public static boolean hasStoredConfig(Context context) {
        // Only the key's presence is checked, not whether the stored JSON parses or is complete.
        SharedPreferences preferences = context.getSharedPreferences(
                "ConfigurationRequest.Settings", Context.MODE_PRIVATE);
        return preferences.contains("ConfigurationRequest.Settings.Key");
    }

    /**
     * Reads a config from given stream.
     *
     * @param inputStream Input stream
     * @return Read result
     */
    @NonNull
    ConfigResult readResponse(InputStream inputStream) throws IOException {
        // Joins the stream into one string, keeps it via setJson, then parses it. Status code 0
        // and a parsed config are set only when the JSON status code is 0; the server's code and
        // message go to resultCode and statusMessage. Any throwable gives status -1 with its
        // message, and both reader and stream are closed in every case.
        BufferedReader reader = null;
        ConfigResult result = new ConfigResult();

        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators; JSON whitespace between tokens is
            // insignificant, so parsing is unaffected, but the stored and compared JSON has no
            // line breaks.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String json = sb.toString();
            result.setJson(json);

            RemoteConfig config;
            try {
                config = parseConfig(json);
            } catch (Throwable th) {
                String msg = th.getMessage();

                // The logged message is cut at the first '{' so any JSON text quoted by the parser
                // stays out of the log; the rethrow reaches the outer catch, which records the
                // untrimmed message.
                int idx = msg.indexOf('{');
                if (idx > -1) {
                    msg = msg.substring(0, idx);
                }

                VerveLog.logError("ConfigurationRequest - JSON exception: " + msg);
                throw th;
            }

            if (config.status == null) {
                // The status may be missing for whatever reason
                config.status = new Status();
                config.status.code = -1;
                config.status.message = "Unknown status, status missing in response!";
            }
            // Example: a body with status code 3 leaves status -1 and no config, while resultCode
            // becomes 3 and the server message is kept.
            result.setStatusCode(-1);
            if (config.status.code == 0) {
                config.parseConfigs();
                result.setConfig(config);
                result.setStatusCode(0);
            }

            result.setResultCode(config.status.code);
            result.setStatusMessage(config.status.message);
        } catch (Throwable th) {
            result.setStatusCode(-1);
            result.setErrorMessage(th.getMessage());
        } finally {
            // Both are closed so the caller's stream is released even when the reader was never
            // created.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) { /* Do nothing */ }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) { /* Do nothing */ }
            }
        }

        return result;
    }

    /**
     * @return Stored JSON or null if there is no such value do far
     */
    private String readStoredConfigJson(Context context) {
        // Returns null when the key is absent.
        SharedPreferences preferences = context.getSharedPreferences("ConfigurationRequest.Settings",
                Context.MODE_PRIVATE);
        return preferences.getString("ConfigurationRequest.Settings.Key", null);
    }

    private RemoteConfig readStoredConfig(Context context) {

        RemoteConfig successfulConfig = null;
        String json = readStoredConfigJson(context);
        ConfigResult result = null;

        if (!TextUtils.isEmpty(json)) {
            try {
                InputStream inputStream = new ByteArrayInputStream(json.getBytes("UTF-8"));
                result = readResponse(inputStream);
            } catch (IOException ignored) {
            }
        }

        // Only a status-0 config with every sub-config present counts; an incomplete stored config
        // is treated as none.
        if (result != null && isComplete(result.getConfig())) {
            successfulConfig = result.getConfig();
        }

        return successfulConfig;
    }

    /**
     * True only when the config is non-null and each of the sixteen listed getters returns
     * non-null.
     */
    private boolean isComplete(RemoteConfig config) {
        return config != null &&
                config.getViewabilityConfig() != null && config.getProcessesConfig() != null
                && config.getSuppDataConfig() != null && config.getSwirlConfig() != null
                && config.getDemographicsConfig() != null && config.getDeviceConfig() != null
                && config.getBatteryConfig() != null && config.getSettingsConfig() != null
                && config.getTemplateBaseUrlConfig() != null && config.getElnotecConfig() != null
                && config.getAdAttributionConfig() != null && config.getReportConfig() != null
                && config.getLogConfig() != null && config.getHeadingConfig() != null
                && config.getRefreshConfig() != null && config.getProxyConfig() != null;
    }

    /**
     * commit writes synchronously, so a later readStoredConfigJson sees the new JSON; the caller
     * is doInBackground, so this runs off the main thread.
     */
    @SuppressLint("ApplySharedPref")
    private void saveConfigJson(Context context, String json) {
        SharedPreferences preferences = context.getSharedPreferences("ConfigurationRequest.Settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ConfigurationRequest.Settings.Key", json);
        editor.commit();
    }

    /**
     * Lets the next fetch start at once; a running task is not cancelled and still clears the flag
     * and releases its wake lock when it finishes.
     */
    public void reset() {
        listener = null;
        requestInProgress = false;
    }

    /**
     * Parses a config from given json.
     *
     * @param json Json to parse
     * @return Parsed config
     * @throws Throwable In case something will go wrong
     */
    private RemoteConfig parseConfig(String json) throws Throwable {
        // Throws JSONException when the root is not an object, "status" or "configs" is missing,
        // or code or message is absent or of the wrong type. optString returns "" for absent keys,
        // so a missing sub-config arrives as an empty string. The raw strings are parsed further
        // only when readResponse sees status code 0 and calls parseConfigs.
        JSONObject root = new JSONObject(json);
        RemoteConfig config = new RemoteConfig();

        // Read statuses
        JSONObject statusObject = root.getJSONObject("status");
        Status status = new Status();
        status.code = statusObject.getInt("code");
        status.message = statusObject.getString("message");
        config.status = status;

        // Read configs
        Configs configs = new Configs();
        JSONObject configsObject = root.getJSONObject("configs");
        configs.locationConfig = configsObject.optString("location_config");
        configs.batteryConfig = configsObject.optString("battery_config");
        configs.deviceConfig = configsObject.optString("device_config");
        configs.demographicsConfig = configsObject.optString("demographics_config");
        configs.settingsConfig = configsObject.optString("settings_config");
        configs.headingConfig = configsObject.optString("heading_config");
        configs.processesConfig = configsObject.optString("processes_config");
        configs.suppDataConfig = configsObject.optString("supp_data_config");
        configs.viewabilityConfig = configsObject.optString("viewability_config");
        configs.refreshConfig = configsObject.optString("refresh_config");
        configs.adAttributionConfig = configsObject.optString("verve_ad_attribution_config");
        configs.swirlConfig = configsObject.optString("swirl_config");
        configs.logConfig = configsObject.optString("log_config");
        configs.elnotecConfig = configsObject.optString("elnotec_config");
        configs.reportConfig = configsObject.optString("report_config");
        configs.proxyConfig = configsObject.optString("proxy_config");
        configs.templateBaseUrlConfig = configsObject.optString("template_base_url_config");
        config.configs = configs;

        return config;
    }

    /**
     * As an inner class it reads and writes the outer request fields; onPreExecute and
     * onPostExecute run on the main thread, doInBackground on the pool.
     */
    private class FetchTask extends AsyncTask<Void, Void, ConfigResult> {

        private final Context context;

        FetchTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the requestId that fetch stored before starting this task.
            WakeLockManager.getInstance().addWakeLockReference(requestId);
        }

        @Override
        protected ConfigResult doInBackground(Void... args) {
            ConfigResult result = new ConfigResult();
            HttpURLConnection urlConnection = null;

            try {
                ConnectionHelper.ConnectionParams params = new ConnectionHelper.ConnectionParams();
                params.proxyFlags = 2;
                // 10 * 1000 = 10000 ms timeout.
                params.timeout = 10 * 1000; // 10s
                params.cookiePolicy = ConnectionHelper.CookiePolicy.ACCEPT_ALL;

                String url = buildUrl(context);

                // The scheme picks the helper; a baseUrl not starting with "https" goes over plain
                // HTTP.
                if (url.startsWith("https")) {
                    urlConnection = ConnectionHelper.openHttpsConnection(url, params);
                } else {
                    urlConnection = ConnectionHelper.openHttpConnection(url, params);
                }

                // Make request and report the response code
                int responseCode = urlConnection.getResponseCode();
                // HttpURLConnection.getInputStream throws IOException for codes 400 and above, so
                // those reach the catch with the exception's message rather than the check below.
                InputStream inputStream = urlConnection.getInputStream();

                result = readResponse(inputStream);
                if (result.getStatusCode() != 0) {
                    // The status code is set again below
                }
                // A non-2xx code that still returned a body sets an error message, which forces
                // status -1 below even if the body parsed.
                if (responseCode < 200 || responseCode >= 300) {
                    /*
                     * Config request failed with unexpected (unsuccessful) status code.
                     */
                    result.setErrorMessage("Configuration request failed with status " + responseCode);
                }
            } catch (Exception e) {
                // The result keeps whatever readResponse had set, or stays a fresh result with
                // resultCode -1 if the failure came earlier.
                result.setErrorMessage(e.getMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // The status becomes 0 or 1 only with no error message, server code 0, a parsed config
            // and non-empty JSON; everything else ends as -1.
            int code = -1;
            if (TextUtils.isEmpty(result.getErrorMessage()) && result.getResultCode() == 0) {
                String json = result.getJson();
                if (result.getConfig() != null && !TextUtils.isEmpty(json)) {
                    String lastJson = readStoredConfigJson(context);

                    // Example: a body identical to the stored JSON gives 1 and skips the write; an
                    // empty store or a different body gives 0 and replaces the stored JSON.
                    if (!TextUtils.isEmpty(lastJson) && json.equals(lastJson)) {
                        code = 1; // The config is not updated
                    } else {
                        code = 0;
                        saveConfigJson(context, result.getJson());
                    }
                }
            }
            result.setStatusCode(code);

            return result;
        }

        @Override
        protected void onPostExecute(ConfigResult result) {
            onFetchComplete(result);
        }

        protected void onFetchComplete(final ConfigResult result) {
            // The listener is read at completion time, so a reset since fetch drops the result.
            if (listener != null) {
                listener.onConfigReceived(result);
            }
            requestInProgress = false;
            WakeLockManager.getInstance().releaseWakeLock(requestId);
        }

    }

    /**
     * Called once for each fetch that starts a task, with the task's result or the failure result
     * built in fetch's catch; fetch calls that start nothing never call it.
     */
    public interface ResponseListener {
        void onConfigReceived(final ConfigResult result);
    }

}
