/*
 * Holds the banner carousel row and turns gestures on it into carousel actions: a tap reports the
 * banner currently shown to the click listener, and a swipe moves the carousel one way or the
 * other.
 */
package com.evsanex.fragments.library.adapter;

import android.view.View;

import com.evsanex.R;
import com.evsanex.api.model.Banner;
import com.evsanex.api.model.BannersList;
import com.evsanex.view.BannersView;

public class BannerViewHolder extends BaseViewHolder<Banner> {
    public static final String LOG_TAG = BannerViewHolder.class.getSimpleName();

    private final OnBannerClickListener onBannerClickListener;
    BannersList currentBanners;
    BannersView bannersView;

    public BannerViewHolder(View view, OnBannerClickListener onBannerClickListener) {
        super(view);
        this.onBannerClickListener = onBannerClickListener;
        bannersView = view.findViewById(R.id.bannersView);
    }

    @Override
    public void onViewRecycled() {

    }

    @Override
    public void onSingleTap() {
        super.onSingleTap();
        // The banner is looked up by the carousel's current index in the list set during bind.
        onBannerClickListener.onBannerClick(currentBanners.getBanners().get(bannersView.getCurrentItem()));
    }

    @Override
    public void onSwipe(boolean left) {
        // A left swipe calls swipeLeft and any other swipe calls swipeRight.
        if (left) bannersView.swipeLeft();
        else bannersView.swipeRight();
    }

    public interface OnBannerClickListener {
        void onBannerClick(Banner book);
    }
}
