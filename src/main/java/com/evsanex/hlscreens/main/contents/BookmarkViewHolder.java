/*
 * Shows one bookmark row, with a numbered title, the snippet text and the creation date, and turns
 * taps into callback calls carrying the bound bookmark. The adapter builds each holder with a
 * callback and then calls bind for each position. onClick passes whichever bookmark bind stored
 * last, so it relies on bind having run first.
 */
package com.evsanex.hlscreens.main.contents;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evsanex.R;

import java.text.SimpleDateFormat;

public class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  /**
   * Day.month.year, then two spaces, then hours and minutes on a 24-hour clock.
   */
  private static final String DEFAULT_FORMAT = "dd.MM.yyyy  HH:mm";
  private static final SimpleDateFormat dateFormat =
      new SimpleDateFormat(DEFAULT_FORMAT);
  private final View removeButton;
  private final TextView date;
  private final TextView title;
  private final TextView snippet;
  private Bookmark bookmark;
  private final Callback callback;

  public BookmarkViewHolder(View itemView, Callback callback) {
    super(itemView);
    this.callback = callback;
    snippet = itemView.findViewById(R.id.snippet);
    title = itemView.findViewById(R.id.title);
    date = itemView.findViewById(R.id.date);
    removeButton = itemView.findViewById(R.id.removeButton);
    // Both the row and the remove button use this holder as their listener, and onClick tells them
    // apart by view identity.
    itemView.setOnClickListener(this);
    removeButton.setOnClickListener(this);
  }

  public void bind(Bookmark bookmark, int position) {
    this.bookmark = bookmark;
    // The number comes from the list position plus one, so row 0 shows the bookmark string
    // followed by " 1". It does not come from textPosition.
    title.setText(title.getResources().getString(R.string.hl_bookmark) + " " + (position + 1));
    snippet.setText(bookmark.getSnippet());
    date.setText(dateFormat.format(bookmark.getDate()));
  }

  @Override
  public void onClick(View v) {
    // A tap on the remove button asks for removal, and any other tap on the row opens the
    // bookmark.
    if (v == removeButton) {
      callback.onRemoveBookmark(bookmark);
    } else {
      callback.onBookmarkClicked(bookmark);
    }
  }

  public interface Callback {

    void onBookmarkClicked(Bookmark bookmark);

    void onRemoveBookmark(Bookmark bookmark);
  }
}
