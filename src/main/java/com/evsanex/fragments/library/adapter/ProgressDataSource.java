/*
 * Supplies an optional single loading row to the library list. setShow toggles the count between 0
 * and 1 and notifies observers, so the adapter adds or removes the row.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;

public class ProgressDataSource extends DataSource<Void, ProgressViewHolder> {

    /**
     * Starts at false, so no progress row appears until setShow(true) is called.
     */
    private boolean show;

    public ProgressDataSource(Context context) {
        super(context);
    }

    @Override
    public ProgressViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_item_progress, parent, false);
        return new ProgressViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return show ? 1 : 0;
    }

    public void setShow(boolean show) {
        this.show = show;
        notifyDataSetChanged();
    }

    @Override
    public boolean isHeader() {
        // As a header, the row is full width in a single column.
        return true;
    }

    @Override
    public void onBindViewHolder(ProgressViewHolder holder, int position) {
        // do nothing;
    }
}
