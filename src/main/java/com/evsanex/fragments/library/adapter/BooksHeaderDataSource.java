/*
 * Supplies the sort-order header row for a books list. It keeps the chosen order, checks the
 * matching option on each bind and passes user changes on to the outer listener. It can also hide
 * the row.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.api.model.SortOrder;

public class BooksHeaderDataSource extends DataSource<Void, BooksHeaderViewHolder> {
    /**
     * Popularity is the checked order until a user choice or setSortOrder replaces it.
     */
    private SortOrder sortOrder = SortOrder.Popularity;
    private boolean visible = true;
    private final BooksHeaderViewHolder.OnClickListener onClickListener;
    BooksHeaderViewHolder.OnClickListener internalOnClickListener = new BooksHeaderViewHolder.OnClickListener() {
        @Override
        public void onSortOrderChanged(SortOrder sortOrder) {
            // The new order is stored before it is forwarded, so a later rebind of the header
            // checks the option the user picked.
            BooksHeaderDataSource.this.sortOrder = sortOrder;
            onClickListener.onSortOrderChanged(sortOrder);
        }
    };

    public BooksHeaderDataSource(Context context, BooksHeaderViewHolder.OnClickListener listener) {
        super(context);
        this.onClickListener = listener;
    }

    @Override
    public BooksHeaderViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.books_header, parent, false);
        return new BooksHeaderViewHolder(view, internalOnClickListener);
    }

    @Override
    public void onBindViewHolder(BooksHeaderViewHolder viewHolder, int position) {
        viewHolder.setChecked(sortOrder);
    }

    public void setSortOrder(SortOrder sortOrder) {
        // Only the field changes here; the header shows the new order the next time it is bound.
        this.sortOrder = sortOrder;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        // notifyDataSetChanged lets the item count switch between 1 and 0 so the row appears or
        // disappears.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return visible ? 1 : 0;
    }

    @Override
    public boolean isHeader() {
        return true;
    }
}
