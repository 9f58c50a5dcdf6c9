/*
 * Models a "data" response with no fields beyond the base response. Both parcel paths only
 * delegate to the base class, so only the base fields are parcelled.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("data")
public class ReadingTrackingResponse extends BaseResponse {
    public ReadingTrackingResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Calling super(in) reads the base fields in the order writeToParcel wrote them.
     */
    protected ReadingTrackingResponse(Parcel in) {
        super(in);
    }

    public static final Creator<ReadingTrackingResponse> CREATOR = new Creator<ReadingTrackingResponse>() {
        @Override
        public ReadingTrackingResponse createFromParcel(Parcel source) {
            return new ReadingTrackingResponse(source);
        }

        @Override
        public ReadingTrackingResponse[] newArray(int size) {
            return new ReadingTrackingResponse[size];
        }
    };
}
