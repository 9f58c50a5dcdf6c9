/*
 * Renders the sort-order toggle at the top of a book list and reports each change to a listener.
 * The holder keeps the current order itself. A click flips it between Popularity and Novelty,
 * redraws the toggle with setChecked, and only then calls the callback with the new value. Callers
 * can push an order in with setChecked, so the next click flips from the order shown.
 */
package com.evsanex.fragments.library.adapter;

import android.view.View;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.api.model.SortOrder;

public class BooksHeaderViewHolder extends BaseViewHolder<Void> implements View.OnClickListener {

    private final OnClickListener callback;
    private final View button;
    private final TextView popularityLabel;
    private final TextView noveltyLabel;
    /**
     * Starts at Popularity, so until setChecked is called the first click always switches to
     * Novelty.
     */
    private SortOrder sortOrder = SortOrder.Popularity;

    public BooksHeaderViewHolder(View itemView, OnClickListener callback) {
        super(itemView);
        this.callback = callback;

        this.button = itemView.findViewById(R.id.sortOrderRadioButton);
        this.popularityLabel = itemView.findViewById(R.id.popularityLabel);
        this.noveltyLabel = itemView.findViewById(R.id.noveltyLabel);

        button.setOnClickListener(this);
    }

    /**
     * Sets the sortOrder field and the button background and label colours, so the next click
     * toggles from the order shown.
     */
    public void setChecked(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        // Any order other than Popularity takes the second branch, and is drawn as Novelty with
        // the novelty label highlighted.
        if (sortOrder == SortOrder.Popularity) {
            button.setBackgroundResource(R.drawable.win_radiobutton_set1);
            popularityLabel.setTextColor(button.getResources().getColor(R.color.sort_order_selected_color));
            noveltyLabel.setTextColor(button.getResources().getColor(R.color.sort_order_unselected_color));
        } else {
            button.setBackgroundResource(R.drawable.win_radiobutton_set2);
            popularityLabel.setTextColor(button.getResources().getColor(R.color.sort_order_unselected_color));
            noveltyLabel.setTextColor(button.getResources().getColor(R.color.sort_order_selected_color));
        }
        // The background drawable was just replaced, so a new layout pass is requested for the
        // button.
        button.requestLayout();
    }

    @Override
    public void onClick(View view) {
        // Works as a two-state toggle. Popularity becomes Novelty, and every other value becomes
        // Popularity.
        if (sortOrder == SortOrder.Popularity) {
            sortOrder = SortOrder.Novelty;
        } else {
            sortOrder = SortOrder.Popularity;
        }
        setChecked(sortOrder);
        // The listener runs after the view is updated, so it sees the toggle already showing the
        // new order.
        callback.onSortOrderChanged(sortOrder);
    }

    @Override
    public void onViewRecycled() {

    }

    /**
     * Receives the order produced by a user click. It is not called when setChecked is used
     * directly.
     */
    public interface OnClickListener {
        void onSortOrderChanged(SortOrder sortOrder);
    }
}
