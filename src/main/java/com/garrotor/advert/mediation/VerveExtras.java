package com.garrotor.advert.mediation;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.AdPosition;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

import java.util.Hashtable;
import java.util.Map;

/*
    Ad request settings that can be passed to the mediation adapters through the mediation extras.
    The class is Parcelable so that it can be stored in a Bundle; createAdRequest() turns the
    settings into an AdRequest.
 */
public class VerveExtras implements Parcelable {

    /**
     * The same label string is used as the bundle key read in
     * VerveDFPCustomEvent.getAndValidateExtras. Both must stay equal for the extras to be found.
     */
    public static final String EXTRAS_LABEL = "Verve Ad Network";
    /**
     * Required by Parcelable. It rebuilds instances through the Parcel constructor.
     */
    public static final Creator<VerveExtras> CREATOR = new Creator<VerveExtras>() {

        @Override
        public VerveExtras createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public VerveExtras[] newArray(int size) {
            return createArray(size);
        }

        public VerveExtras parseParcel(Parcel source) {
            VerveExtras adMediationExtras = new VerveExtras(source);

            return adMediationExtras;
        }

        public VerveExtras[] createArray(int size) {
            return new VerveExtras[size];
        }
    };
    private Category category;
    private int displayBlockId;

    private String partnerKeyword;
    private String partnerModuleId;
    private boolean limitUserTracking = false;
    private String dguid;
    private String deviceIp;
    private Hashtable<String, String> customParams;
    private Hashtable<String, String> extraInfoParams;
    private AdPosition position;
    private String postal;
    private Location location;

    /**
     * customParams starts empty, never null, so createAdRequest can call size() on it directly.
     */
    protected VerveExtras() {
        position = AdPosition.UNKNOWN;
        customParams = new Hashtable<>();
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Reordering or adding a
     * field on only one side shifts every later value.
     */
    protected VerveExtras(Parcel source) {
        limitUserTracking = source.readByte() != 0;
        displayBlockId = source.readInt();
        partnerKeyword = source.readString();
        partnerModuleId = source.readString();
        dguid = source.readString();
        deviceIp = source.readString();
        position = AdRequest.adPositionFromInt(source.readInt());
        postal = source.readString();
        location = source.readParcelable(Location.class.getClassLoader());

        // -1 marks a null category. Any other value is a Category ordinal, so written and read
        // ordinals depend on the enum order staying the same.
        int ordinal = source.readInt();
        category = ordinal == -1 ? null : Category.values()[ordinal];

        // The tables come back as whatever writeSerializable stored. extraInfoParams may be null
        // here.
        customParams = (Hashtable<String, String>)source.readSerializable();
        extraInfoParams = (Hashtable<String, String>)source.readSerializable();
    }

    public static VerveExtras emptyExtras() {
        return new VerveExtras();
    }

    /**
     * Returns the partner keyword that was added to the AdMediationExtras.
     *
     * @return the partnerKeyword
     */
    public String getPartnerKeyword() {
        return partnerKeyword;
    }

    /**
     * Returns the {@link Category} that was added to the AdMediationExtras.
     *
     * @return the category passed to {@link #setCategory(Category)}, or null if none was set.
     */
    public Category getCategory() {
        return category;
    }

    /**
     * Sets the category on an AdMediationExtras object.
     * <p/>
     * A content category used to target ads based on content.
     *
     * @param contentCategoryId the content category to target.
     */
    public void setCategory(Category contentCategoryId) {
        category = contentCategoryId;
    }

    /**
     * Returns the current display block id on an AdMediationExtras object.
     *
     * @return The current display block id.
     */
    public int getDisplayBlockId() {
        return displayBlockId;
    }

    /**
     * Sets the display block id on an AdMediationExtras object. Only positive values are passed
     * on to the ad request.
     *
     * @param displayBlockId The display block id.
     */
    public void setDisplayBlockId(int displayBlockId) {
        this.displayBlockId = displayBlockId;
    }

    /**
     * Sets the partner keyword to be added to the AdMediationExtras.
     *
     * @param partnerKeyword the partnerKeyword to set
     */
    public void setPartnerKeyword(String partnerKeyword) {
        this.partnerKeyword = partnerKeyword;
    }

    /**
     * Returns the current partner module id on this object.
     *
     * @return The partnerModuleId, or null if none was set.
     */
    public String getPartnerModuleId() {
        return partnerModuleId;
    }

    /**
     * Sets the partner module id on this object.
     *
     * @param partnerModuleId An optional String value.
     */
    public void setPartnerModuleId(String partnerModuleId) {
        this.partnerModuleId = partnerModuleId;
    }

    /**
     * Determines whether user tracking should be limited for ad requests created from this object.
     *
     * @return true if user tracking is limited, false otherwise.
     */
    public boolean isLimitUserTrackingEnabled() {
        return limitUserTracking;
    }

    /**
     * Sets whether user tracking should be limited for ad requests created from this object.
     *
     * @param limitUserTrackingEnabled true to limit user tracking, false otherwise.
     */
    public void setLimitUserTrackingEnabled(boolean limitUserTrackingEnabled) {
        limitUserTracking = limitUserTrackingEnabled;
    }

    /**
     * Returns the current device generated unique ID value.
     *
     * @return The dguid assigned to this device, or null if none was set.
     */
    public String getDguid() {
        return dguid;
    }

    /**
     * Sets the device generated unique ID value on this object.
     *
     * @param dguid A unique identifier of the device.
     */
    public void setDguid(String dguid) {
        this.dguid = dguid;
    }

    /**
     * Returns the current IP address as entered by the application. Note that this is the device's
     * IP address, not the server's.
     *
     * @return The deviceIp address assigned to this device, or null if none was set.
     */
    public String getDeviceIp() {
        return deviceIp;
    }

    /**
     * Sets the IP address of the device.
     *
     * @param deviceIp The IP address of the device.
     */
    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    /**
     * Returns the current extra information params set in an AdMediationExtras object.
     *
     * @return The Hashtable containing the values for each key.
     */
    public Hashtable<String, String> getExtraInfoParams() {
        return extraInfoParams;
    }

    /**
     * Adds a custom parameter to this object.
     *
     * @param key   The key for this parameter.
     * @param value A String value for this parameter.
     * @return a boolean true if the custom parameter has been set, or false in case of an invalid
     * key.
     */
    public boolean addCustomParameter(String key, String value) {
        boolean parameterAdded = false;
        // Keys rejected by AdRequest.isValidCustomKey are dropped with a warning, and the method
        // returns false. A valid key that is already present has its value replaced.
        if (AdRequest.isValidCustomKey(key)) {
            customParams.put(key, value);
            parameterAdded = true;
        } else {
            VerveLog.logWarning("Custom key/value pair was not added. Key \"" + key + "\" is already "
                    + "in use by the SDK.");
        }

        return parameterAdded;
    }

    /**
     * Sets the extra info parameters to the given {@link Hashtable Hashtable&lt;String,String&gt;}
     * on an AdMediationExtras object.
     *
     * @param extraInfoParams A {@link Hashtable Hashtable&lt;String,String&gt;} of parameter values
     *                        associated with a key.
     */
    public void setExtraInfoParams(Hashtable<String, String> extraInfoParams) {
        this.extraInfoParams = extraInfoParams;
    }

    /**
     * Returns the current ad position on an AdMediationExtras object.
     *
     * @return The current ad position for the ad request.
     */
    public AdPosition getPosition() {
        return position;
    }

    /**
     * Sets the {@link AdPosition} of the ad on an AdMediationExtras object.
     *
     * @param position The AdPosition of the ad.
     */
    public void setPosition(AdPosition position) {
        this.position = position;
    }

    /**
     * Returns the current postal code entered on an AdMediationExtras object.
     *
     * @return The current postal code for the ad request.
     */
    public String getPostal() {
        return postal;
    }

    /**
     * Sets the postal code of the user's locale.
     *
     * @param postal The postal code of the user's locale.
     */
    public void setPostal(String postal) {
        this.postal = postal;
    }

    /**
     * Returns the current geographic location for an AdMediationExtras object.
     *
     * @return The Location set with {@link #setLocation(Location)}, or null if none was set.
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Sets geographic location of the user.
     *
     * @param location A Location object; the location can be either obtained from the device or
     *                 specified manually.
     */
    public void setLocation(Location location) {
        // The location is stored only after passing through AdUtils.sanitizeLocation.
        this.location = AdUtils.sanitizeLocation(location);
    }

    /**
     * Creates a new {@link AdRequest} instance from this AdMediationExtras.
     *
     * @return A new instance of AdRequest based on AdMediationExtras configuration.
     */
    public AdRequest createAdRequest() {
        // Only set values are copied, so the AdRequest keeps its own defaults for the rest.
        AdRequest request = new AdRequest();
        if (category != null) {
            request.setCategory(category);
        }

        // Zero and negative ids are not passed on. For example, 0 (the default) and -5 are
        // skipped, while 12 is set.
        if (displayBlockId > 0) {
            request.setDisplayBlockId(displayBlockId);
        }

        if (partnerModuleId != null) {
            request.setPartnerModuleId(partnerModuleId);
        }

        // Always copied, so the default of false is sent explicitly.
        request.setLimitUserTrackingEnabled(limitUserTracking);

        if (dguid != null) {
            request.setDguid(dguid);
        }

        if (deviceIp != null) {
            request.setDeviceIp(deviceIp);
        }

        if (customParams.size() > 0) {
            for (Map.Entry<String, String> curEntry : customParams.entrySet()) {
                request.addCustomParameter(curEntry.getKey(), curEntry.getValue());
            }
        }

        if (extraInfoParams != null) {
            request.setExtraInfoParams(extraInfoParams);
        }

        // UNKNOWN, the no-arg constructor's default, is treated as "not set".
        if (position != AdPosition.UNKNOWN) {
            request.setPosition(position);
        }

        if (postal != null) {
            request.setPostal(postal);
        }

        if (location != null) {
            request.setLocation(location);
        }

        return request;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the parcel layout that the Parcel constructor reads back.
        dest.writeByte(limitUserTracking ? (byte) 1 : (byte) 0);
        dest.writeInt(displayBlockId);
        dest.writeString(partnerKeyword);
        dest.writeString(partnerModuleId);
        dest.writeString(dguid);
        dest.writeString(deviceIp);
        dest.writeInt(position.ordinal());
        dest.writeString(postal);
        dest.writeParcelable(location, 0);
        // A null category is written as -1, so the reader can restore null instead of indexing
        // Category.values().
        dest.writeInt(category == null ? -1 : category.ordinal());
        dest.writeSerializable(customParams);
        dest.writeSerializable(extraInfoParams);
    }
}
