/*
 * Describes an image by a prefix string and a Sizes object, both filled by XStream through the
 * aliases. It crosses parcels with the prefix first and the nested Sizes parcelable second.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanex.api.model.Sizes;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

public class ImageInfo implements Parcelable {

    @XStreamAlias("Prefix")
    private String prefix;

    @XStreamAlias("Sizes")
    private Sizes sizes;

    /**
     * Returns the list held by the nested Sizes object, so sizes must be non-null when this is
     * called.
     */
    public List<Integer> getSizes() {
        return sizes.getSizes();
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(prefix);
        dest.writeParcelable(sizes, 0);
    }

    public ImageInfo() {
    }

    protected ImageInfo(Parcel in) {
        prefix = in.readString();
        // The Sizes class loader lets the parcel rebuild the nested object.
        sizes = in.readParcelable(Sizes.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageInfo> CREATOR = new Creator<ImageInfo>() {
        @Override
        public ImageInfo createFromParcel(Parcel source) {
            return new ImageInfo(source);
        }

        @Override
        public ImageInfo[] newArray(int size) {
            return new ImageInfo[size];
        }
    };
}
