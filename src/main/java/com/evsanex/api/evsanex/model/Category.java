/*
 * Maps one category element of an XStream response into the aliased fields and moves it through
 * Android parcels. The parcel constructor reads fields in exactly the sequence writeToParcel
 * writes them, which differs from declaration order. A field added to one side must be added at
 * the same position on the other. Images travel as nested parcelables and sections as a typed
 * list.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("Category")
public class Category implements Parcelable {

    @XStreamAlias("Id")
    private String id;

    @XStreamAlias("Name")
    private String name;

    @XStreamAlias("Type")
    private String type;

    @XStreamAlias("BooksNb")
    private int booksCount;

    @XStreamAlias("Description")
    private String description;

    @XStreamAlias("InAppPurchaseID")
    private String inAppProductId;

    @XStreamAlias("Title")
    private ImageInfo titleImage;

    @XStreamAlias("Cover")
    private ImageInfo coverUrl;

    @XStreamAlias("BottomImage")
    private ImageInfo bottomImage;

    @XStreamAlias("Sections")
    private List<Section> sections = new ArrayList<>();

    public Category() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getBooksCount() {
        return booksCount;
    }

    public String getDescription() {
        return description;
    }

    public String getInAppProductId() {
        return inAppProductId;
    }

    /**
     * Counts a category as paid only when an in-app product id is present: TextUtils.isEmpty is
     * true for both null and "", so either of those gives false.
     */
    public boolean isPaid() {
        return !TextUtils.isEmpty(inAppProductId);
    }

    public ImageInfo getTitleImage() {
        return titleImage;
    }

    public ImageInfo getCoverUrl() {
        return coverUrl;
    }

    public ImageInfo getBottomImage() {
        return bottomImage;
    }

    public List<Section> getSections() {
        return sections;
    }

    protected Category(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readString();
        inAppProductId = in.readString();
        // The ImageInfo class loader lets the parcel rebuild the nested image object; an image
        // written as null reads back as null.
        titleImage = in.readParcelable(ImageInfo.class.getClassLoader());
        coverUrl = in.readParcelable(ImageInfo.class.getClassLoader());
        bottomImage = in.readParcelable(ImageInfo.class.getClassLoader());
        booksCount = in.readInt();
        description = in.readString();
        // Reads into the list made by the field initializer, which runs before this constructor
        // body, so sections is non-null after unparcelling.
        in.readTypedList(sections, Section.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(inAppProductId);
        dest.writeParcelable(titleImage, 0);
        dest.writeParcelable(coverUrl, 0);
        dest.writeParcelable(bottomImage, 0);
        dest.writeInt(booksCount);
        dest.writeString(description);
        dest.writeTypedList(sections);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
