/*
 * Backs the search result list with its own copy of the results and turns row taps into callbacks.
 * The fragment refills it by calling clear and then addAll. Each row holder gets internalCallback,
 * which forwards to whichever listener setOnItemClickListener stored last.
 */
package com.evsanex.hlscreens.main.booksearch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchViewHolder> {

    private final LayoutInflater inflater;

    private final List<BookSearchFragment.SearchResult> searchResults = new ArrayList<>();

    public SearchAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    private SearchViewHolder.Callback callback;
    /**
     * Holders keep this fixed callback, so a listener set or replaced after rows exist still
     * receives their taps; with no listener set, taps are dropped.
     */
    private SearchViewHolder.Callback internalCallback = new SearchViewHolder.Callback() {
        @Override
        public void onSearchResultClicked(BookSearchFragment.SearchResult result) {
            if (callback != null) {
                callback.onSearchResultClicked(result);
            }
        }
    };

    public void setOnItemClickListener(SearchViewHolder.Callback callback) {
        this.callback = callback;
    }

    /**
     * Appends without removing old rows, so callers clear first to replace the list.
     */
    public void addAll(List<BookSearchFragment.SearchResult> results) {
        searchResults.addAll(results);
        notifyDataSetChanged();
    }

    public void clear() {
        searchResults.clear();
        notifyDataSetChanged();
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.list_item_evsanex_book_search, parent, false);
        return new SearchViewHolder(v, internalCallback);
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        holder.bind(searchResults.get(position));
    }

    @Override
    public int getItemCount() {
        return searchResults.size();
    }
}
