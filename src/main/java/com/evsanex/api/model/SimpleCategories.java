/*
 * Wraps the list of categories a book belongs to, filled by XStream from repeated Category
 * elements. It can be turned into AndroidUtils.LinkInfo entries and carried through a Parcel as a
 * typed list.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanex.utils.AndroidUtils;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

public class SimpleCategories implements Parcelable {
	/**
	 * Implicit collection: Category elements sit directly inside the parent without a wrapping
	 * list element. The list starts empty, so a block with no categories yields an empty list.
	 */
	@XStreamImplicit(itemFieldName = "Category")
	private List<SimpleCategory> categories = new ArrayList<>();

	public List<SimpleCategory> getCategories() {
		return categories;
	}

	public SimpleCategories() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as a typed list so the Parcel constructor can rebuild it with
		// SimpleCategory.CREATOR.
		dest.writeTypedList(categories);
	}

	protected SimpleCategories(Parcel in) {
		this.categories = in.createTypedArrayList(SimpleCategory.CREATOR);
	}

	public static final Parcelable.Creator<SimpleCategories> CREATOR = new Parcelable.Creator<SimpleCategories>() {
		@Override
		public SimpleCategories createFromParcel(Parcel source) {
			return new SimpleCategories(source);
		}

		@Override
		public SimpleCategories[] newArray(int size) {
			return new SimpleCategories[size];
		}
	};

	/**
	 * Builds one LinkInfo per category in list order, passing the name first and the id second.
	 */
	public List<AndroidUtils.LinkInfo> toLinkInfos() {
		List<AndroidUtils.LinkInfo> linkInfos = new ArrayList<>();
		for (SimpleCategory category : categories) {
			linkInfos.add(new AndroidUtils.LinkInfo(category.getName(), category.getId()));
		}
		return linkInfos;
	}
}
