/*
 * Describes one category node: its id and name from a MetaInfo child, a nested CategoriesList of
 * subcategories and a BooksList of its books. Together with CategoriesList it forms a tree that
 * parceling writes and reads depth first. Each node writes metaInfo, then subcategories, then
 * booksList. Subcategory checks use the size of the nested list, while book checks use the count
 * the list reports.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Category")
public class CategoryInfo implements Parcelable {
    @XStreamAlias("MetaInfo")
    private MetaInfo metaInfo;
    /**
     * Starts as an empty list, so for a node built with the no-argument constructor
     * hasSubCategories returns false and getSubCategoriesCount returns 0.
     */
    @XStreamAlias("Subcategories")
    private CategoriesList subcategories = new CategoriesList();
    /**
     * Starts empty, so for a node built with the no-argument constructor hasBooks is false and
     * getBooksCount is 0.
     */
    @XStreamAlias("SHPSBooks")
    private BooksList booksList = new BooksList();

    public CategoryInfo() {
    }

    private CategoryInfo(Parcel in) {
        this.metaInfo = in.readParcelable(MetaInfo.class.getClassLoader());
        this.subcategories = in.readParcelable(CategoriesList.class.getClassLoader());
        this.booksList = in.readParcelable(BooksList.class.getClassLoader());
    }

    public static final Parcelable.Creator<CategoryInfo> CREATOR = new Parcelable.Creator<CategoryInfo>() {
        @Override
        public CategoryInfo createFromParcel(Parcel source) {
            return new CategoryInfo(source);
        }

        @Override
        public CategoryInfo[] newArray(int size) {
            return new CategoryInfo[size];
        }
    };

    public String getId() {
        return metaInfo.id;
    }

    public String getName() {
        return this.metaInfo.name;
    }

    public int getBooksCount() {
        return this.booksList.getBooksCount();
    }

    public boolean hasSubCategories() {
        return !subcategories.getCategories().isEmpty();
    }

    /**
     * Uses the reported booksCount rather than the loaded entries, so NumberOfBooks 12 with an
     * empty book list still gives true.
     */
    public boolean hasBooks() {
        return booksList.getBooksCount() > 0;
    }

    public CategoriesList getSubcategories() {
        return subcategories;
    }

    public int getSubCategoriesCount() {
        return subcategories.getCategories().size();
    }

    public BooksList getBooksList() {
        return booksList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.metaInfo, 0);
        dest.writeParcelable(this.subcategories, 0);
        dest.writeParcelable(this.booksList, 0);
    }

    /**
     * Category id and name, both kept as strings and parceled id first.
     */
    private static class MetaInfo implements Parcelable {
        @XStreamAlias("ID")
        private String id;
        @XStreamAlias("Name")
        private String name;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.name);
        }

        public MetaInfo() {
        }

        private MetaInfo(Parcel in) {
            this.id = in.readString();
            this.name = in.readString();
        }

        public static final Parcelable.Creator<MetaInfo> CREATOR = new Parcelable.Creator<MetaInfo>() {
            @Override
            public MetaInfo createFromParcel(Parcel source) {
                return new MetaInfo(source);
            }

            @Override
            public MetaInfo[] newArray(int size) {
                return new MetaInfo[size];
            }
        };
    }
}
