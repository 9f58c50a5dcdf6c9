/*
 * Data source that turns Book items into BookViewHolder rows for the library adapter. Each holder
 * reports clicks to internalCallback, which forwards them to the callback set by setCallback and
 * then refreshes all rows so their open state and progress are redrawn.
 */
package com.evsanex.hlscreens.main.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.download.DownloadModule;
import com.evsanex.fragments.library.adapter.DataSource;

public class BooksDataSource extends DataSource<Book, BookViewHolder> {
    private BookViewHolder.Callback callback;
    /**
     * Clicks that arrive before setCallback is called are dropped, with no refresh.
     */
    private BookViewHolder.Callback internalCallback = new BookViewHolder.Callback() {
        @Override
        public void onBookClicked(Book item, DownloadModule module) {
            if (callback != null) {
                callback.onBookClicked(item, module);
                notifyDataSetChanged();
            }
        }
    };

    public BooksDataSource(Context context) {
        super(context);
    }

    public void setCallback(BookViewHolder.Callback callback) {
        this.callback = callback;
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent) {
        final View view = inflateBookView(parent);
        return new BookViewHolder(view, internalCallback);
    }

    /**
     * Hook for subclasses to choose the row layout; its root must be a BookView.
     */
    protected View inflateBookView(ViewGroup parent) {
        return inflater.inflate(R.layout.list_item_evsanex_book, parent, false);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        Book book = getItem(position);
        holder.bind(book);
    }

    @Override
    public boolean isHeader() {
        return false;
    }
}
