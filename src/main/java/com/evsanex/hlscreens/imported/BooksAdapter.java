/*
 * Feeds a list of imported books into a RecyclerView, creating one BookViewHolder per row. Row
 * clicks are relayed to an outer listener that can be set or replaced at any time.
 */
package com.evsanex.hlscreens.imported;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;

import java.util.ArrayList;
import java.util.List;

public class BooksAdapter extends RecyclerView.Adapter<BookViewHolder> {

  private BookViewHolder.Callback callback;

  public void setOnBookClickListener(BookViewHolder.Callback callback) {
    this.callback = callback;
  }

  /**
   * Every holder receives this fixed relay instead of the outer listener. A listener set after
   * holders already exist therefore still gets clicks, and clicks are dropped while no listener is
   * set.
   */
  private BookViewHolder.Callback internalCallback = new BookViewHolder.Callback() {
    @Override public void onBookClicked(ImportedBook book) {
      if (callback != null) callback.onBookClicked(book);
    }
  };

  private List<ImportedBook> books;
  private final LayoutInflater inflater;

  public BooksAdapter(Context context) {
    this(context, new ArrayList<>());
  }

  public BooksAdapter(Context context, List<ImportedBook> books) {
    this.books = books;

    inflater = LayoutInflater.from(context);
  }

  /**
   * The given list reference is kept as is, and every row is redrawn.
   */
  public void setBooks(List<ImportedBook> books) {
    this.books = books;
    notifyDataSetChanged();
  }

  @Override public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.list_item_evsanex_imported_book, parent, false);
    return new BookViewHolder(view, internalCallback);
  }

  @Override public void onBindViewHolder(BookViewHolder holder, int position) {
    ImportedBook book = books.get(position);
    holder.bind(book);
  }

  @Override public int getItemCount() {
    return books.size();
  }
}
