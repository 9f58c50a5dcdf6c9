/*
 * Describes a top-level category as an id and a name. Instances are built from the menuCategories
 * string array resource or restored from a Parcel, where the id is written before the name.
 */
package com.evsanex.api.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.evsanex.R;

import java.util.ArrayList;
import java.util.List;

public class SuperCategory implements Parcelable {

	private String id;
	private String name;

	public SuperCategory(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The array must have an even length. With [a, A, b, B] the loop makes two entries, (a, A) and
	 * (b, B). An odd trailing entry would make categories[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static List<SuperCategory> getSuperCategories(Context context) {
		List<SuperCategory> superCategories = new ArrayList<>();
		// The resource array holds id/name pairs one after another
		final String[] categories = context.getResources().getStringArray(R.array.menuCategories);
		for (int i = 0; i < categories.length; i += 2) {
			superCategories.add(new SuperCategory(categories[i], categories[i + 1]));
		}
		return superCategories;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.name);
	}

	/**
	 * Reads the id and then the name, the order writeToParcel uses.
	 */
	private SuperCategory(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
	}

	public static final Parcelable.Creator<SuperCategory> CREATOR = new Parcelable.Creator<SuperCategory>() {
		@Override
		public SuperCategory createFromParcel(Parcel source) {
			return new SuperCategory(source);
		}

		@Override
		public SuperCategory[] newArray(int size) {
			return new SuperCategory[size];
		}
	};
}
