/*
 * Serves a ViewPager at most three pages (previous, current and next), all taken from a
 * BookViewDelegate, which the adapter registers itself with on construction. The page count comes
 * from what the delegate reports. Each notifyDataSetChanged makes the pager throw away every page
 * and request it again from the delegate.
 */
package com.evsanex.bookview;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

class BookPagerAdapter extends PagerAdapter {

    /**
     * Cap that BookView checks before growing the count with incCount.
     */
    public static final int MAX_PAGE_COUNT = 3;

    private final BookViewDelegate delegate;
    private final ViewPager pager;
    private int pageCount;

    BookPagerAdapter(ViewPager pager, BookViewDelegate delegate) {
        this.delegate = delegate;
        this.pager = pager;
        delegate.attachToAdapter(this);
        recalculatePageCount();
    }

    public void incCount() {
        pageCount++;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        if (object instanceof DisposableView)
            ((DisposableView) object).dispose();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        // Position is judged against the pager's current item: any slot to its left gets the
        // previous page and any slot to its right gets the next page.
        if (position == pager.getCurrentItem()){
            view = delegate.getCurrentPage();
        } else if ( position > pager.getCurrentItem()) {
            view = delegate.getNextPage();
        } else {
            view = delegate.getPrevPage();
        }
        // A view can have only one parent, and addView throws if the view is still attached
        // elsewhere, so it is detached first.
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        container.addView(view);
        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every notifyDataSetChanged destroy and re-instantiate all pages.
        return POSITION_NONE;
    }

    public void recalculatePageCount() {
        // The count is zero without a current page, whatever hasNext or hasPrev say; e.g. a
        // current and a next page but no previous one gives 2.
        pageCount = 0;
        if (delegate.hasCurrent()) {
            pageCount++; //current page
            if (delegate.hasNext())
                pageCount++;
            if (delegate.hasPrev())
                pageCount++;
        }

    }
}
