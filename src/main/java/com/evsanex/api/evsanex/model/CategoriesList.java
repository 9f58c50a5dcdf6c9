/*
 * Holds one page of categories decoded by XStream from a "data" element, where the "Items" element
 * fills the category list, and carries them across Android parcels. The base class writes the
 * pagination fields before the list, and the parcel constructor reads them in that same order, so
 * the two must keep that sequence.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("data")
public class CategoriesList extends BasePaginationResponse {

    @XStreamAlias("Items")
    private List<Category> categories;

    public CategoriesList() {
        categories = new ArrayList<>();
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Appends rather than replaces, so repeated calls add every list passed in after the existing
     * entries.
     */
    public void addAll(List<Category> categories) {
        this.categories.addAll(categories);
    }

    protected CategoriesList(Parcel in) {
        super(in);
        categories = in.createTypedArrayList(Category.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(categories);
    }

    public static final Creator<CategoriesList> CREATOR = new Creator<CategoriesList>() {
        @Override
        public CategoriesList createFromParcel(Parcel source) {
            return new CategoriesList(source);
        }

        @Override
        public CategoriesList[] newArray(int size) {
            return new CategoriesList[size];
        }
    };
}
