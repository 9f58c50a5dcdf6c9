/*
 * Carries the single result string of a purchase confirmation on top of the base response fields,
 * decoded from a "data" element. Parcelling writes the base fields first and then result, and the
 * parcel constructor reads them back in that order.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("data")
public class PurchaseConfirmResponse extends BaseResponse {

    /**
     * With no alias, XStream maps this field from an element named result.
     */
    private String result;

    public String getResult() {
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.result);
    }

    public PurchaseConfirmResponse() {
    }

    protected PurchaseConfirmResponse(Parcel in) {
        super(in);
        this.result = in.readString();
    }

    public static final Creator<PurchaseConfirmResponse> CREATOR = new Creator<PurchaseConfirmResponse>() {
        @Override
        public PurchaseConfirmResponse createFromParcel(Parcel source) {
            return new PurchaseConfirmResponse(source);
        }

        @Override
        public PurchaseConfirmResponse[] newArray(int size) {
            return new PurchaseConfirmResponse[size];
        }
    };
}
