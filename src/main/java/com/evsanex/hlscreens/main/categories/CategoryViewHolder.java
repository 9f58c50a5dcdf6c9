/*
 * Binds one category row and serves as that row's click listener. A click reports the category
 * most recently bound, so a recycled row always reports its current category.
 */
package com.evsanex.hlscreens.main.categories;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Category;

public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final TextView title;
    /**
     * Set only in bind. A click before the first bind would pass null.
     */
    private Category category;
    private final View selector;
    private final Callback callback;
    private final View divider;

    public CategoryViewHolder(View itemView, Callback callback) {
        super(itemView);
        this.callback = callback;
        this.title = itemView.findViewById(R.id.categoryTitle);
        this.divider = itemView.findViewById(R.id.categoryDivider);
        this.selector = itemView.findViewById(R.id.categorySelector);
        itemView.setOnClickListener(this);
    }

    /**
     * selected switches the text colour and shows the selector bar. last hides the divider with
     * INVISIBLE, not GONE, so it still takes its space in the layout.
     */
    public void bind(Category category, boolean selected, boolean last) {
        this.category = category;
        this.title.setText(category.getName());
        this.title.setTextColor(title.getResources().getColor(selected ?
                R.color.hl_categories_list_item_selected_text_color :
                R.color.hl_categories_list_item_text_color));
        // GONE removes the selector bar from the layout; contrast the divider below, which stays
        // INVISIBLE.
        this.selector.setVisibility(selected ? View.VISIBLE : View.GONE);
        this.divider.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The callback is the adapter's internal callback, which records the selection before
        // passing it on.
        callback.onCategoryClick(category);
    }

    public interface Callback {
        void onCategoryClick(Category category);
    }
}
