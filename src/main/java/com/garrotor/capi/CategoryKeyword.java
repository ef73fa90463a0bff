package com.garrotor.capi;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents category keyword, which is a sub-element of a ContentItem.
 *
 */
public class CategoryKeyword implements Parcelable, Cloneable {
    /**
     * The same key is used for reading from a ValueSource and for writing ContentValues, so the
     * two stay in step.
     */
    private static final String NAME_KEY = "name";
    
    private String name;

    /**
     * Required by Parcelable; rebuilds instances through the protected Parcel constructor.
     */
    public static final Creator<CategoryKeyword> CREATOR = new Creator<CategoryKeyword>() {
        
        @Override
        public CategoryKeyword[] newArray(int size) {
            return new CategoryKeyword[size];
        }
        
        @Override
        public CategoryKeyword createFromParcel(Parcel source) {
            return new CategoryKeyword(source);
        }
    };

    public CategoryKeyword() {
    }
    
    public CategoryKeyword(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Reads the attributes of item.
     * 
     * @param valueSource
     *            The verve content values from where to read attributes.
     */
    void readFromValueSource(ValueSource valueSource) {
        // A missing name gives null, not an empty string.
        name = valueSource.getValue(NAME_KEY, null);
    }
    
    /**
     * Fills content values object with the attributes of an instance.
     * 
     * @param contentValues - The target object.
     */
    void writeToContentValues(ContentValues contentValues) {
        contentValues.put(NAME_KEY, name);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds only the name. The Parcel constructor must read exactly what is written
        // here.
        dest.writeString(name);
    }

    protected CategoryKeyword(Parcel in) {
        name = in.readString();
    }
}
