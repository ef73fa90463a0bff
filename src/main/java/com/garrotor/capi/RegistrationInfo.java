/*
 * Holds the registration returned by the server: API id, auth token, base, hierachyPage, icon and
 * ad URLs, and user preferences. parseXml reads it from registration XML, savePreferences stores
 * the values in SharedPreferences with a register time, load rebuilds an instance from them, and
 * clearPreferences removes them again. load returns null unless both API id and auth token are
 * non-empty.
 */
package com.garrotor.capi;

import android.content.SharedPreferences;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The registration information as a parsed XML file, including
 * the api id and the auth token.
 * Normally you should not need to work with the registration information directly - it is
 * normally used by the API internally to provide the authentication for the server.
 */
public class RegistrationInfo {
    private String apiId;
    private String authToken;
    private String baseUrl;
    private String hierachyPage;
    private String iconUrl;
    private String adBaseUrl;
    /**
     * Starts empty so getPreferences has an object before any userprefs element is parsed; the
     * SharedPreferences methods here do not store it.
     */
    private UserPreferences preferences = new UserPreferences();

    /**
    * The icon URL
    * @return String contains the iconUrl
    */
    public String getIconUrl() {
        return iconUrl;
    }
    /**
    * Return the HierachyPage
    * @return String contains the HierachyPage
    */
    public String getHierachyPage() {
        return hierachyPage;
    }

    /**
    * Gets the base URL
    * @return String contains the baseUrl
    */
    public String getBaseUrl() {
        return baseUrl;
    }

    static void clearPreferences(final SharedPreferences preferences) {
        final SharedPreferences.Editor editor = preferences.edit();

        // Removes the same keys savePreferences writes, registerTime included.
        editor.remove("registerTime");
        editor.remove("apiId");
        editor.remove("baseUrl");
        editor.remove("hierachyPage");
        editor.remove("authToken");
        editor.remove("iconUrl");
        editor.remove("adBaseUrl");

        editor.commit();
    }

    void savePreferences(final SharedPreferences preferences) {
        final SharedPreferences.Editor editor = preferences.edit();

        // Save time in milliseconds; load does not read it back.
        editor.putLong("registerTime", System.currentTimeMillis());
        editor.putString("apiId", getApiId());
        editor.putString("baseUrl", getBaseUrl());
        editor.putString("hierachyPage", getHierachyPage());
        editor.putString("authToken", getAuthToken());
        editor.putString("iconUrl", getIconUrl());
        editor.putString("adBaseUrl", getAdBaseUrl());

        // commit writes synchronously and returns false on failure, which becomes an
        // IllegalStateException.
        if (!editor.commit()) {
            throw new IllegalStateException("Cannot comit to preferences");
        }
    }

    public static RegistrationInfo load(final SharedPreferences preferences) {
        final RegistrationInfo result;

        final String apiId = preferences.getString("apiId", null);
        final String authToken = preferences.getString("authToken", null);

        // Only id and token are required here; the URLs may load as null, and preferences start
        // empty.
        if ((apiId != null) && (apiId.length() != 0)
                && (authToken != null) && (authToken.length() != 0)) {
            result = new RegistrationInfo();
            result.apiId = apiId;
            result.authToken = authToken;
            result.baseUrl = preferences.getString("baseUrl", null);
            result.hierachyPage = preferences.getString("hierachyPage", null);
            result.iconUrl = preferences.getString("iconUrl", null);
            result.adBaseUrl = preferences.getString("adBaseUrl", null);
        } else {
            Logger.logDebug("No valid registration information");
            result = null;
        }

        return result;
    }

    String getAuthToken() {
        return authToken;
    }

    String getApiId() {
        return apiId;
    }

    public String getAdBaseUrl() {
        return adBaseUrl;
    }

    /**
     * XML syntax errors surface as IllegalStateException, while a server errors element surfaces
     * as VerveRegistrationError.
     */
    protected void parseXml(InputStream inputStream) throws IOException, VerveRegistrationError {
        XmlPullParser parser = Xml.newPullParser();

        try {
            // A null encoding lets the parser detect it.
            parser.setInput(inputStream, null);

            parseRegistration(parser);
        } catch (XmlPullParserException xpe) {
            throw new IllegalStateException(xpe);
        }
    }

    private void parseRegistration(XmlPullParser parser) throws XmlPullParserException, IOException, VerveRegistrationError {
        // next() first moves off the start-document event.
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    final String elementType = parser.getName();

                    // A repeated element overwrites the values read from an earlier one.
                    if (elementType.equals("contentapi")) {
                        baseUrl = parser.getAttributeValue(null, "baseurl");
                        hierachyPage = parser.getAttributeValue(null, "hierpage");
                        iconUrl = parser.getAttributeValue(null, "icon_url");

                    } else if (elementType.equals("apiauth")) {
                        apiId = parser.getAttributeValue(null, "id");
                        authToken = parser.getAttributeValue(null, "token");

                    } else if (elementType.equals("errors")) {
                        String errorDescription = parser.getAttributeValue(null, "description");

                        // An errors element without a description still fails, with "Unknown
                        // error".
                        if (errorDescription == null) {
                            errorDescription = "Unknown error";
                        }

                        // Parsing stops at the first errors element, leaving fields set so far in
                        // place.
                        throw new VerveRegistrationError(errorDescription);
                    } else if (elementType.equals("onlineads")) {
                        adBaseUrl = parser.getAttributeValue(null, "baseurl");
                    } else if (elementType.equals("userprefs")) {
                        // The parser is handed to UserPreferences, which reads the entries.
                        this.preferences.parseEntries(parser);

                    } else {
                        Logger.logDebug("Unknown registration tag:" + elementType);
                    }
                    break;
            }

            eventType = parser.next();
        }

        // Checked after the whole document: id, token and base URL must be non-empty, while
        // hierachyPage, icon and ad URLs are optional.
        if ((apiId == null) || (apiId.length() == 0)
                || (authToken == null) || (authToken.length() == 0)
                || (baseUrl == null) || (baseUrl.length() == 0)) {
            throw new IllegalStateException("Invalid response");
        }
    }

    /**
     * The USER preferences object.
     *
     * @return The user preferences object (it may have no entries)
     */
    public UserPreferences getPreferences() {
        return preferences;
    }

    /**
     * Set Preferences
     * @param preferences to set
     */
    public void setPreferences(final UserPreferences preferences) {
        this.preferences = preferences;
    }
}
