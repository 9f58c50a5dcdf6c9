/*
 * Estimates vertical scroll progress from 0 to 1 for a RecyclerView, treating every item as tall
 * as the first laid-out child. It counts how many items fit in the view and compares the last
 * completely visible position with the last position seen before scrolling.
 */
package com.evsanex.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import xyz.danoz.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.VerticalScrollProgressCalculator;

public class VerticalSLiMScrollProgressCalculator extends VerticalScrollProgressCalculator {
    public VerticalSLiMScrollProgressCalculator(
            VerticalScrollBoundsProvider scrollBoundsProvider) {
        super(scrollBoundsProvider);
    }

    @Override
    public float calculateScrollProgress(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return 0;
        }

        // Any other layout manager type fails this cast with a ClassCastException.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (recyclerView.getChildCount() == 0) {
            // Nothing laid out yet, so there is no child to measure
            return 0;
        }

        final int lastCompletelyVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();

        View firstChild = recyclerView.getChildAt(0);
        if(firstChild == null) {
            return 0;
        }

        final int childHeight = recyclerView.getChildViewHolder(firstChild).itemView.getHeight();
        if (childHeight == 0) {
            return 0;
        }
        final int pageHeight = recyclerView.getHeight();
        // Integer division drops a partly visible row: a 1000-high view with 100-high children
        // gives 10, so position 9 is last before scrolling.
        final int visibleItemCount = pageHeight / childHeight;
        final int currentLastPosition = visibleItemCount - 1;
        final int itemCount = recyclerView.getAdapter().getItemCount();
        final int normalizationFactor = itemCount - visibleItemCount;
        if (normalizationFactor <= 0) {
            // Every item fits on one page, so there is nothing to scroll
            return 0;
        }

        // With 50 items and 10 visible, the factor is 40; a last completely visible position of 29
        // gives (29 - 9) / 40 = 0.5, and 49 gives 1.
        return (lastCompletelyVisibleItem - currentLastPosition) / (1f * normalizationFactor);
    }
}
