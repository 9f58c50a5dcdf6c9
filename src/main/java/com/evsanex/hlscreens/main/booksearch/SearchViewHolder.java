/*
 * Shows one search result's snippet and reports a tap anywhere on the row with the result most
 * recently bound, so a recycled holder reports its current item.
 */
package com.evsanex.hlscreens.main.booksearch;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evsanex.R;

public class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView snippet;
    private final Callback callback;

    private BookSearchFragment.SearchResult searchResult;

    public SearchViewHolder(View itemView, Callback callback) {
        super(itemView);
        this.callback = callback;

        snippet = itemView.findViewById(R.id.snippet);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        callback.onSearchResultClicked(searchResult);
    }

    /**
     * The stored result is what onClick reports, and each rebind of a recycled holder replaces it.
     */
    public void bind(BookSearchFragment.SearchResult searchResult) {
        this.searchResult = searchResult;
        this.snippet.setText(searchResult.getSnippet());
    }

    public interface Callback {
        void onSearchResultClicked(BookSearchFragment.SearchResult result);
    }
}
