/*
 * Holds the category list for a horizontal RecyclerView and tracks which category is selected.
 * Every holder it creates reports clicks to internalCallback. That callback records the selection,
 * forwards it to the outer listener if one is set, and redraws all rows so only the selected one
 * is highlighted.
 */
package com.evsanex.hlscreens.main.categories;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Category;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
    private final List<Category> categories = new ArrayList<>();
    private CategoryViewHolder.Callback categoryClickListener;
    /**
     * The selection is compared with == in onBindViewHolder. An equal Category that is a different
     * object therefore highlights no row.
     */
    private Category lastSelected;

    private CategoryViewHolder.Callback internalCallback = new CategoryViewHolder.Callback() {
        @Override
        public void onCategoryClick(Category category) {
            lastSelected = category;
            if (categoryClickListener != null) {
                categoryClickListener.onCategoryClick(category);
            }
            // A full refresh is needed because two rows change at once: the one that was
            // highlighted and the one that now is.
            notifyDataSetChanged();
        }
    };

    public void setCategoryClickListener(CategoryViewHolder.Callback categoryClickListener) {
        this.categoryClickListener = categoryClickListener;
    }

    /**
     * Does not refresh rows itself. The change shows on the next bind, for example after the
     * refresh from addAll or clear.
     */
    public void setLastSelected(Category lastSelected) {
        this.lastSelected = lastSelected;
    }

    public void addAll(Collection<Category> categories) {
        this.categories.addAll(categories);
        notifyDataSetChanged();
    }

    public void clear() {
        this.categories.clear();
        notifyDataSetChanged();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_evsanex_category, parent, false);
        return new CategoryViewHolder(view, internalCallback);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        Category category = categories.get(position);
        // Only the final row gets last=true. With 3 items, position 2 is last and its divider is
        // hidden.
        holder.bind(category, lastSelected == category, position == getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
