/*
 * Holds one list row that shows an imported book's file name. A click anywhere on the row goes to
 * the callback with the book most recently bound.
 */
package com.evsanex.hlscreens.imported;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evsanex.R;

import java.io.File;

public class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  public interface Callback {
    void onBookClicked(ImportedBook book);
  }

  private final Callback callback;
  private ImportedBook book;

  private final TextView title;

  public BookViewHolder(View itemView, Callback callback) {
    super(itemView);
    this.callback = callback;

    title = itemView.findViewById(R.id.bookTitle);

    itemView.setOnClickListener(this);
  }

  public void bind(ImportedBook book) {
    this.book = book;

    File file = new File(book.getFile());
    // Only the last path segment is shown, e.g. "/sdcard/Books/tale.epub" displays as "tale.epub".
    title.setText(file.getName());
  }

  @Override public void onClick(View v) {
    callback.onBookClicked(book);
  }
}
