/*
 * Shows one table-of-contents entry as text, either a plain chapter string or an EPUB chapter's
 * caption, and reports a tap with whichever one was bound.
 */
package com.evsanex.hlscreens.main.contents;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.EpubTocChapter;

public class ContentsViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener {

  /**
   * The text view displays either the string itself or the EPUB caption.
   */
  private final TextView textView;
  private final Callback callback;
  private String chapter;
  private EpubTocChapter epubTocChapter;

  public ContentsViewHolder(View itemView, Callback callback) {
    super(itemView);
    this.callback = callback;
    textView = itemView.findViewById(R.id.chapter);
    itemView.setOnClickListener(this);
  }

  public void bind(String chapter) {
    this.chapter = chapter;
    textView.setText(chapter);
  }

  public void bind(EpubTocChapter epubTocChapter) {
    this.epubTocChapter = epubTocChapter;
    textView.setText(epubTocChapter.getCaption());
  }

  @Override
  public void onClick(View v) {
    // When an EPUB chapter has been stored it takes precedence. Otherwise the plain string is
    // reported, and that string is null if only nothing has been bound.
    if (epubTocChapter != null) {
      callback.onChapterClicked(this.epubTocChapter);
    } else {
      callback.onChapterClicked(this.chapter);
    }
  }

  public interface Callback {

    void onChapterClicked(String chapter);

    void onChapterClicked(EpubTocChapter epubTocChapter);
  }
}
