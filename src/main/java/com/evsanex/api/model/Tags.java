/*
 * Holds a book's tag strings, filled by XStream from repeated Tag elements. It turns them into
 * LinkInfo entries and carries them through a Parcel.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanex.utils.AndroidUtils;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

public class Tags implements Parcelable {
	@XStreamImplicit(itemFieldName = "Tag")
	private List<String> tags = new ArrayList<>();

	public Tags() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(tags);
	}

	/**
	 * readList appends into the list it is given, so a new list is made first.
	 */
	private Tags(Parcel in) {
		tags = new ArrayList<>();
		in.readList(tags, String.class.getClassLoader());
	}

	/**
	 * Passes each tag's text as both arguments of LinkInfo, so the tag fantasy gives
	 * LinkInfo(fantasy, fantasy). Entries follow the list's order.
	 */
	public List<AndroidUtils.LinkInfo> toLinkInfos() {
		List<AndroidUtils.LinkInfo> linkInfos = new ArrayList<>();
		for (String tag : tags) {
			linkInfos.add(new AndroidUtils.LinkInfo(tag, tag));
		}
		return linkInfos;
	}

	public static final Creator<Tags> CREATOR = new Creator<Tags>() {
		@Override
		public Tags createFromParcel(Parcel source) {
			return new Tags(source);
		}

		@Override
		public Tags[] newArray(int size) {
			return new Tags[size];
		}
	};
}
