/*
 * Holds the book files parsed by XStream from a "data" XML root and carries them between Android
 * components as a Parcelable. Each "Book" element becomes one BookFile in the implicit list.
 * Parceling writes that list as a typed list.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("data")
public class AllFilesResponse implements Parcelable {

    @XStreamAlias("Book")
    @XStreamImplicit
    private List<BookFile> books;

    public List<BookFile> getBooks() {
        return books;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(books);
    }

    public AllFilesResponse() {
    }

    protected AllFilesResponse(Parcel in) {
        // Reads back the typed list that writeToParcel wrote, rebuilding each entry through
        // BookFile.CREATOR.
        this.books = in.createTypedArrayList(BookFile.CREATOR);
    }

    public static final Parcelable.Creator<AllFilesResponse> CREATOR = new Parcelable.Creator<AllFilesResponse>() {
        @Override
        public AllFilesResponse createFromParcel(Parcel source) {
            return new AllFilesResponse(source);
        }

        @Override
        public AllFilesResponse[] newArray(int size) {
            return new AllFilesResponse[size];
        }
    };
}
