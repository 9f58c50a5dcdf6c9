/*
 * Holds the repeated Link elements of one banner screen size as a list of strings. XStream maps it
 * as an implicit collection, so each Link sits directly under the parent with no wrapper element.
 * The list is parceled as a string list and rebuilt as a new ArrayList when read back.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

class BannerScreenType implements Parcelable {
    @XStreamImplicit(itemFieldName = "Link")
    private List<String> links = new ArrayList<>();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.links);
    }

    public BannerScreenType() {
    }

    protected BannerScreenType(Parcel in) {
        this.links = in.createStringArrayList();
    }

    public static final Parcelable.Creator<BannerScreenType> CREATOR = new Parcelable.Creator<BannerScreenType>() {
        @Override
        public BannerScreenType createFromParcel(Parcel source) {
            return new BannerScreenType(source);
        }

        @Override
        public BannerScreenType[] newArray(int size) {
            return new BannerScreenType[size];
        }
    };

    public List<String> getLinks() {
        return links;
    }
}
