/*
 * Holds one category row's views and reports clicks on the whole row with the category last bound
 * to it. The item field is set during bind, and the click handler reads it when the click happens.
 * Because of this, a recycled row reports its current category.
 */
package com.evsanex.fragments.library.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.api.model.CategoryInfo;
import com.evsanex.fragments.SingleClickOnClickListener;

public class CategoryViewHolder extends BaseViewHolder<CategoryInfo> {
    private final OnClickListener callback;
    /**
     * Reads item at click time rather than at construction, because the holder is rebound to
     * different categories.
     */
    private SingleClickOnClickListener clickListener = new SingleClickOnClickListener() {

        @Override
        protected void handleClick(View view) {
            callback.onItemClick(item);
        }
    };
    final TextView name;
    final TextView booksCount;
    final TextView subCategories;
    final ImageView iconView;
    final View dotView;

    public CategoryViewHolder(View itemView, OnClickListener callback) {
        super(itemView);

        itemView.setOnClickListener(clickListener);
        this.callback = callback;
        this.name = itemView.findViewById(R.id.categoryName);
        this.booksCount = itemView.findViewById(R.id.booksCount);
        this.subCategories = itemView.findViewById(R.id.subCategoriesCount);
        this.iconView = itemView.findViewById(R.id.categoryIcon);
        this.dotView = itemView.findViewById(R.id.dotTextView);
    }

    @Override
    public void onViewRecycled() {
        // Clears the icon so a reused row does not show the previous category's image while the
        // next one loads.
        if (iconView != null) {
            iconView.setImageBitmap(null);
        }
    }

    public interface OnClickListener {
        void onItemClick(CategoryInfo item);
    }
}
