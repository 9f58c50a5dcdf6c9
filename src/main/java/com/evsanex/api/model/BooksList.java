/*
 * Represents a set of books from an SHPSBooks element: the SHPSBook entries plus the book count,
 * page number and total sent with them. The book list is final. Callers can append entries with
 * addAll and change the page with setPage. The count and total are set only by parsing or
 * unparceling.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@XStreamAlias("SHPSBooks")
public class BooksList implements Parcelable {
    @XStreamImplicit(itemFieldName = "SHPSBook")
    private final List<FullBookInfo> books = new ArrayList<>();
    /**
     * Taken from NumberOfBooks as sent, not from books.size(), so it can differ from the number of
     * entries held, for example after addAll.
     */
    @XStreamAlias("NumberOfBooks")
    private int booksCount;
    @XStreamAlias("Page")
    private int page;
    @XStreamAlias("Total")
    private int pagesCount;

    public List<FullBookInfo> getBooks() {
        return books;
    }

    public int getBooksCount() {
        return booksCount;
    }

    public void addAll(Collection<FullBookInfo> books) {
        this.books.addAll(books);
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPagesCount() {
        return pagesCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList tags each element with its class so readList can rebuild it with the given
        // class loader; the three ints then follow in count, page, total order, matching the
        // constructor.
        dest.writeList(this.books);
        dest.writeInt(this.booksCount);
        dest.writeInt(this.page);
        dest.writeInt(this.pagesCount);
    }

    public BooksList() {
    }

    private BooksList(Parcel in) {
        in.readList(this.books, BookInfo.class.getClassLoader());
        this.booksCount = in.readInt();
        this.page = in.readInt();
        this.pagesCount = in.readInt();
    }

    public static final Parcelable.Creator<BooksList> CREATOR = new Parcelable.Creator<BooksList>() {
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
