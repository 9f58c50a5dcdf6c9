/*
 * Pairs a book's id with its file value, both read as strings from the Id and File children of a
 * Book element. It parcels id first and file second. The Parcel constructor must read them in that
 * same order, or the two strings would be swapped.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Book")
public class BookFile implements Parcelable {
    @XStreamAlias("Id")
    private String id;
    @XStreamAlias("File")
    private String file;

    public String getId() {
        return id;
    }

    public String getFile() {
        return file;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.file);
    }

    public BookFile() {
    }

    protected BookFile(Parcel in) {
        this.id = in.readString();
        this.file = in.readString();
    }

    public static final Parcelable.Creator<BookFile> CREATOR = new Parcelable.Creator<BookFile>() {
        @Override
        public BookFile createFromParcel(Parcel source) {
            return new BookFile(source);
        }

        @Override
        public BookFile[] newArray(int size) {
            return new BookFile[size];
        }
    };
}
