/*
 * Base holder for library list rows; it stores the bound item and provides empty tap and swipe
 * hooks that rows with gestures override.
 */
package com.evsanex.fragments.library.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder<D> extends RecyclerView.ViewHolder {
    protected D item;

    public BaseViewHolder(View itemView) {
        super(itemView);
        // Tagging the view with its holder lets code that only has the view get back to the
        // holder.
        itemView.setTag(this);
    }

    public void bind(D item) {
        // The stored item is what the subclasses' click listeners report.
        this.item = item;
    }

    public abstract void onViewRecycled();

    public void onSingleTap() {

    }

    public void onSwipe(boolean left) {

    }

}
