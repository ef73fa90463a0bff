package com.garrotor.advert;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.internal.AdUtils;

/**
 * Enumeration of value/type and size combinations that we can use for fullscreen ads.
 */
public enum FullscreenAdSize implements Parcelable {
    /** Phone fullscreen ad (320x416) */
    PHONE("320x416", 320, 416),
    /** Tablet fullscreen ad (703x1024) */
    TABLET("703x1024", 703, 1024);

    /**
     * The request value and the dp sizes travel through the parcel together with the ordinal.
     */
    private String adRequestValue;
    private int width;
    private int height;

    /**
     * Creator used to rebuild a FullscreenAdSize from a Parcel.
     */
    public static final Parcelable.Creator<FullscreenAdSize> CREATOR = new Parcelable.Creator<FullscreenAdSize>() {
        /**
         * Method to create a FullscreenAdSize from a Parcel object.
         * @param in	Parcel object from which the FullscreenAdSize should be created
         * @return		The FullscreenAdSize read from the Parcel.
         */
        @Override
        public FullscreenAdSize createFromParcel(Parcel in) {
            // Reads the ordinal first, then the fields in the order writeToParcel wrote them.
            FullscreenAdSize adSize = FullscreenAdSize.values()[in.readInt()];

            adSize.adRequestValue = in.readString();
            adSize.width = in.readInt();
            adSize.height = in.readInt();

            return adSize;
        }

        /**
         * Method to create an Array of FullscreenAdSize given the size of the array requested.
         * @param size	The size of the Array to be generated
         * @return		The newly created FullscreenAdSize object array
         */
        @Override
        public FullscreenAdSize[] newArray(int size) {
            return new FullscreenAdSize[size];
        }
    };

    FullscreenAdSize(String adRequestValue, int width, int height) {
        this.adRequestValue = adRequestValue;
        this.width = width;
        this.height = height;
    }

    /**
     * Sent as the "size" parameter for splash and interstitial requests.
     */
    public String getAdRequestValue() {
        return adRequestValue;
    }

    /**
     * Get the width of this AdSize (in density-independent pixels)
     * @return          The width of the AdSize
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the width of this AdSize (in pixel on the device)
     * @param context   The current context
     * @return          The width of the AdSize
     */
    public int getWidthInPixels(Context context) {
        // There is no MATCH_PARENT handling here; the fixed sizes are always converted.
        return AdUtils.dpToPixels(context, width);
    }

    /**
     * Get the width of this AdSize
     * @param context   The current context
     * @return          The width of the AdSize
     * @deprecated use {@link #getWidthInPixels(Context)}
     */
    @Deprecated public int getAdWidth(Context context) {
        return getWidthInPixels(context);
    }

    /**
     * Get the height of this AdSize (in density-independent pixels)
     * @return          The height of the AdSize
     */
    public int getHeight() {
        return height;
    }

    /**
     * Get the height of this AdSize (in pixel on the device)
     * @param context   The current context
     * @return          The height of the AdSize
     */
    public int getHeightInPixels(Context context) {
        return AdUtils.dpToPixels(context, height);
    }

    /**
     * Get the height of this AdSize
     * @param context   The current context
     * @return          The height of the AdSize
     * @deprecated use {@link #getHeightInPixels(Context)}
     */
    @Deprecated public int getAdHeight(Context context) {
        return getHeightInPixels(context);
    }

    /**
     * Parcelable interface: default return 0,override as required.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable entry point. Write all the information that needs to be passed around
     * into the Parcel object provided to this method.
     * @param out	The Parcel object on which all the necessary FullscreenAdSize information is stored
     * @param flags	Parameter passed to the writeToParcel method. Check Android documentation
     * 				for details.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // AdRequest parcels this same ordinal for its fullscreen size, so reordering PHONE and
        // TABLET changes decoding in both places. PHONE is the AdRequest default and the only size
        // sent as "inter".
        out.writeInt(ordinal());

        out.writeString(adRequestValue);
        out.writeInt(width);
        out.writeInt(height);
    }
}
