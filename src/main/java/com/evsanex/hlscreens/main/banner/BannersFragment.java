/*
 * Shows a rotating strip of promotional banners that is fetched through the request framework,
 * with one ImageView built per banner. The request result arrives in bannersListListener, which
 * stores the list, attaches the adapter and starts auto-rotation. The progress indicator follows
 * whether the request is still running. Taps are logged to analytics and then passed to the banner
 * link handler, and horizontal flings page the strip. The hosting activity must implement
 * LibraryFragmentCallback.
 */
package com.evsanex.hlscreens.main.banner;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.model.Banner;
import com.evsanex.api.model.BannersList;
import com.evsanex.fragments.BannerLinkProcessor;
import com.evsanex.fragments.RequestFragment;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.library.LibraryFragmentCallback;
import com.evsanex.view.BannersView;

public class BannersFragment extends RequestFragment {

    private static final String BANNERS_LIST = "banners";
    /**
     * One id links registerListener, runRequest and isProcessing to the same banners request.
     */
    private static final int REQUEST_ID = 1;

    private BannersView bannersView;
    private View progressContainer;
    private BannerLinkProcessor bannerLinkProcessor;
    private LibraryFragmentCallback callback;
    private BannersList bannersList;

    private View.OnClickListener bannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps do nothing while no banners are loaded. Otherwise the banner at the strip's
            // current position is used, that is, the one on screen.
            if (bannersList != null && bannersList.getBanners() != null && !bannersList.getBanners().isEmpty()) {
                Banner banner = bannersList.getBanners().get(bannersView.getCurrentItem());
                HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("UI")
                        .setAction("HL_Banner_Tap")
                        .setLabel("id: " + banner.getId())
                        .build());
                bannerLinkProcessor.onBannerClick(banner);
            }
        }
    };

    private RetainableResultReceiver.Listener<BannersList> bannersListListener = new RetainableResultReceiver.Listener<BannersList>() {
        @Override
        public void onSuccess(Bundle resultBundle, BannersList banners) {
            // Success and error both re-check progress, so the indicator hides once the request
            // ends. An error leaves bannersList null, so a later runRequestIfNeeded asks again.
            handleResponse(banners);
            checkProgress();
        }

        @Override
        public void onError(Bundle resultBundle, String errorText) {
            checkProgress();
        }
    };

    public interface Callback {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement LibraryFragmentCallback.
        callback = (LibraryFragmentCallback) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is registered here, before onViewCreated can start the request.
        registerListener(REQUEST_ID, BannersList.class, bannersListListener);
        if (savedInstanceState != null) {
            bannersList = savedInstanceState.getParcelable(BANNERS_LIST);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_banner, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bannerLinkProcessor = new BannerLinkProcessor(callback);

        progressContainer = findViewById(R.id.initialProgressBar);
        bannersView = findViewById(R.id.bannersView);

        // A list that is already held is shown at once, without a new request.
        if (bannersList != null) {
            bannersView.setAdapter(bannersAdapter);
            bannersView.startAutoUpdate();
        }

        bannersView.setOnClickListener(bannerClickListener);

        checkProgress();
        // runRequestIfNeeded re-checks progress itself after starting the request, so the
        // indicator appears right away.
        runRequestIfNeeded();

        gestureDetector = new GestureDetector(getContext(), gestureListener);
        // The touch listener returns the detector's result, so taps and mostly horizontal flings
        // are consumed by it.
        bannersView.setOnTouchListener((v, e) -> {
            return gestureDetector.onTouchEvent(e);
        });
    }

    private GestureDetector gestureDetector;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void runRequestIfNeeded() {
        // Skips when a request is already running or a list is already held. For example, a
        // recreated fragment with a restored list sends no request.
        if (!isProcessing(REQUEST_ID) && bannersList == null){
            runRequest(REQUEST_ID, BannersList.class, HLRequestBuilder.getBannersIntent(getContext()));
            checkProgress();
        }
    }

    protected void checkProgress() {
        setProgress(isProcessing(REQUEST_ID));
    }

    protected void setProgress(boolean progress) {
        progressContainer.setVisibility(progress ? View.VISIBLE : View.GONE);
    }

    private void handleResponse(BannersList banners) {
        this.bannersList = banners;
        bannersView.setAdapter(bannersAdapter);
        bannersView.startAutoUpdate();
    }

    private BannersView.BannersAdapter bannersAdapter = new BannersView.BannersAdapter() {
        @Override
        public int getCount() {
            // Reports zero banners until a list arrives.
            return bannersList == null ? 0 : bannersList.getBanners().size();
        }

        @Override
        public View getBanner(int position) {
            // A new ImageView is created on every call and never reused.
            ImageView result = new ImageView(getContext());
            Banner banner = bannersList.getBanners().get(position);
            // The screen width in pixels is passed with the banner to build the image URL.
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            HLApplication.picasso()
                    .load(HLRequestBuilder.constructBannerImageUrl(getContext(), banner, screenWidth))
                    .into(result);

            return result;
        }
    };

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Passes null, which the click listener never reads.
            bannerClickListener.onClick(null);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            if (e1 != null && e2 != null) {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            bannersView.swipeRight();
                        } else {
                            bannersView.swipeLeft();
                        }
                    }
                    // Any mostly horizontal fling is reported as handled, even one below the
                    // thresholds.
                    result = true;
                }
            }
            return result;
        }
    };

}
