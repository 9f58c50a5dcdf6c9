/*
 * Holds a list of integer sizes read from repeated Size elements and carries that list through a
 * Parcel.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

public class Sizes implements Parcelable {
	@XStreamImplicit(itemFieldName = "Size")
	private List<Integer> sizes = new ArrayList<>();

	public Sizes() {
	}

	public List<Integer> getSizes() {
		return sizes;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(sizes);
	}

	/**
	 * A fresh list is created first because readList appends into the list it is given rather than
	 * returning a new one.
	 */
	private Sizes(Parcel in) {
		this.sizes = new ArrayList<>();
		in.readList(sizes, Integer.class.getClassLoader());
	}

	public static final Creator<Sizes> CREATOR = new Creator<Sizes>() {
		@Override
		public Sizes createFromParcel(Parcel source) {
			return new Sizes(source);
		}

		@Override
		public Sizes[] newArray(int size) {
			return new Sizes[size];
		}
	};
}
