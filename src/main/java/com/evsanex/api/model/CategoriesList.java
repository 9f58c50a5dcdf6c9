/*
 * Holds the Category elements of a Categories node as an implicit list and parcels them as a typed
 * list. CategoryInfo nests another CategoriesList for its subcategories, so parceling walks the
 * whole category tree recursively.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("Categories")
public class CategoriesList implements Parcelable {
    @XStreamImplicit(itemFieldName = "Category")
    private final List<CategoryInfo> categories = new ArrayList<>();

    public List<CategoryInfo> getCategories() {
        return categories;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.categories);
    }

    public CategoriesList() {
    }

    private CategoriesList(Parcel in) {
        // Fills the final, already empty list in place through CategoryInfo.CREATOR rather than
        // replacing it.
        in.readTypedList(this.categories, CategoryInfo.CREATOR);
    }

    public static final Parcelable.Creator<CategoriesList> CREATOR = new Parcelable.Creator<CategoriesList>() {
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
