/*
 * Supplies a single section header row with a fixed title. The row can be hidden through
 * setVisible, which changes the item count between 1 and 0.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanex.R;

public class UserBooksSectionDataSource extends DataSource<Void, UserBooksSectionDataSource.UserBooksSectionViewHolder> {

    private final String title;
    /**
     * Starts as visible, so the header is counted from the moment the source is added.
     */
    private boolean visible = true;

    public UserBooksSectionDataSource(Context context, String title) {
        super(context);
        this.title = title;
    }

    @Override
    public UserBooksSectionViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.user_books_section_header, parent, false);
        return new UserBooksSectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserBooksSectionViewHolder holder, int position) {
        // The title is fixed at construction, so every bind writes the same text.
        holder.title.setText(title);
    }

    /**
     * Stores the flag only. getItemCount reads it on the adapter's next recount.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public int getItemCount() {
        return visible ? 1 : 0;
    }

    @Override
    public boolean isHeader() {
        // As a header, the row spans the full width in a single column.
        return true;
    }

    public static class UserBooksSectionViewHolder extends BaseViewHolder<Void> {

        TextView title;

        public UserBooksSectionViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }

        @Override
        public void onViewRecycled() {
            // do nothing
        }
    }
}
