/*
 * Feeds a single carousel row of banners into the library list. The row appears only while a
 * non-empty banner list is set. Binding the row hands the carousel an inner adapter that reads the
 * banner list and creates an image view for each banner on request. It also gives the holder the
 * list, so a tap can be resolved to a banner.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.Banner;
import com.evsanex.api.model.BannersList;
import com.evsanex.view.BannersView;

/**
 * The whole banner carousel is a single row: the count is 1 once a non-empty list is set,
 * otherwise 0.
 */
public class BannerDataSource extends DataSource<Banner, BannerViewHolder> {

    private BannersList bannersList;
    /**
     * Holds the carousel view from the most recent bind.
     */
    private BannersView bannersView;

    private final BannerViewHolder.OnBannerClickListener onBannerClickListener;

    public BannerDataSource(Context context, BannerViewHolder.OnBannerClickListener onBannerClickListener) {
        super(context);
        this.onBannerClickListener = onBannerClickListener;
    }

    @Override
    public BannerViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.banners_view, parent, false);
        return new BannerViewHolder(view, onBannerClickListener);
    }

    @Override
    public void onBindViewHolder(BannerViewHolder holder, int position) {
        // The holder gets both the carousel adapter and the list, because onSingleTap in the
        // holder looks up the tapped banner in currentBanners.
        bannersView = holder.bannersView;
        holder.bannersView.setAdapter(bannersAdapter);
        holder.bannersView.startAutoUpdate();
        holder.currentBanners = bannersList;
    }

    public void setBannersList(BannersList bannersList) {
        this.bannersList = bannersList;
        // notifyDataSetChanged lets the row appear or disappear as getItemCount moves between 0
        // and 1.
        notifyDataSetChanged();
    }

    public BannersList getBannersList() {
        return bannersList;
    }

    @Override
    public int getItemCount() {
        return bannersList != null && !bannersList.getBanners().isEmpty() ? 1 : 0;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    /**
     * The adapter reads the bannersList field on every call, so it uses whichever list is current
     * at that moment rather than a copy taken at bind time.
     */
    private BannersView.BannersAdapter bannersAdapter = new BannersView.BannersAdapter() {
        @Override
        public int getCount() {
            return bannersList.getBanners().size();
        }

        @Override
        public View getBanner(int position) {
            // A new ImageView is created for each request; its image URL is built for the full
            // screen width in pixels, for example 1080 on a 1080-pixel-wide display.
            ImageView v = new ImageView(context);
            Banner banner = bannersList.getBanners().get(position);
            int width = context.getResources().getDisplayMetrics().widthPixels;
            HLApplication.picasso()
                    .load(RequestBuilder.constructBannerImageUrl(context, banner, width))
                    .into(v);
            return v;
        }
    };

    @Override
    boolean supportGestures() {
        return true;
    }
}
