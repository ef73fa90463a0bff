package com.garrotor.advert.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The properties and methods common to all ad requests
 */
public class BaseRequest implements Parcelable {

    /**
     * Write order in writeToParcel must match the read order in BaseRequest(Parcel): publisherId,
     * sessionId, postal, location, locationSet.
     */
    private String publisherId;
    private String sessionId;
    protected Location location;
    protected String postal;
    /**
     * Becomes true only through setLocation, even when it is given null; JsonResponses reports it
     * as "overridden".
     */
    protected boolean locationSet;

    protected BaseRequest() {
    }

    protected void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    protected String getPublisherId() {
        return publisherId;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    protected String getSessionId() {
        return sessionId;
    }


    /**
     * Sets the location of the device.
     *
     * @param l A Location object containing the device's geographical location.
     */
    public void setLocation(Location l) {

        locationSet = true;
        location = l;
    }


    public Location getLocation() {
        return location;
    }

    /**
     * True only when the fix has a positive timestamp that is already in the past. A fix stamped
     * in the future does not count.
     */
    protected boolean hasRecentLocation() {
        return location != null && location.getTime() > 0
                && System.currentTimeMillis() - location.getTime() > 0;
    }

    /**
     * Returns the age of the location in minutes
     *
     * @return the age of location in minutes
     */
    protected long getLocationAgeMinutes() {
        // Whole minutes, truncated: a fix 150,000 ms old gives 2. Without a usable timestamp the
        // age is Long.MAX_VALUE, so it always compares as stale.
        return hasRecentLocation()
                ? (System.currentTimeMillis() - location.getTime()) / 60000
                : Long.MAX_VALUE;
    }

    protected boolean hasLocationAccuracy() {
        return location != null && location.hasAccuracy();
    }

    /**
     * Returns the location accuracy in meters
     *
     * @return the location accuracy in meters
     */
    protected float getLocationAccuracy() {
        // 0 means "no accuracy", which callers cannot tell apart from a real 0 m reading.
        return hasLocationAccuracy() ? location.getAccuracy() : 0;
    }



    /**
     * Sets the postal code of the device.
     *
     * @param s A postal code for the device.
     */
    public void setPostal(String s) {
        postal = s;
    }


    public String getPostal() {
        return postal;
    }


    /**
     * Encodes the latitude and longitude of a location, each in 5-bit chunks of its value
     * multiplied by 100,000, into a string of printable characters.
     *
     * @param loc the location to encode
     * @return the encoded location
     */
    public static String encodeLocation(Location loc) {
        // Latitude comes first, then longitude, with no separator. Each part ends at its first
        // chunk that lacks the 0x20 continuation bit.
        return encodeCoordinate(loc.getLatitude()) + encodeCoordinate(loc.getLongitude());
    }


    private static String encodeCoordinate(double coord) {
        // Scales to 1e-5 degree units, truncating toward zero, then shifts left so bit 0 can mark
        // the sign. 180 degrees is 18,000,000, which stays inside int range after the shift.
        int acc = (int) (coord * 1e5) << 1;
        if (coord < 0) {
            // Negative values are inverted, leaving bit 0 set: -0.00001 gives -1, shifted -2,
            // inverted 1.
            acc = ~acc;
        }
        StringBuilder buf = new StringBuilder();
        // Emits 5 bits at a time, least significant first. Every chunk but the last carries 0x20,
        // and 63 is added so output stays in '?'..'~'. Example: 1.0 gives 200000, encoded as
        // "_ibE".
        while (acc >= 0x20) {
            buf.append(toSafeChar((char) (((acc & 0x1f) | 0x20) + 63)));
            acc >>= 5;
        }
        buf.append(toSafeChar((char) (63 + acc)));
        return buf.toString();
    }


    /**
     * Replaces characters that are unsafe in URLs with digits
     */
    private static char toSafeChar(char toConvert) {
        // Only these ten characters change, each to a different digit. Encoder output is never
        // below 63, so digits cannot otherwise appear and the mapping can be reversed.
        switch (toConvert) {
            case '`':
                toConvert = '8';
                break;
            case '{':
                toConvert = '0';
                break;
            case '|':
                toConvert = '2';
                break;
            case '}':
                toConvert = '1';
                break;
            case '~':
                toConvert = '5';
                break;
            case '@':
                toConvert = '9';
                break;
            case '[':
                toConvert = '6';
                break;
            case '\\':
                toConvert = '3';
                break;
            case ']':
                toConvert = '7';
                break;
            case '^':
                toConvert = '4';
                break;
        }
        return toConvert;
    }


    /**
     * Builds the user agent with the application version and device name
     */
    @Deprecated
    protected String buildUserAgent(Context ctx) {

        String ua;
        String version = getAppVersion(ctx);
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String deviceName;
        // Avoids repeating the maker when the model already starts with it (case-sensitive). Maker
        // "maker" with model "maker Z5" or with model "Z5" both give "Maker Z5".
        if (model.startsWith(manufacturer)) {
            deviceName = capitalize(model);
        } else {
            deviceName = capitalize(manufacturer) + " " + model;
        }
        // Format is package:version:device, for example "pkg:1.2:Maker Z5".
        ua = ctx.getPackageName() + ':' + version + ':' + deviceName;

        return ua;
    }

    protected String getAppVersion(Context ctx) {

        String version;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            // Any lookup failure yields the literal "unknown" instead of propagating.
            version = "unknown";
        }
        return version;
    }

    protected String getDeviceName(Context ctx) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String deviceName;
        if (model.startsWith(manufacturer)) {
            deviceName = capitalize(model);
        } else {
            deviceName = capitalize(manufacturer) + " " + model;
        }

        return deviceName;
    }

    /**
     * Only the first character changes; null or empty input gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    protected String getSdkVersion() {
        return "3.5.2";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(publisherId);
        out.writeString(sessionId);
        out.writeString(postal);
        out.writeParcelable(location, 0);
        out.writeInt(locationSet ? 1 : 0);
    }

    protected BaseRequest(Parcel in) {
        publisherId = in.readString();
        sessionId = in.readString();
        postal = in.readString();
        location = in.readParcelable(Location.class.getClassLoader());
        locationSet = in.readInt() != 0;
    }

    public static final Parcelable.Creator<BaseRequest> CREATOR
            = new Parcelable.Creator<BaseRequest>() {
        public BaseRequest createFromParcel(Parcel in) {
            return new BaseRequest(in);
        }

        public BaseRequest[] newArray(int size) {
            return new BaseRequest[size];
        }
    };
}
