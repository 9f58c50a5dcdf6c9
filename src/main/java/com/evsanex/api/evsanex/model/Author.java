/*
 * Holds one author as mapped by XStream from an Author element, and carries it across Android
 * Parcels. writeToParcel and the Parcel constructor must handle the eight strings in the same
 * order, or the fields come back shifted when read.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Author")
public class Author implements Parcelable {

    @XStreamAlias("Id")
    private String id;

    @XStreamAlias("FullName")
    private String fullName;

    @XStreamAlias("ShortName")
    private String shortName;

    @XStreamAlias("Photo")
    private String photo;

    @XStreamAlias("Wiki")
    private String wiki;

    @XStreamAlias("YearBorn")
    private String yearBorn;

    @XStreamAlias("YearDead")
    private String yearDead;

    /**
     * Kept as the raw string from the data; isFeatured turns it into a boolean.
     */
    @XStreamAlias("IsFeatured")
    private String featured;

    public String getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getPhoto() {
        return photo;
    }

    public String getWiki() {
        return wiki;
    }

    public String getYearBorn() {
        return yearBorn;
    }

    public String getYearDead() {
        return yearDead;
    }

    public String getFeatured() {
        return featured;
    }

    /**
     * Only the string 1 counts as featured; 0, any other text or null gives false, because the
     * call is made on the constant.
     */
    public boolean isFeatured() {
        return "1".equalsIgnoreCase(featured);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.fullName);
        dest.writeString(this.shortName);
        dest.writeString(this.photo);
        dest.writeString(this.wiki);
        dest.writeString(this.yearBorn);
        dest.writeString(this.yearDead);
        dest.writeString(this.featured);
    }

    public Author() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, full name, short name, photo, wiki,
     * birth year, death year, featured.
     */
    protected Author(Parcel in) {
        this.id = in.readString();
        this.fullName = in.readString();
        this.shortName = in.readString();
        this.photo = in.readString();
        this.wiki = in.readString();
        this.yearBorn = in.readString();
        this.yearDead = in.readString();
        this.featured = in.readString();
    }

    /**
     * AuthorsList passes this to createTypedArrayList to rebuild each list element.
     */
    public static final Creator<Author> CREATOR = new Creator<Author>() {
        @Override
        public Author createFromParcel(Parcel source) {
            return new Author(source);
        }

        @Override
        public Author[] newArray(int size) {
            return new Author[size];
        }
    };
}
