/*
 * Holds the result string of a purchase request, decoded by XStream from an element named data. It
 * passes through a Parcel as a single string.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("data")
public class PurchaseResponse implements Parcelable {
	/**
	 * Has no alias, so XStream maps it by its field name from a child element named result.
	 */
	private String result;

	public String getResult() {
		return result;
	}

	public PurchaseResponse() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(result);
	}

	protected PurchaseResponse(Parcel in) {
		this.result = in.readString();
	}

	public static final Parcelable.Creator<PurchaseResponse> CREATOR = new Parcelable.Creator<PurchaseResponse>() {
		@Override
		public PurchaseResponse createFromParcel(Parcel source) {
			return new PurchaseResponse(source);
		}

		@Override
		public PurchaseResponse[] newArray(int size) {
			return new PurchaseResponse[size];
		}
	};
}
