/*
 * Shows the list of all categories in the library list, with a menu button and a fixed title. The
 * categories are fetched once when nothing is loaded, shown through a data source, and kept across
 * recreation in the saved state. A tap on a category hands it to the host activity. Progress uses
 * only the full-screen spinner.
 */
package com.evsanex.fragments.library;

import android.os.Bundle;
import android.view.View;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.CategoriesList;
import com.evsanex.api.model.CategoryInfo;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.adapter.CategoriesDataSource;
import com.evsanex.fragments.library.adapter.CategoryViewHolder;
import com.evsanex.fragments.library.adapter.LibraryAdapter;

public class CategoriesFragment extends BaseLibraryFragment {

    private static final int CATEGORIES_REQUEST = 1;
    private static final String CATEGORIES_LIST = "categoriesList";

    private CategoriesList categoriesList;


    private CategoriesDataSource categoriesDataSource;

    private CategoryViewHolder.OnClickListener categoryClickListener = new CategoryViewHolder.OnClickListener() {
        @Override
        public void onItemClick(CategoryInfo categoryInfo) {
            // Opening is left to the host activity through the callback checked in onAttach.
            libraryCallback.openCategory(categoryInfo);
        }
    };

    private RetainableResultReceiver.Listener<CategoriesList> categoriesFetchListener
            = new RetainableResultReceiver.Listener<CategoriesList>() {
        @Override
        public void onSuccess(Bundle intentExtras, CategoriesList categoriesList) {
            // Setting categoriesList marks the data as loaded, so runRequestIfNeeded won't fetch
            // again.
            categoriesDataSource.addItems(categoriesList.getCategories());
            CategoriesFragment.this.categoriesList = categoriesList;
            checkProgress();
        }

        @Override
        public void onError(Bundle intentExtras, String errorMessage) {
            // Unlike the books list, a failure is shown at once, with no retry.
            checkProgress();
            baseErrorHandler(errorMessage);
        }
    };


    public static CategoriesFragment newInstance() {
        // Built with the menu button, so a header tap opens the menu instead of closing the
        // screen.
        return new CategoriesFragment.Builder().withMenu().build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HLApplication.get().getPurchaseManager().requestConsumablePurchasesPrices();

        // Registered before onViewCreated starts the request, so the result has a listener to
        // reach.
        registerListener(CATEGORIES_REQUEST, CategoriesList.class, categoriesFetchListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.all_categories));


    }

    @Override
    protected void restoreState(Bundle state) {
        // Called from the base onCreate after configureDataSources, so categoriesDataSource is
        // already set.
        categoriesList = state.getParcelable(CATEGORIES_LIST);
        if (categoriesList != null) {
            categoriesDataSource.addItems(categoriesList.getCategories());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only once loaded; otherwise restore finds null and the view setup fetches the list
        // again.
        if (categoriesList != null) {
            outState.putParcelable(CATEGORIES_LIST, categoriesList);
        }
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        categoriesDataSource = new CategoriesDataSource(getActivity(), categoryClickListener);
        adapter.addDataSource(categoriesDataSource);

    }

    @Override
    protected void runRequestIfNeeded() {
        // Skips the request while one is running or once categories have been received.
        if (!isProcessing(CATEGORIES_REQUEST) && categoriesList == null) {
            runRequest(CATEGORIES_REQUEST, CategoriesList.class, RequestBuilder.getCategories(getActivity()));
            checkProgress();
        }
    }

    @Override
    protected void checkProgress() {
        // fullProgress is always false, so the list-end progress row never shows on this screen.
        setProgress(isProcessing(CATEGORIES_REQUEST), false);
    }


    /**
     * Lets newInstance reuse the toolbar mode arguments of ToolbarFragment.Builder.
     */
    public static class Builder extends ToolbarFragment.Builder<CategoriesFragment> {

        @Override
        protected CategoriesFragment createFragment() {
            return new CategoriesFragment();
        }
    }
}
