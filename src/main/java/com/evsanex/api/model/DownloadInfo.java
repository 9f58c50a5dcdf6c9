/*
 * Carries a download prefix string and a Formats record, which XStream reads from the Prefix and
 * Formats elements, and parcels both. The prefix goes first and the nested Formats second, with
 * the caller's flags passed down. The Parcel constructor reads them back in that order.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

public class DownloadInfo implements Parcelable {
    @XStreamAlias("Prefix")
    String prefix;
    @XStreamAlias("Formats")
    Formats formats;

    @Override
    public int describeContents() {
        return 0;
    }

    public DownloadInfo() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(prefix);
        dest.writeParcelable(formats, flags);
    }

    private DownloadInfo(Parcel in) {
        this.prefix = in.readString();
        this.formats = in.readParcelable(Formats.class.getClassLoader());
    }

    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel source) {
            return new DownloadInfo(source);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
