/*
 * Supplies category rows to the library list. Each row shows the category name, a pluralised book
 * count, and an optional subcategory count with a dot separator. When the layout has an icon view,
 * the category icon is loaded into it. Clicks are handled by CategoryViewHolder, which passes the
 * bound item to the listener given here.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.CategoryInfo;

public class CategoriesDataSource extends DataSource<CategoryInfo, CategoryViewHolder> {

    private final CategoryViewHolder.OnClickListener onClickListener;

    public CategoriesDataSource(Context context, CategoryViewHolder.OnClickListener onClickListener) {
        super(context);
        this.onClickListener = onClickListener;

    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.list_item_category, parent, false);
        return new CategoryViewHolder(itemView, onClickListener);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        CategoryInfo item = getItem(position);
        // Sets the item directly because this override replaces the base bind and skips
        // holder.bind. The click handler reads this field.
        holder.item = item;

        holder.name.setText(item.getName());
        Resources resources = context.getResources();
        int booksCount = item.getBooksCount();
        // The count is passed twice: once as the plural quantity and once as the format argument.
        // For example, 1 picks the singular form and 5 the plural form.
        holder.booksCount.setText(resources.getQuantityString(R.plurals.booksCountAvailable,
                booksCount, booksCount));

        int subCategoriesCount = item.getSubCategoriesCount();
        // Both visibility states are set explicitly, because a recycled holder may still show what
        // an earlier category set.
        if (subCategoriesCount > 0) {
            holder.subCategories.setVisibility(View.VISIBLE);
            // The dot view and the icon view may be missing from the inflated layout, so each is
            // null-checked.
            if (holder.dotView != null) {
                holder.dotView.setVisibility(View.VISIBLE);
            }
            holder.subCategories.setText(resources.getQuantityString(R.plurals.subcategoriesCountAvailable,
                    subCategoriesCount, subCategoriesCount));
        } else {
            if (holder.dotView != null) {
                holder.dotView.setVisibility(View.GONE);
            }
            holder.subCategories.setVisibility(View.GONE);
        }

        if (holder.iconView != null) {
            // The URL is built for the icon's layout height, so the requested image matches the
            // size of the view.
            int height = holder.iconView.getLayoutParams().height;
            String url = RequestBuilder.constructCategoryIconUrl(context, item, height);
            HLApplication.picasso().load(url).into(holder.iconView);
        }
    }

    @Override
    public boolean isHeader() {
        // Categories count as ordinary grid items, so LibraryAdapter lays them out in its
        // configured number of columns.
        return false;
    }
}
