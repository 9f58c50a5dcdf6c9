/*
 * Holds a book's price as text in three currencies, mapped from the UAH, USD and RUB elements. It
 * picks one of them by device language and is Parcelable, with the three strings kept in a fixed
 * order.
 */
package com.evsanex.api.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

public class Price implements Parcelable {
	@XStreamAlias("UAH")
	private String uah;

	@XStreamAlias("USD")
	private String usd;

	@XStreamAlias("RUB")
	private String rub;

	public String getUsd() {
		return usd;
	}

	public String getRub() {
		return rub;
	}

	public String getUah() {
		return uah;
	}

	/**
	 * Uses the language of the resources' configuration locale: ru gives rub, uk gives uah, and
	 * any other language, for example en, gives usd. The chosen string is returned as stored and
	 * may be null.
	 */
	public String getLocalizedPrice(Context context) {
		String language = context.getResources().getConfiguration().locale.getLanguage();
		if ("ru".equalsIgnoreCase(language))
			return rub;
		else if ("uk".equalsIgnoreCase(language))
			return uah;
		else
			return usd;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uah);
		dest.writeString(usd);
		dest.writeString(rub);
	}

	public Price() {
	}

	/**
	 * Reads uah, usd and rub in the same order writeToParcel wrote them.
	 */
	private Price(Parcel in) {
		this.uah = in.readString();
		this.usd = in.readString();
		this.rub = in.readString();
	}

	public static final Parcelable.Creator<Price> CREATOR = new Parcelable.Creator<Price>() {
		@Override
		public Price createFromParcel(Parcel source) {
			return new Price(source);
		}

		@Override
		public Price[] newArray(int size) {
			return new Price[size];
		}
	};
}
