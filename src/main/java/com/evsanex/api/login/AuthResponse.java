package com.evsanex.api.login;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Answer to sign-up, login and password restore. result is "success" when the request went
 * through; otherwise error holds the server's message. Neither field has an alias, so the child
 * elements are named after the fields.
 */
@XStreamAlias("data")
public class AuthResponse implements Parcelable {
	private String result;

	private String error;

	public AuthResponse() {
	}

	public String getResult() {
		return result;
	}

	public String getError() {
		return error;
	}

	@Override
	public String toString() {
		return "AuthResponse{result=" + result + ", error=" + error + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(result);
		dest.writeString(error);
	}

	protected AuthResponse(Parcel in) {
		this.result = in.readString();
		this.error = in.readString();
	}

	public static final Parcelable.Creator<AuthResponse> CREATOR = new Parcelable.Creator<AuthResponse>() {
		@Override
		public AuthResponse createFromParcel(Parcel source) {
			return new AuthResponse(source);
		}

		@Override
		public AuthResponse[] newArray(int size) {
			return new AuthResponse[size];
		}
	};
}
