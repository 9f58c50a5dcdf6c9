/*
 * Shows a paid category's images, description, book count and a buy button with its price. The
 * category comes from arguments or saved state and can be replaced by updateCategory. updateUi
 * redraws only once both the category and the view exist. When PurchaseManager has no price, a
 * price request is sent. The listener, registered from onAttach to onDetach, fills in the button
 * when inventory arrives. Tapping buy logs an analytics event, then either starts the purchase or
 * asks the activity, which must implement LibraryFragmentCallback, to show the market screen.
 */
package com.evsanex.hlscreens.main.categories;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.ImageInfo;
import com.evsanex.fragments.BaseFragment;
import com.evsanex.fragments.library.LibraryFragmentCallback;
import com.evsanex.user.PurchaseManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class PaidCategoryFragment extends BaseFragment {
    public static final String CATEGORY = "category";
    private ImageView coverIcon;
    private ImageView titleIcon;
    private TextView booksCount;
    private TextView description;
    private TextView buy;
    private LibraryFragmentCallback callback;
    private ImageView bottomImage;
    private Category category;
    /**
     * Taken from the application when the fragment is constructed, so every method shares one
     * manager.
     */
    private final PurchaseManager purchaseManager = HLApplication.get().getPurchaseManager();

    private PurchaseManager.StatusListener purchaseStatusListener = new PurchaseManager.SimpleStatusListener() {
        @Override
        public void inventoryObtained() {
            // Repeats the price logic of updateUi. If the price is still empty after inventory
            // arrives, it is requested again.
            String priceText = purchaseManager.getPrice(category);
            if (TextUtils.isEmpty(priceText)) {
                purchaseManager.requestNewPrices(category.getInAppProductId());
            } else {
                buy.setText(getString(R.string.buy) + " " + priceText);
            }
        }
    };

    public static PaidCategoryFragment newInstance(Category category) {
        PaidCategoryFragment paidCategoryFragment = new PaidCategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(CATEGORY, category);
        paidCategoryFragment.setArguments(bundle);
        return paidCategoryFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        purchaseManager.addListener(purchaseStatusListener);
        callback = (LibraryFragmentCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        purchaseManager.removeListener(purchaseStatusListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on arguments set by newInstance. The saved copy overrides them, so a category set
        // through updateCategory survives recreation.
        category = getArguments().getParcelable(CATEGORY);
        if (savedInstanceState != null) {
            category = savedInstanceState.getParcelable(CATEGORY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (category != null) {
            outState.putParcelable(CATEGORY, category);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paid_category, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Consumes every touch so none reaches the views beneath this fragment.
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        booksCount = findViewById(R.id.booksCount);
        titleIcon = findViewById(R.id.titleIcon);
        coverIcon = findViewById(R.id.coverIcon);
        bottomImage = findViewById(R.id.bottomImage);
        description = findViewById(R.id.description);
        buy = findViewById(R.id.buy);
        buy.setOnClickListener(new BuyClickListener());

        updateUi();
    }

    public void updateCategory(Category category) {
        this.category = category;
        updateUi();
    }

    private void updateUi() {
        if (category == null || getView() == null) {
            return;
        }
        loadImageIntoView(titleIcon, category.getTitleImage(), null);
        loadImageIntoView(coverIcon, category.getCoverUrl(), null);
        loadImageIntoView(bottomImage, category.getBottomImage(), null);

        description.setText(category.getDescription());
        // Unlike the other views, booksCount is checked for null, so a layout without it still
        // works.
        if (booksCount != null) {
            // Concatenating with an empty string passes text rather than a number to setText.
            booksCount.setText(category.getBooksCount() + "");
        }
        String priceText = purchaseManager.getPrice(category);
        if (TextUtils.isEmpty(priceText)) {
            purchaseManager.requestNewPrices(category.getInAppProductId());
        } else {
            buy.setText(getString(R.string.buy) + " " + priceText);
        }

    }

    /**
     * Skips images that have no prefix or no sizes. When the view's width is MATCH_PARENT, the
     * screen width in pixels is used instead. Any other value, such as a fixed 200px or
     * WRAP_CONTENT, is passed unchanged to the URL builder. Every call in this class passes a null
     * transformation.
     */
    private void loadImageIntoView(ImageView imageView, ImageInfo imageInfo, Transformation transformation) {
        if (imageInfo == null || TextUtils.isEmpty(imageInfo.getPrefix()) || imageInfo.getSizes() == null || imageInfo.getSizes().isEmpty()) {
            return;
        }
        final int viewWidth = imageView.getLayoutParams().width;
        final String url = HLRequestBuilder.constructIconUrl(imageInfo,
                viewWidth == ViewGroup.LayoutParams.MATCH_PARENT ? getResources().getDisplayMetrics().widthPixels : viewWidth);
        RequestCreator requestCreator = Picasso.get().load(url);
        if (transformation != null) {
            requestCreator = requestCreator.transform(transformation);
        }
        requestCreator.into(imageView);
    }

    private class BuyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The event is sent before the branch, so every tap is counted whether or not the
            // market is available.
            HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("UI")
                    .setAction("HL_Category_Byu_Button_Tapped")
                    .setLabel("Category name: " + category.getName())
                    .build());
            // A boolean resource decides the branch, so it follows the resource configuration of
            // the build.
            if (getResources().getBoolean(R.bool.market_is_available)) {
                purchaseManager.purchaseHLCategory(getActivity(), category);
            } else {
                callback.showMarketFragment();
            }
        }
    }

    /**
     * Returns the current category, including one set through updateCategory.
     */
    public Category getCategory() {
        return category;
    }
}
