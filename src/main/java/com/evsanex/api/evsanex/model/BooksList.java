/*
 * Holds one page of books from a data response, used by both the author-books and the search
 * intents, with paging counts inherited from BasePaginationResponse.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("data")
public class BooksList extends BasePaginationResponse {
    @XStreamAlias("Items")
    private List<Book> books = new ArrayList<>();

    public BooksList() {
    }

    /**
     * Reads the inherited error and paging fields first, then the typed book list, matching the
     * order in writeToParcel.
     */
    protected BooksList(Parcel in) {
        super(in);
        this.books = in.createTypedArrayList(Book.CREATOR);
    }

    public List<Book> getBooks() {
        return books;
    }

    /**
     * Appends, so later pages can be merged into this object; the paging counts stay as they were.
     */
    public void addAll(final List<Book> books) {
        this.books.addAll(books);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(books);
    }

    public static final Creator<BooksList> CREATOR = new Creator<BooksList>() {
        @Override
        public BooksList createFromParcel(Parcel source) {
            return new BooksList(source);
        }

        @Override
        public BooksList[] newArray(int size) {
            return new BooksList[size];
        }
    };
}
