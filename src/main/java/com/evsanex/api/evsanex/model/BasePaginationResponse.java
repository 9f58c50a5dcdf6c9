/*
 * Adds the paging counters that XStream fills from a paginated response: total results, current
 * page, page count and page size.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;

import com.thoughtworks.xstream.annotations.XStreamAlias;

public class BasePaginationResponse extends BaseResponse {
    @XStreamAlias("NbResults")
    private int total;
    @XStreamAlias("Page")
    private int page;
    @XStreamAlias("TotalPages")
    private int totalPages;
    @XStreamAlias("PerPage")
    private int perPage;

    public int getTotal() {
        return total;
    }

    public int getPage() {
        return page;
    }

    /**
     * Only page has a setter; the other counts stay as parsed or unparcelled.
     */
    public void setPage(final int page) {
        this.page = page;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getPerPage() {
        return perPage;
    }

    /**
     * Writes the error string from BaseResponse first, then the four ints; the list subclasses
     * append their items after these, and the Parcel constructor reads in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.total);
        dest.writeInt(this.page);
        dest.writeInt(this.totalPages);
        dest.writeInt(this.perPage);
    }

    public BasePaginationResponse() {
    }

    protected BasePaginationResponse(Parcel in) {
        super(in);
        this.total = in.readInt();
        this.page = in.readInt();
        this.totalPages = in.readInt();
        this.perPage = in.readInt();
    }

}
