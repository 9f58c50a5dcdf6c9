/*
 * Shows the top-level catalog for one super category: banners, optionally the list of all
 * categories, and the books list run by the base class, together with mode, menu, search and
 * language buttons. onCreate reads the arguments and registers listeners for the banner and
 * category requests. runRequestIfNeeded starts each of these only when its result is absent and it
 * is not already running. Banners reach their data source once books have been delivered. A
 * no-internet notice replaces the list whenever the connection is missing. Choosing a different
 * language clears the cached lists so that they are fetched again, and a dim panel covers the
 * screen while an in-layout language chooser is open.
 */
package com.evsanex.fragments.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.evsanex.model.Language;
import com.evsanex.api.evsanex.model.LanguagesList;
import com.evsanex.api.model.BannersList;
import com.evsanex.api.model.CategoriesList;
import com.evsanex.api.model.CategoryInfo;
import com.evsanex.api.model.SortOrder;
import com.evsanex.api.model.SuperCategory;
import com.evsanex.fragments.BannerLinkProcessor;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.adapter.BannerDataSource;
import com.evsanex.fragments.library.adapter.CategoriesDataSource;
import com.evsanex.fragments.library.adapter.CategoryViewHolder;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.hlscreens.LanguageManager;
import com.evsanex.hlscreens.main.languagechooser.LanguagesListFragment;
import com.evsanex.utils.AndroidUtils;
import com.evsanex.view.ModeControl;

public class MenuCategoryFragment extends BaseBooksFragment implements LanguagesListFragment.Callback {
    /**
     * Request codes for the two requests this class adds; the books request of the base class is
     * built through getBooksIntent.
     */
    private final static int BANNERS_REQUEST = 2;
    private final static int CATEGORIES_REQUEST = 3;
    private final static String SUPER_CATEGORY = "superCategory";
    /**
     * Read with getBoolean in onCreate, so a missing key means categories are left out.
     */
    public final static String WITH_CATEGORIES = "withCategories";
    private final static String BANNERS = "banners";
    private final static String CATEGORIES_LIST = "categoriesList";
    /**
     * Saved visibility of the dim panel, so the chooser's backdrop survives recreation.
     */
    private final static String DIM_VISIBLE = "DimVisible";

    private SuperCategory currentSuperCategory;

    private CategoriesDataSource categoriesDataSource;
    private BannerDataSource bannerDataSource;
    private View popupDimPanel;
    private Button langButton;

    /**
     * Decides only whether the category source is added to the adapter; the source is still
     * created and filled.
     */
    private boolean withCategories;
    private CategoriesList categoriesList;
    private BannersList bannersList;
    /**
     * Language of the content currently loaded; onLanguageSelected compares against it to decide
     * whether to reload.
     */
    private String lastLang;
    private BannerLinkProcessor bannerLinkProcessor;

    public static MenuCategoryFragment newInstance(SuperCategory superCategory, boolean showAllCategories) {
        return new Builder(superCategory).withAllCategories(showAllCategories).withMenu().build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        withCategories = args.getBoolean(WITH_CATEGORIES);
        super.onCreate(savedInstanceState);

        // Request prices of consumable in-app purchases
        HLApplication.get().getPurchaseManager().requestConsumablePurchasesPrices();

        currentSuperCategory = args.getParcelable(SUPER_CATEGORY);
        registerListener(BANNERS_REQUEST, BannersList.class, bannersFetchListener);
        registerListener(CATEGORIES_REQUEST, CategoriesList.class, categoriesFetchListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_category, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.all_categories));
        ModeControl modeControl = findViewById(R.id.modeControl);
        // The screen stays in Kiosk mode, so only the switch to the library does anything.
        modeControl.setMode(ModeControl.Mode.Kiosk);
        modeControl.setCallback(new ModeControl.Callback() {
            @Override
            public void goToKiosk() {
                // Already in Kiosk mode
            }

            @Override
            public void goToLibrary() {
                libraryCallback.showEvsaNex();
            }
        });

        findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeaderButtonClicked(false);
            }
        });

        findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                libraryCallback.showSearch();
            }
        });
        popupDimPanel = findViewById(R.id.popupDimPanel);
        // Reset to the stored language each time the view is created.
        lastLang = LanguageManager.get().getLastStoredLang();
        // Some layouts have no dim panel. When there is one, touching it closes the chooser. With
        // saved state its visibility is restored and defaults to hidden; without saved state the
        // layout's own visibility is kept.
        if (popupDimPanel != null) {
            popupDimPanel.setOnTouchListener(new DimPanelTouchListener());
            if (savedInstanceState != null) {
                boolean visible = savedInstanceState.getBoolean(DIM_VISIBLE, false);
                popupDimPanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
        langButton = findViewById(R.id.languageChooserButton);
        langButton.setText(LanguageManager.get().getLastStoredLang());
        // The button is hidden when at most one language is available.
        langButton.setVisibility(LanguageManager.get().getLangCount() <= 1 ? View.GONE : View.VISIBLE);
        langButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (findViewById(R.id.languageChooserContainer) != null) {
                    // The layout has its own container for the language chooser
                    showPopupDimPanel();
                    // The back stack entry lets the back key remove the chooser again.
                    getChildFragmentManager().beginTransaction().replace(R.id.languageChooserContainer, LanguagesListFragment.newInstance()).addToBackStack(null).commit();
                } else {
                    // Otherwise let the activity show the language chooser
                    libraryCallback.showLangChooser();
                }
            }
        });
        checkInternet();
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        bannerLinkProcessor = new BannerLinkProcessor(libraryCallback);
        bannerDataSource = new BannerDataSource(getActivity(), bannerLinkProcessor);
        adapter.addDataSource(bannerDataSource);

        categoriesDataSource = new CategoriesDataSource(getActivity(), categoryClickListener);
        if (withCategories) {
            adapter.addDataSource(categoriesDataSource);
        }
        super.configureDataSources(adapter);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Restored before super.restoreState. Restored banners stay in the field only;
        // onBooksReceived hands them to the data source.
        bannersList = savedInstanceState.getParcelable(BANNERS);
        categoriesList = savedInstanceState.getParcelable(CATEGORIES_LIST);
        if (categoriesList != null) {
            categoriesDataSource.addItems(categoriesList.getCategories());
        }
        super.restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null lists are saved; an absent key restores as null, and runRequestIfNeeded
        // then fetches that list again.
        if (bannersList != null) {
            outState.putParcelable(BANNERS, bannersList);
        }
        if (categoriesList != null) {
            outState.putParcelable(CATEGORIES_LIST, categoriesList);
        }
        if (popupDimPanel != null) {
            outState.putBoolean(DIM_VISIBLE, popupDimPanel.getVisibility() == View.VISIBLE);
        }
    }

    @Override
    protected void runRequestIfNeeded() {
        super.runRequestIfNeeded();
        // A list left null by an error or by a language change is requested again on the next
        // call.
        if (!isProcessing(BANNERS_REQUEST) && bannersList == null) {
            runRequest(BANNERS_REQUEST, BannersList.class, RequestBuilder.getBannersIntent(getActivity()));
        }
        if (!isProcessing(CATEGORIES_REQUEST) && categoriesList == null) {
            runRequest(CATEGORIES_REQUEST, CategoriesList.class, RequestBuilder.getCategories(getActivity()));
        }
    }

    @Override
    protected void setProgress(boolean requestInProgress, boolean loadMoreVisible) {
        // Also reports progress while categories load; for example, books finished and categories
        // still running gives true. The bitwise OR evaluates both sides.
        super.setProgress(requestInProgress | isProcessing(CATEGORIES_REQUEST), loadMoreVisible);
    }

    private CategoryViewHolder.OnClickListener categoryClickListener = new CategoryViewHolder.OnClickListener() {
        @Override
        public void onItemClick(CategoryInfo category) {
            libraryCallback.openCategory(category);
        }
    };

    private RetainableResultReceiver.Listener<BannersList> bannersFetchListener = new RetainableResultReceiver.Listener<BannersList>() {

        @Override
        public void onSuccess(Bundle resultData, BannersList result) {
            // The list is always stored but handed to the source only if books have already been
            // delivered; otherwise onBooksReceived does it.
            bannersList = result;
            checkInternet();
            if (isAnyBooksDelivered()) {
                bannerDataSource.setBannersList(bannersList);
            }
        }

        @Override
        public void onError(Bundle resultData, String reason) {
            // Banner errors are ignored
        }
    };

    private RetainableResultReceiver.Listener<CategoriesList> categoriesFetchListener = new RetainableResultReceiver.Listener<CategoriesList>() {

        @Override
        public void onSuccess(Bundle resultData, CategoriesList result) {
            checkInternet();
            // Items are added before the list is stored, and progress is refreshed afterwards.
            categoriesDataSource.addItems(result.getCategories());
            categoriesList = result;
            checkProgress();
        }

        @Override
        public void onError(Bundle resultData, String reason) {
            checkProgress();
            baseErrorHandler(reason);
        }
    };

    @Override
    public void onLanguagesLoaded(LanguagesList languages) {
    }

    @Override
    protected Intent getBooksIntent(int requestedPage) {
        // The super category's books are always requested in popularity order.
        return RequestBuilder.getCategoryIntent(getActivity(), currentSuperCategory.getId(), requestedPage, true, SortOrder.Popularity);
    }

    @Override
    protected void onBooksReceived() {
        // Banners are set once; a source that already holds a list keeps it.
        if (bannerDataSource.getBannersList() == null && bannersList != null) {
            bannerDataSource.setBannersList(bannersList);
        }
        checkInternet();
    }

    private void checkInternet() {
        boolean hasConnection = AndroidUtils.hasConnection(getActivity());
        // Without a connection the notice shows and the list is hidden; with one, the reverse.
        findViewById(R.id.noInternet).setVisibility(hasConnection ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(hasConnection ? View.VISIBLE : View.GONE);
    }

    @Override
    public void closePopup() {
        hidePopupDimPanel();
        libraryCallback.closeCurrentScreen();
    }


    private void showPopupDimPanel() {
        // Unlike hidePopupDimPanel it does not check for null, so it relies on layouts with a
        // chooser container also having the panel.
        popupDimPanel.setVisibility(View.VISIBLE);
    }

    public void hidePopupDimPanel() {
        if (popupDimPanel != null) {
            popupDimPanel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLanguageSelected(Language language) {
        // The button always shows the selected ISO code, whether or not the content reloads.
        langButton.setText(language.getIsoCode());
        langButton.setVisibility(LanguageManager.get().getLangCount() > 1 ? View.VISIBLE : View.GONE);
        closePopup();
        // Reload only when the language differs from the last one loaded. Clearing all three lists
        // makes runRequestIfNeeded fetch them again, and the shown categories go so they are not
        // listed twice. A null lastLang never triggers a reload.
        if (lastLang != null && !lastLang.equalsIgnoreCase(language.getIsoCode())) {
            lastLang = language.getIsoCode();
            bannersList = null;
            categoriesList = null;
            categoriesDataSource.clear();
            booksList = null;
            runRequestIfNeeded();
        }

    }

    private class DimPanelTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the initial press closes the chooser; returning true consumes every touch, so
            // nothing reaches the views beneath the panel.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hidePopupDimPanel();
                libraryCallback.closeCurrentScreen();
            }
            return true;
        }
    }

    @Override
    protected void baseErrorHandler(String reason) {
        checkInternet();
    }

    public static class Builder extends ToolbarFragment.Builder<MenuCategoryFragment> {
        /**
         * Stays false unless withAllCategories sets it, so categories are left out by default.
         */
        private boolean withCategories;
        private final SuperCategory superCategory;

        public Builder(SuperCategory superCategory) {
            this.superCategory = superCategory;
        }

        public Builder withAllCategories(boolean withCategories) {
            this.withCategories = withCategories;
            return this;
        }

        @Override
        protected void setupArgs(Bundle bundle) {
            super.setupArgs(bundle);
            bundle.putParcelable(SUPER_CATEGORY, superCategory);
            bundle.putBoolean(WITH_CATEGORIES, withCategories);
        }

        @Override
        protected MenuCategoryFragment createFragment() {
            return new MenuCategoryFragment();
        }
    }
}
