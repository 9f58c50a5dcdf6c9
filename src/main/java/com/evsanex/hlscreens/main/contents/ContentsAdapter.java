/*
 * Lists the chapters of a table of contents. It uses the EPUB chapter list when that list is
 * non-null and otherwise falls back to the plain string chapter list. getItemCount and
 * onBindViewHolder make the same null check, so the count and the bound items come from one list.
 * Holders get an internal callback that forwards both kinds of click to the current outer
 * callback, or ignores them when none is set.
 */
package com.evsanex.hlscreens.main.contents;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.EpubTocChapter;
import com.evsanex.api.evsanex.model.TableOfContents;

public class ContentsAdapter extends RecyclerView.Adapter<ContentsViewHolder> {

  private final LayoutInflater inflater;
  private final TableOfContents tableOfContents;
  private ContentsViewHolder.Callback callback;
  /**
   * Forwards both overloads unchanged, so the outer callback learns which kind of entry was
   * tapped.
   */
  private ContentsViewHolder.Callback internalCallback =
      new ContentsViewHolder.Callback() {
        @Override
        public void onChapterClicked(String chapter) {
          if (callback != null) {
            callback.onChapterClicked(chapter);
          }
        }

        @Override
        public void onChapterClicked(EpubTocChapter epubTocChapter) {
          if (callback != null) {
            callback.onChapterClicked(epubTocChapter);
          }
        }
      };

  public ContentsAdapter(Context context, TableOfContents tableOfContents) {
    this.tableOfContents = tableOfContents;
    inflater = LayoutInflater.from(context);
  }

  public void setCallback(ContentsViewHolder.Callback callback) {
    this.callback = callback;
  }

  @Override
  public ContentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = inflater.inflate(R.layout.list_item_evsanex_contents, parent,
        false);
    return new ContentsViewHolder(v, internalCallback);
  }

  @Override
  public void onBindViewHolder(ContentsViewHolder holder, int position) {
    // If getEpubChapters returns a list of 3, rows 0 to 2 show the EPUB captions and the string
    // list is never read. If it is null, getChapters supplies every row and must then be non-null.
    if (tableOfContents.getEpubChapters() != null) {
      holder.bind(tableOfContents.getEpubChapters().get(position));
    } else {
      holder.bind(tableOfContents.getChapters().get(position));
    }
  }

  @Override
  public int getItemCount() {
    // Must match the list chosen in onViewCreated's binding, or positions would run past the list
    // that is bound.
    return tableOfContents.getEpubChapters() != null
        ? tableOfContents.getEpubChapters().size() : tableOfContents.getChapters().size();
  }
}
