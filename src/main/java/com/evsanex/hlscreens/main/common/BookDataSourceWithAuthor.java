/*
 * Books data source that differs from BooksDataSource only by overriding the inflation hook to use
 * a separate book row layout; binding and click handling are inherited.
 */
package com.evsanex.hlscreens.main.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;

public class BookDataSourceWithAuthor extends BooksDataSource {
    public BookDataSourceWithAuthor(Context context) {
        super(context);
    }

    @Override
    protected View inflateBookView(ViewGroup parent) {
        return inflater.inflate(R.layout.list_item_evsanex_book_with_author, parent, false);
    }
}
