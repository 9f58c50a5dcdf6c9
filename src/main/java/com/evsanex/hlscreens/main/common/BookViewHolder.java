/*
 * View holder that binds a Book to a BookView row and reports clicks through its Callback, passing
 * the book and the row's current download module.
 */
package com.evsanex.hlscreens.main.common;

import android.view.View;

import com.evsanex.api.evsanex.model.Book;
import com.evsanex.download.DownloadModule;
import com.evsanex.fragments.library.adapter.BaseViewHolder;

public class BookViewHolder extends BaseViewHolder<Book> implements View.OnClickListener {

    public interface Callback {
        public void onBookClicked(Book item, DownloadModule module);
    }

    private final BookView bookView;
    private final Callback callback;

    public BookViewHolder(View itemView, Callback callback) {
        super(itemView);
        this.callback = callback;
        // The row's root view must be a BookView, or this cast fails.
        bookView = (BookView) itemView;
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(Book book) {
        super.bind(book);
        bind(book, false);
    }

    public void bind(Book book, boolean openBook) {
        super.bind(book);
        bookView.update(book);
        bookView.updateBookItem(book, openBook);
    }

    @Override
    public void onViewRecycled() {
    }

    @Override
    public void onClick(View v) {
        // The module comes from the view's latest update, so a click before any bind passes null.
        callback.onBookClicked(item, bookView.getDownloadModule());
    }
}
