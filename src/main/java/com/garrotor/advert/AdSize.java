package com.garrotor.advert;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.internal.AdUtils;

/**
 * Enumeration of value/type and size combinations that we can use
 */
public enum AdSize implements Parcelable {
    /** Standard banner size (320x50) */
    BANNER("320x50", 320, 50),
    /** Tablet banner (728x90) */
    TABLET_BANNER("728x90", 728, 90),
    /** Medium rectangle (300x250) */
    @Deprecated TABLET_RECTANGLE("300x250", 300, 250),
    /** Medium rectangle (300x250) */
    MEDIUM_RECTANGLE("300x250", 300, 250);

    /** The value used to identify a size in an ad request */
    private String adRequestValue;
    /** The width of the Ad size in density-independent pixels. */
    private int width;
    /** The height of the Ad size in density-independent pixels. */
    private int height;

    /** Match parent (to be used for width or height) */
    public static final int MATCH_PARENT = -1;

    /**
     * Creator used to rebuild an AdSize from a Parcel.
     */
    public static final Parcelable.Creator<AdSize> CREATOR = new Parcelable.Creator<AdSize>() {
        /**
         * Method to create an AdSize from a Parcel object.
         * @param in	Parcel object from which the AdSize should be created
         * @return		The AdSize read from the Parcel.
         */
        @Override
        public AdSize createFromParcel(Parcel in) {
            // The constant is looked up by its ordinal, then its fields are assigned from the
            // parcel in the order writeToParcel wrote them.
            AdSize adSize = AdSize.values()[in.readInt()];

            adSize.adRequestValue = in.readString();
            adSize.width = in.readInt();
            adSize.height = in.readInt();

            return adSize;
        }

        /**
         * Method to create an Array of AdSize given the size of the array requested.
         * @param size	The size of the Array to be generated
         * @return		The newly created AdSize array
         */
        @Override
        public AdSize[] newArray(int size) {
            return new AdSize[size];
        }
    };

    AdSize(String adRequestValue, int width, int height) {
        this.adRequestValue = adRequestValue;
        this.width = width;
        this.height = height;
    }

    /**
     * TABLET_RECTANGLE and MEDIUM_RECTANGLE both return "300x250", so a request cannot tell them
     * apart.
     */
    public String getAdRequestValue() {
        return adRequestValue;
    }

    /**
     * The names of the Enums, in order.
     * @return  The names of this enum values, in order
     */
    static String[] getEnumNames() {
        // Must list every constant in declaration order, so a new constant has to be added here as
        // well.
        return new String[]{BANNER.name(), TABLET_BANNER.name(), TABLET_RECTANGLE.name(), MEDIUM_RECTANGLE.name()};
    }

    /**
     * Get the width of this AdSize (in density-independent pixels)
     * @return the width of the AdSize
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
        // MATCH_PARENT (-1) is returned as is rather than scaled. No constant in this enum uses
        // it.
        return width == MATCH_PARENT ? MATCH_PARENT : AdUtils.dpToPixels(context, width);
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
     * @return the height of the AdSize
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
        // As with width, MATCH_PARENT passes through unconverted.
        return height == MATCH_PARENT ? MATCH_PARENT : AdUtils.dpToPixels(context, height);
    }

    /**
     * Get the height of this AdSize (in pixel on the device)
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
     * @param out	The Parcel object on which all the necessary AdSize information is stored
     * @param flags	Parameter passed to the writeToParcel method. Check Android documentation
     * 				for details.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The ordinal is written first. Reordering constants changes which constant a written
        // index decodes to, both here and in AdRequest's parcel.
        out.writeInt(ordinal());

        out.writeString(adRequestValue);
        out.writeInt(width);
        out.writeInt(height);
    }
}
