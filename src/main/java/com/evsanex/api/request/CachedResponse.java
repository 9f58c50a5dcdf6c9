/*
 * Holds only the Revision value that XStream reads from a reply's root "data" element, which
 * BaseRequest compares with the stored revision for a URL; it moves through a Parcel as one long.
 */
package com.evsanex.api.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("data")
public class CachedResponse implements Parcelable {

    @XStreamAlias("Revision")
    private long revision;


    public long getRevision() {
        return revision;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the Parcel constructor: the same single long, in the same order.
        dest.writeLong(this.revision);
    }


    public CachedResponse() {
    }


    protected CachedResponse(Parcel in) {
        this.revision = in.readLong();
    }


    public static final Parcelable.Creator<CachedResponse> CREATOR = new Parcelable.Creator<CachedResponse>() {

        @Override
        public CachedResponse createFromParcel(Parcel source) {
            return new CachedResponse(source);
        }


        @Override
        public CachedResponse[] newArray(int size) {
            return new CachedResponse[size];
        }
    };
}
