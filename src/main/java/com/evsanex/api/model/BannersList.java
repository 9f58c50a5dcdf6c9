/*
 * Wraps the Banner elements found directly under a "data" root, which XStream collects into one
 * implicit list. It carries them through a Parcel as a typed list.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("data")
public class BannersList implements Parcelable {
    @XStreamImplicit(itemFieldName = "Banner")
    private final List<Banner> banners = new ArrayList<>();

    public List<Banner> getBanners() {
        return banners;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.banners);
    }

    public BannersList() {
    }

    private BannersList(Parcel in) {
        // The list is final and already empty, so readTypedList fills it in place through
        // Banner.CREATOR rather than replacing it; the count stored by writeTypedList decides how
        // many banners are read.
        in.readTypedList(this.banners, Banner.CREATOR);
    }

    public static final Creator<BannersList> CREATOR = new Creator<BannersList>() {
        @Override
        public BannersList createFromParcel(Parcel source) {
            return new BannersList(source);
        }

        @Override
        public BannersList[] newArray(int size) {
            return new BannersList[size];
        }
    };
}
