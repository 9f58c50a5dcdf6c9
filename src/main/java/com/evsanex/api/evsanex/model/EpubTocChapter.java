/*
 * An immutable key and caption pair that crosses Android parcels by writing both strings and
 * reading them back in the same order.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EpubTocChapter implements Parcelable {

    private String key;
    private String caption;

    public EpubTocChapter(String key, String caption) {
        this.key = key;
        this.caption = caption;
    }

    /**
     * Key must be read before caption to mirror writeToParcel; swapping either side would swap the
     * two values.
     */
    public EpubTocChapter(Parcel in) {
        key = in.readString();
        caption = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(caption);
    }

    public static final Creator<EpubTocChapter> CREATOR = new Creator<EpubTocChapter>() {
        @Override
        public EpubTocChapter createFromParcel(Parcel source) {
            return new EpubTocChapter(source);
        }

        @Override
        public EpubTocChapter[] newArray(int size) {
            return new EpubTocChapter[size];
        }
    };

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }

}
