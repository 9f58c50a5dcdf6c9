/*
 * Holds one page of authors from a data response, with paging counts from BasePaginationResponse,
 * and carries it across Parcels.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("data")
public class AuthorsList extends BasePaginationResponse {
    @XStreamAlias("Items")
    private List<Author> authors = new ArrayList<>();

    public AuthorsList() {
    }

    /**
     * Reads the inherited error and paging fields first, then the list, matching the order in
     * writeToParcel.
     */
    protected AuthorsList(Parcel in) {
        super(in);
        this.authors = in.createTypedArrayList(Author.CREATOR);
    }

    public List<Author> getAuthors() {
        return authors;
    }

    /**
     * Appends to the existing list, so several pages can be merged into one object; the page
     * counters stay unchanged.
     */
    public void addAll(final List<Author> authorList) {
        authors.addAll(authorList);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(authors);
    }

    public static final Creator<AuthorsList> CREATOR = new Creator<AuthorsList>() {
        @Override
        public AuthorsList createFromParcel(Parcel source) {
            return new AuthorsList(source);
        }

        @Override
        public AuthorsList[] newArray(int size) {
            return new AuthorsList[size];
        }
    };
}
