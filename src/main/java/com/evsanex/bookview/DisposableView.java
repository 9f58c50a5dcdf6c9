package com.evsanex.bookview;

/**
 * A page view that holds resources (bitmaps, loaders) which must be released once the view leaves
 * the pager.
 */
public interface DisposableView {
    void dispose();
}
