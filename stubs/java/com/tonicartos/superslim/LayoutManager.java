/*
 * Stand-in for the SuperSLiM library (not served by any registry): a vertically scrolling layout
 * manager for sectioned lists. Rows sharing LayoutParams.firstPosition form a section; a row with
 * headerDisplay set spans the full width, the others are placed in the section's columns
 * (GridSLM.LayoutParams.setNumColumns) or one per line (LinearSLM).
 */
package com.tonicartos.superslim;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A row counts as a header whenever headerDisplay is nonzero and is laid out as one more
 * full-width row that scrolls away with the list; SuperSLiM marks headers with isHeader and reads
 * headerDisplay for placement, so its headers can stay stuck at the top or sit in a margin beside
 * the section. scrollToPosition and smoothScrollToPosition keep RecyclerView.LayoutManager's
 * defaults here, which do not move the list, while SuperSLiM scrolls to the asked position.
 */
public class LayoutManager extends RecyclerView.LayoutManager {

    private final Rect insets = new Rect();
    // First row laid out and its top relative to the top padding; kept across layouts and scrolls.
    private int anchorPosition;
    /**
     * The anchor lives only in these fields and is not saved with the instance state, so a
     * recreated list starts again from the top, unlike SuperSLiM, which restores its position.
     */
    private int anchorOffset;

    public LayoutManager(Context context) {
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new GridSLM.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new GridSLM.LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return GridSLM.LayoutParams.from(lp);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (count == 0) {
            anchorPosition = 0;
            anchorOffset = 0;
            return;
        }
        if (anchorPosition >= count) {
            anchorPosition = count - 1;
            anchorOffset = 0;
        }
        int position = rowStart(recycler, anchorPosition);
        int bottom = getPaddingTop() + anchorOffset;
        int limit = getHeight() - getPaddingBottom();
        while (bottom < limit && position < count) {
            bottom = addRow(recycler, position, bottom, true, count);
            position = getPosition(getChildAt(getChildCount() - 1)) + 1;
        }
        // The end of the list came up short of the bottom (e.g. rows were removed): pull rows down.
        if (bottom < limit && getChildCount() > 0) {
            scrollVerticallyBy(bottom - limit, recycler, state);
        }
        recycleOutside(recycler);
        saveAnchor();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || dy == 0) {
            return 0;
        }
        int count = state.getItemCount();
        int scrolled;
        if (dy > 0) {
            int limit = getHeight() - getPaddingBottom();
            int bottom = contentBottom();
            int next = getPosition(getChildAt(getChildCount() - 1)) + 1;
            while (bottom - dy < limit && next < count) {
                bottom = addRow(recycler, next, bottom, true, count);
                next = getPosition(getChildAt(getChildCount() - 1)) + 1;
            }
            scrolled = Math.min(dy, Math.max(0, bottom - limit));
        } else {
            int top = rowTop(getChildAt(0));
            int first = getPosition(getChildAt(0));
            while (top - dy > getPaddingTop() && first > 0) {
                first = rowStart(recycler, first - 1);
                top = addRow(recycler, first, top, false, count);
            }
            scrolled = Math.max(dy, Math.min(0, top - getPaddingTop()));
        }
        offsetChildrenVertical(-scrolled);
        recycleOutside(recycler);
        saveAnchor();
        return scrolled;
    }

    public int findLastVisibleItemPosition() {
        return getChildCount() == 0 ? RecyclerView.NO_POSITION : getPosition(getChildAt(getChildCount() - 1));
    }

    /**
     * Adds the row starting at start below the given edge, or above it, and returns the row's far
     * edge (its bottom, or its top).
     */
    private int addRow(RecyclerView.Recycler recycler, int start, int edge, boolean below, int count) {
        View first = recycler.getViewForPosition(start);
        LayoutParams firstParams = (LayoutParams) first.getLayoutParams();
        int columns = columns(firstParams);
        List<View> row = new ArrayList<>();
        row.add(first);
        for (int p = start + 1; p < count && row.size() < columns; p++) {
            View view = recycler.getViewForPosition(p);
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            if (lp.firstPosition != firstParams.firstPosition || lp.headerDisplay != 0) {
                recycler.recycleView(view);
                break;
            }
            row.add(view);
        }

        int cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / columns;
        int height = 0;
        for (int i = 0; i < row.size(); i++) {
            View view = row.get(i);
            if (below) {
                addView(view);
            } else {
                addView(view, i);
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            calculateItemDecorationsForChild(view, insets);
            int widthUsed = insets.left + insets.right + lp.leftMargin + lp.rightMargin;
            int heightUsed = insets.top + insets.bottom + lp.topMargin + lp.bottomMargin;
            view.measure(
                    getChildMeasureSpec(cellWidth, View.MeasureSpec.EXACTLY, widthUsed, lp.width, false),
                    getChildMeasureSpec(getHeight(), getHeightMode(), getPaddingTop() + getPaddingBottom() + heightUsed, lp.height, true));
            height = Math.max(height, getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin);
        }

        int top = below ? edge : edge - height;
        for (int i = 0; i < row.size(); i++) {
            View view = row.get(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            int left = getPaddingLeft() + i * cellWidth;
            layoutDecoratedWithMargins(view, left, top,
                    left + getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin,
                    top + getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin);
        }
        return below ? top + height : top;
    }

    /**
     * The first position of the row holding position: grid rows are counted from the section's
     * first row after its leading headers.
     */
    private int rowStart(RecyclerView.Recycler recycler, int position) {
        LayoutParams lp = params(recycler, position);
        int columns = columns(lp);
        if (columns == 1) {
            return position;
        }
        int first = lp.firstPosition;
        while (first < position && params(recycler, first).headerDisplay != 0) {
            first++;
        }
        return first + (position - first) / columns * columns;
    }

    private LayoutParams params(RecyclerView.Recycler recycler, int position) {
        View view = recycler.getViewForPosition(position);
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        recycler.recycleView(view);
        return lp;
    }

    private static int columns(LayoutParams lp) {
        if (lp.headerDisplay != 0 || lp.slm != GridSLM.ID || !(lp instanceof GridSLM.LayoutParams)) {
            return 1;
        }
        return ((GridSLM.LayoutParams) lp).numColumns;
    }

    /**
     * Removes the rows lying wholly above or below the visible area.
     */
    private void recycleOutside(RecyclerView.Recycler recycler) {
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        int firstVisibleRowTop = Integer.MIN_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            int rowTop = rowTop(getChildAt(i));
            if (rowTop <= top) {
                firstVisibleRowTop = Math.max(firstVisibleRowTop, rowTop);
            }
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            int rowTop = rowTop(getChildAt(i));
            if (rowTop < firstVisibleRowTop || rowTop >= bottom) {
                removeAndRecycleViewAt(i, recycler);
            }
        }
    }

    private void saveAnchor() {
        if (getChildCount() > 0) {
            anchorPosition = getPosition(getChildAt(0));
            anchorOffset = rowTop(getChildAt(0)) - getPaddingTop();
        }
    }

    private int rowTop(View view) {
        return getDecoratedTop(view) - ((RecyclerView.LayoutParams) view.getLayoutParams()).topMargin;
    }

    private int contentBottom() {
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            bottom = Math.max(bottom, getDecoratedBottom(view) + ((RecyclerView.LayoutParams) view.getLayoutParams()).bottomMargin);
        }
        return bottom;
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {

        public int headerDisplay;
        int slm = LinearSLM.ID;
        int firstPosition;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public void setSlm(int slm) {
            this.slm = slm;
        }

        public void setFirstPosition(int firstPosition) {
            this.firstPosition = firstPosition;
        }
    }
}
