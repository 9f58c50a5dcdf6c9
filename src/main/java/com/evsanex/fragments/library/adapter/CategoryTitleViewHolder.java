/*
 * Holds the views of the category title header and forwards taps on its two close buttons to a
 * listener. The parent button calls parentCategoryClose. Any other click this holder receives
 * calls categoryClose, because this holder is the click listener for both buttons.
 */
package com.evsanex.fragments.library.adapter;

import android.view.View;
import android.widget.TextView;

import com.evsanex.R;

public class CategoryTitleViewHolder extends BaseViewHolder<Void> implements View.OnClickListener {
    final View parentCategoryContainer;
    final View categoryContainer;
    final TextView parentCategoryTitle;
    final TextView categoryTitle;
    private final View parentCategoryClose;
    private final View categoryClose;
    private final OnCloseButtonClickListener callback;

    public CategoryTitleViewHolder(View itemView, OnCloseButtonClickListener callback) {
        super(itemView);
        this.callback = callback;

        this.parentCategoryContainer = itemView.findViewById(R.id.parentCategoryTitleContainer);
        this.categoryContainer = itemView.findViewById(R.id.categoryTitleContainer);
        this.parentCategoryTitle = itemView.findViewById(R.id.parentCategoryTitle);
        this.categoryTitle = itemView.findViewById(R.id.categoryTitle);
        this.parentCategoryClose = itemView.findViewById(R.id.parentCloseButton);
        this.categoryClose = itemView.findViewById(R.id.categoryCloseButton);

        parentCategoryClose.setOnClickListener(this);
        categoryClose.setOnClickListener(this);
    }

    @Override
    public void onViewRecycled() {
    }

    @Override
    public void onClick(View view) {
        // The clicked view is compared by identity. Only the parent close button is checked, so
        // every other view falls to categoryClose.
        if (view == parentCategoryClose) {
            callback.parentCategoryClose();
        } else {
            callback.categoryClose();
        }
    }


    /**
     * Has one method for each close button, so the caller can tell which title level was
     * dismissed.
     */
    public interface OnCloseButtonClickListener {
        void parentCategoryClose();

        void categoryClose();
    }
}
