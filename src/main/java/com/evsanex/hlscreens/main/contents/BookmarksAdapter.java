/*
 * Puts a list of bookmarks into a RecyclerView, inflating one row layout per holder and binding
 * the item at each position. Every holder gets the fixed internalCallback, which forwards to
 * whichever outer callback was set last. Because of that, setCallback may be called before or
 * after holders exist, and clicks are dropped while no callback is set.
 */
package com.evsanex.hlscreens.main.contents;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;

import java.util.List;

public class BookmarksAdapter extends RecyclerView.Adapter<BookmarkViewHolder> {

  private final LayoutInflater inflater;
  /**
   * The list is held by reference, and the count and binding read it on every call, so its changes
   * show after a notify call.
   */
  private final List<Bookmark> bookmarks;
  private BookmarkViewHolder.Callback callback;

  private BookmarkViewHolder.Callback internalCallback =
      new BookmarkViewHolder.Callback() {
        @Override
        public void onBookmarkClicked(Bookmark bookmark) {
          if (callback != null) {
            callback.onBookmarkClicked(bookmark);
          }
        }

        @Override
        public void onRemoveBookmark(Bookmark bookmark) {
          if (callback != null) {
            callback.onRemoveBookmark(bookmark);
          }
        }
      };

  public BookmarksAdapter(Context context, List<Bookmark> bookmarks) {
    this.bookmarks = bookmarks;
    inflater = LayoutInflater.from(context);
  }

  public void setCallback(BookmarkViewHolder.Callback callback) {
    this.callback = callback;
  }

  @Override
  public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Passing false lets the RecyclerView attach the row itself rather than the inflater.
    View v = inflater.inflate(R.layout.list_item_evsanex_bookmark, parent,
        false);
    return new BookmarkViewHolder(v, internalCallback);
  }

  @Override
  public void onBindViewHolder(BookmarkViewHolder holder, int position) {
    // Passes the position too, because the holder builds its numbered title from it.
    holder.bind(bookmarks.get(position), position);
  }

  @Override
  public int getItemCount() {
    return bookmarks.size();
  }
}
