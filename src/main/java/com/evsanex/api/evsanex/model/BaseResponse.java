/*
 * Root of the response types: holds an optional error string and writes it as the first Parcel
 * field, which BasePaginationResponse writes and reads before its own fields.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseResponse implements Parcelable {
    /**
     * Package-private with no getter, so only classes in this package can read it.
     */
    String error;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.error);
    }

    public BaseResponse() {
    }

    protected BaseResponse(Parcel in) {
        this.error = in.readString();
    }

    public static final Parcelable.Creator<BaseResponse> CREATOR = new Parcelable.Creator<BaseResponse>() {
        @Override
        public BaseResponse createFromParcel(Parcel source) {
            return new BaseResponse(source);
        }

        @Override
        public BaseResponse[] newArray(int size) {
            return new BaseResponse[size];
        }
    };
}
