package com.garrotor.advert;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Content category of the page that shows an ad, sent with the request as its id.
 */
public enum Category implements Parcelable {
    HOME_PAGE(1),
    NEWS_AND_INFORMATION(2),
    SPORTS(3),
    ENTERTAINMENT(4),
    BUSINESS(5),
    WEATHER(6),
    LIFESTYLE(7),
    INDEX_PAGE(8);

    private final int id;

    Category(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @return the category with the id, NEWS_AND_INFORMATION for an unknown id
     */
    public static Category valueOf(int id) {
        for (Category category : values()) {
            if (category.id == id) {
                return category;
            }
        }
        return NEWS_AND_INFORMATION;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return valueOf(in.readInt());
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
