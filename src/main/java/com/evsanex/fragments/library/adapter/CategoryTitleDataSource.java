/*
 * Supplies a single header row that shows the current category title, with the parent category
 * above it when one is set. The titles are kept as fields and read at bind time. setVisible
 * switches the row between one item and none and notifies observers. The title setters only store
 * values, so the text changes on the next bind.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;

public class CategoryTitleDataSource extends DataSource<Void, CategoryTitleViewHolder> {

    private final CategoryTitleViewHolder.OnCloseButtonClickListener onClickListener;
    private String categoryTitle;
    private String parentCategoryTitle;
    private boolean visible = true;

    public CategoryTitleDataSource(Context context, CategoryTitleViewHolder.OnCloseButtonClickListener onClickListener) {
        super(context);
        this.onClickListener = onClickListener;
    }

    @Override
    public CategoryTitleViewHolder onCreateViewHolder(ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.category_title, parent, false);
        return new CategoryTitleViewHolder(itemView, onClickListener);
    }

    @Override
    public void onBindViewHolder(CategoryTitleViewHolder holder, int position) {
        // With no parent title, the category title goes into the parent title view and the second
        // container is hidden. For example, parent null with category "Fiction" gives one line.
        // Parent "Fiction" with "Sci-Fi" gives two lines.
        if (TextUtils.isEmpty(parentCategoryTitle)) {
            holder.categoryContainer.setVisibility(View.GONE);
            holder.parentCategoryTitle.setText(categoryTitle);
        } else {
            holder.categoryContainer.setVisibility(View.VISIBLE);
            holder.parentCategoryTitle.setText(parentCategoryTitle);
            holder.categoryTitle.setText(categoryTitle);
        }
    }

    /**
     * Stores the value only. Observers are not notified, so the new text appears when the row is
     * next bound.
     */
    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    public void setParentCategoryTitle(String title) {
        this.parentCategoryTitle = title;
    }

    /**
     * Notifying here makes LibraryAdapter recount its sections, because the item count switches
     * between 1 and 0.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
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
