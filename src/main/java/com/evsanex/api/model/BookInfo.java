/*
 * Holds one book's id, path, URL, fragment link, title, author and cover data, which XStream maps
 * from child elements. They are parceled as one flat sequence. The cover is a nested Parcelable
 * whose sizes object supplies the list returned by getAvailableCoverSizes. writeToParcel and the
 * Parcel constructor handle the seven fields in the same order, so a new field must be added at
 * the same position in both.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

public class BookInfo implements Parcelable {
    @XStreamAlias("Id")
    private int id;
    @XStreamAlias("Path")
    private String path;
    @XStreamAlias("Url")
    private String url;
    @XStreamAlias("Fragment")
    private String fragment;
    @XStreamAlias("Title")
    private String title;
    @XStreamAlias("Author")
    private String author;
    @XStreamAlias("Cover")
    private Cover cover;

    public String getTitle() {
        return this.title;
    }

    public String getAuthor() {
        return this.author;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Returns the raw Fragment element text as parsed; nothing here turns it into a full URL.
     */
    public String getFragmentUrl() {
        return fragment;
    }

    /**
     * Reaches through cover and then its sizes object, so both must be set; a book parsed without
     * a Cover element has no cover here.
     */
    public List<Integer> getAvailableCoverSizes() {
        return this.cover.sizes.getSizes();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.path);
        dest.writeString(this.url);
        dest.writeString(this.fragment);
        dest.writeString(this.title);
        dest.writeString(this.author);
        dest.writeParcelable(this.cover, 0);
    }

    public BookInfo() {
    }

    protected BookInfo(Parcel in) {
        this.id = in.readInt();
        this.path = in.readString();
        this.url = in.readString();
        this.fragment = in.readString();
        this.title = in.readString();
        this.author = in.readString();
        this.cover = in.readParcelable(Cover.class.getClassLoader());
    }

    public static final Parcelable.Creator<BookInfo> CREATOR = new Parcelable.Creator<BookInfo>() {
        @Override
        public BookInfo createFromParcel(Parcel source) {
            return new BookInfo(source);
        }

        @Override
        public BookInfo[] newArray(int size) {
            return new BookInfo[size];
        }
    };

    /**
     * Cover data from the Prefix and Sizes elements, parceled as the prefix string followed by the
     * nested sizes Parcelable and read back in that order.
     */
    private static class Cover implements Parcelable {
        @XStreamAlias("Prefix")
        private String prefix;
        @XStreamAlias("Sizes")
        private Sizes sizes;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.prefix);
            dest.writeParcelable(this.sizes, 0);
        }

        public Cover() {
        }

        private Cover(Parcel in) {
            this.prefix = in.readString();
            this.sizes = in.readParcelable(Sizes.class.getClassLoader());
        }

        public static final Parcelable.Creator<Cover> CREATOR = new Parcelable.Creator<Cover>() {
            @Override
            public Cover createFromParcel(Parcel source) {
                return new Cover(source);
            }

            @Override
            public Cover[] newArray(int size) {
                return new Cover[size];
            }
        };
    }
}
