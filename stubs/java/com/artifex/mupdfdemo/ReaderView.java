/*
 * Stand-in for the MuPDF viewer library (not served by any registry): shows one page view at a
 * time, taken from its adapter, and turns pages by index.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ReaderView extends FrameLayout {

    private Adapter adapter;
    private int current;
    private View currentView;

    public ReaderView(Context context) {
        super(context);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        current = 0;
        showCurrent();
    }

    public int getDisplayedViewIndex() {
        return current;
    }

    /**
     * Indexes outside the document are ignored.
     */
    public void setDisplayedViewIndex(int i) {
        if (adapter != null && i >= 0 && i < adapter.getCount()) {
            current = i;
            showCurrent();
            onMoveToChild(i);
        }
    }

    public void moveToNext() {
        setDisplayedViewIndex(current + 1);
    }

    public void moveToPrevious() {
        setDisplayedViewIndex(current - 1);
    }

    public void applyToChildren(ViewMapper mapper) {
        for (int i = 0; i < getChildCount(); i++) {
            mapper.applyToView(getChildAt(i));
        }
    }

    /**
     * Called after the page at index i has become the displayed one.
     */
    protected void onMoveToChild(int i) {
    }

    private void showCurrent() {
        if (adapter == null || current >= adapter.getCount()) {
            return;
        }
        View view = adapter.getView(current, currentView, this);
        if (view != currentView) {
            if (currentView != null) {
                removeView(currentView);
            }
            currentView = view;
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public static abstract class ViewMapper {
        protected abstract void applyToView(View view);
    }
}
