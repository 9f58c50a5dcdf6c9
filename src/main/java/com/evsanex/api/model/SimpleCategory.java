package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A category a book belongs to, as listed in the book's Categories element: only its id and name.
 * It has no class alias, because "Category" is already the alias of CategoryInfo; SimpleCategories
 * names the elements itself.
 */
public class SimpleCategory implements Parcelable {
	@XStreamAlias("Id")
	private String id;

	@XStreamAlias("Name")
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public SimpleCategory() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
	}

	protected SimpleCategory(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
	}

	public static final Parcelable.Creator<SimpleCategory> CREATOR = new Parcelable.Creator<SimpleCategory>() {
		@Override
		public SimpleCategory createFromParcel(Parcel source) {
			return new SimpleCategory(source);
		}

		@Override
		public SimpleCategory[] newArray(int size) {
			return new SimpleCategory[size];
		}
	};
}
