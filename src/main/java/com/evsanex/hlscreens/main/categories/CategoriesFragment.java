/*
 * Shows a paged, horizontal list of categories for one language. Pages are fetched through
 * runRequest under a single request id. Loads and selections are reported to the parent fragment,
 * which must implement Callback. Language, loaded list and selection come from arguments, then
 * saved state. The view reuses a cached list and requests only when nothing is loaded or pending.
 * A first-page response replaces the list, picks the selection and asks for prices; later pages
 * append. The parent view is shown only when more than one category is loaded.
 */
package com.evsanex.hlscreens.main.categories;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.CategoriesList;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.fragments.RequestFragment;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFragment extends RequestFragment {

    private static final String CATEGORY_LIST = "categoryList";
    private static final String LAST_SELECTED = "lastSelected";
    private static final String LANG = "lang";
    private static final int REQUEST_ID = 1;

    /**
     * Public so the parent can use the same key for the pending category id.
     */
    public static final String PENDING_CATEGORY = "pendingCategory";

    private CategoriesList categoriesList;
    private Category lastSelected;
    private RecyclerView recyclerView;
    private View progressContainer;
    private CategoriesAdapter adapter;
    private Callback callback;
    /**
     * The adapter has already recorded the click. This copy of the selection is kept so
     * onSaveInstanceState can store it.
     */
    private CategoryViewHolder.Callback categoryClickListener = new CategoryViewHolder.Callback() {
        @Override
        public void onCategoryClick(Category category) {
            lastSelected = category;
            callback.onCategorySelected(category);
        }
    };

    private String lang;
    private String pendingCategoryId;

    public static CategoriesFragment newInstance(String lang, String pendingCategoryId) {
        CategoriesFragment categoriesFragment = new CategoriesFragment();
        Bundle bundle = new Bundle();
        bundle.putString(LANG, lang);
        bundle.putString(PENDING_CATEGORY, pendingCategoryId);
        categoriesFragment.setArguments(bundle);
        return categoriesFragment;
    }

    public void updateLang(String lang, String pendingCategoryId) {
        // Returns early only for the same language (ignoring case) with no pending category. A
        // pending id forces a reload even for the same language, so the id can be matched against
        // a fresh first page.
        if (lang != null && lang.equalsIgnoreCase(this.lang) && pendingCategoryId == null) {
            return;
        }

        this.lang = lang;
        this.pendingCategoryId = pendingCategoryId;
        // Clearing the list makes updateHeight hide the parent view until the new response
        // arrives.
        this.categoriesList = null;

        // Sent even while a request for the old language is in flight; runRequest drops that one.
        // A null lang sends nothing, but the progress bar still shows.
        if (lang != null) {
            runRequest(REQUEST_ID, CategoriesList.class, HLRequestBuilder.getCategoriesIntent(getContext(), lang, 0));
        }
        checkProgress();

        updateHeight();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment must implement Callback, or this cast throws ClassCastException.
        callback = (Callback) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lang = getArguments().getString(LANG);
            pendingCategoryId = getArguments().getString(PENDING_CATEGORY);
        }
        // Registered in onCreate, before onViewCreated can call runRequest for this id.
        registerListener(REQUEST_ID, CategoriesList.class, categoriesListListener);
        // Saved state overrides lang from the arguments. pendingCategoryId is not saved, so it
        // always comes from the arguments.
        if (savedInstanceState != null) {
            lang = savedInstanceState.getString(LANG);
            categoriesList = savedInstanceState.getParcelable(CATEGORY_LIST);
            lastSelected = savedInstanceState.getParcelable(LAST_SELECTED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_categories, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hide parent card
        ((View) getView().getParent()).setVisibility(View.GONE);

        recyclerView = findViewById(R.id.categoriesRecyclerView);
        progressContainer = findViewById(R.id.initialProgressBar);
        // Shows progress when a request is already in flight for this id or when there is no
        // language yet.
        checkProgress();

        adapter = new CategoriesAdapter();
        adapter.setCategoryClickListener(categoryClickListener);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        if (categoriesList != null) {
            adapter.addAll(categoriesList.getCategories());
        }

        updateHeight();

        // Reapplies the selection restored from saved state. setLastSelected does not refresh rows
        // on its own.
        adapter.setLastSelected(lastSelected);
        runRequestIfNeeded();
    }

    /**
     * Changes only the parent view's visibility. For example, a list of 1 category, or no list at
     * all, leaves the parent GONE. The null check matters because updateLang can run before the
     * view exists.
     */
    private void updateHeight() {
        if (getView() == null) {
            return;
        }

        // Hide parent card if one category or less
        if (categoriesList != null && categoriesList.getCategories().size() > 1) {
            ((View) getView().getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) getView().getParent()).setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(LANG, lang);
        outState.putParcelable(CATEGORY_LIST, categoriesList);
        outState.putParcelable(LAST_SELECTED, lastSelected);
    }

    /**
     * Skips the request when one is already in flight or a list is cached, so recreating the view
     * does not fetch again.
     */
    protected void runRequestIfNeeded() {
        if (!isProcessing(REQUEST_ID) && categoriesList == null) {
            if (lang != null) {
                runRequest(REQUEST_ID, CategoriesList.class,
                        HLRequestBuilder.getCategoriesIntent(getContext(), lang, 0));
            }
            checkProgress();
        }
    }

    protected void checkProgress() {
        // A null lang counts as loading: no request can be sent until updateLang supplies a
        // language.
        setProgress(isProcessing(REQUEST_ID) || (lang == null));
    }

    protected void setProgress(boolean inProgress) {
        if (progressContainer != null) {
            progressContainer.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With totalPages 3, page 0 or 1 requests the next page, while page 2 requests nothing. A null
     * list means there is no page to continue from.
     */
    protected void onScrolledToEnd() {
        if (categoriesList == null) {
            return;
        }
        if (!isProcessing(REQUEST_ID) && categoriesList.getPage() < (categoriesList.getTotalPages() - 1)) {
            runRequest(REQUEST_ID, CategoriesList.class,
                    HLRequestBuilder.getCategoriesIntent(getContext(), lang, categoriesList.getPage() + 1));
            checkProgress();
        }
    }

    /**
     * Pages 0 and 1 are both treated as a first page. The pending id is used once, and only when
     * the page is non-empty. If the lookup yields null and there is no earlier selection, the
     * first category is selected.
     */
    private void handleResponse(CategoriesList newCategoriesList) {
        List<Category> categories = new ArrayList<>(newCategoriesList.getCategories());
        if (newCategoriesList.getPage() <= 1) {
            if (categories.size() > 0) {
                if (pendingCategoryId != null) {
                    lastSelected = Utils.getCategory(categories, pendingCategoryId);
                    pendingCategoryId = null;
                }

                // An earlier selection survives a reload. Because the adapter compares by
                // reference, an object from an older list highlights no row.
                if (lastSelected == null) {
                    lastSelected = categories.get(0);
                }

                adapter.setLastSelected(lastSelected);
            }

            // Clears here so the single addAll below serves both branches: a first page replaces
            // the rows, a later page appends to them.
            adapter.clear();
            categoriesList = newCategoriesList;
            requestPricesUpdate();
            callback.onCategoriesLoaded(newCategoriesList);
        } else {
            // Appends into the stored list and advances its page. The next scroll then asks for
            // page+1, and saved state holds every loaded page.
            categoriesList.addAll(categories);
            categoriesList.setPage(newCategoriesList.getPage());
        }
        adapter.addAll(categories);

        updateHeight();
    }

    /**
     * Collects the product ids of paid categories across the whole loaded list, skipping empty
     * ids. The request is sent even when no ids are found.
     */
    private void requestPricesUpdate() {
        List<String> skus = new ArrayList<>();
        for (Category category : categoriesList.getCategories()) {
            if (category.isPaid() && !TextUtils.isEmpty(category.getInAppProductId())) {
                skus.add(category.getInAppProductId());
            }
        }
        HLApplication.get().getPurchaseManager().requestNewPrices(skus);
    }

    public interface Callback {
        public void onCategoriesLoaded(CategoriesList categoryList);

        public void onCategorySelected(Category category);
    }

    /**
     * On error, only the indicator is updated and the list stays as it was. Because categoriesList
     * stays null, runRequestIfNeeded sends the request again the next time the view is created.
     */
    private RetainableResultReceiver.Listener<CategoriesList> categoriesListListener =
            new RetainableResultReceiver.Listener<CategoriesList>() {
                @Override
                public void onSuccess(Bundle resultData, CategoriesList result) {
                    handleResponse(result);
                    checkProgress();
                }

                @Override
                public void onError(Bundle resultData, String error) {
                    checkProgress();
                }
            };

}
