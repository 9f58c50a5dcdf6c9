/*
 * Feeds author rows to the shared library adapter, keeping one selected author and optionally a
 * taller last row. Every view holder gets internalCallback. That callback records the tapped
 * author as selected, forwards it to the listener set through setAuthorClickListener, and redraws
 * all rows so only that author is highlighted.
 */
package com.evsanex.hlscreens.main.authors;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Author;
import com.evsanex.fragments.library.adapter.DataSource;

public class AuthorsDataSource extends DataSource<Author, AuthorsViewHolder> {

    private AuthorsViewHolder.Callback callback;
    /**
     * Matched by reference (==) in onBindViewHolder, not with equals.
     */
    private Author selectedAuthor;
    private boolean applyAdditionalHeight;

    public AuthorsDataSource(Context context) {
        super(context);
    }

    public void setAuthorClickListener(AuthorsViewHolder.Callback callback) {
        this.callback = callback;
    }

    private AuthorsViewHolder.Callback internalCallback = new AuthorsViewHolder.Callback() {

        @Override
        public void onAuthorClicked(Author author) {
            selectedAuthor = author;
            if (callback != null) {
                callback.onAuthorClicked(author);
            }

            notifyDataSetChanged();
        }
    };

    @Override
    public AuthorsViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_item_evsanex_author, parent, false);
        return new AuthorsViewHolder(view, internalCallback);
    }

    @Override
    public void onBindViewHolder(AuthorsViewHolder viewHolder, int position) {
        Author author = getItem(position);
        viewHolder.bind(author, author == selectedAuthor);

        // Rows other than the last are reset to normal height because recycled holders may still
        // carry the extra height from an earlier bind.
        if (applyAdditionalHeight && position == getItemCount() - 1){
            viewHolder.applyAdditionalHeight();
        } else {
            viewHolder.applyNormalHeight();
        }
    }

    public void setApplyAdditionalHeight(boolean applyAdditionalHeight) {
        this.applyAdditionalHeight = applyAdditionalHeight;
        notifyDataSetChanged();
    }

    @Override
    public String getSectionTitle(int position) {
        String shortName = getItem(position).getShortName();
        // The fast-scroller title is the first character, so "Smith" gives "S"; a null or empty
        // short name gives a single space.
        return TextUtils.isEmpty(shortName) ? " " : shortName.substring(0, 1);
    }

    public void setLastSelected(Author lastSelected) {
        // Unlike setApplyAdditionalHeight this does not redraw, so the highlight appears only on
        // the next bind.
        this.selectedAuthor = lastSelected;
    }

    @Override
    public boolean isHeader() {
        return false;
    }
}
