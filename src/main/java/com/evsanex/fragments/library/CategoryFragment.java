/*
 * Shows one category as a list built from up to four data sources: a title bar, the subcategories,
 * a sort-order header and the books, chosen by the view type passed in the arguments. onCreate
 * reads the arguments and registers the listener for the category request. runRequestIfNeeded
 * fetches page 1 only while no category is held, and scrolling to the end or changing the sort
 * order fetches further or fresh pages. Every response goes through handleCategoryReceive, which
 * keeps the first result as currentCategory and merges later pages into its books list. The held
 * category and the sort order survive recreation through the saved state bundle.
 */
package com.evsanex.fragments.library;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.BooksList;
import com.evsanex.api.model.CategoryInfo;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.api.model.SortOrder;
import com.evsanex.fragments.DeleteConfirmDialog;
import com.evsanex.fragments.DeleteProgressDialog;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.adapter.BookViewHolder;
import com.evsanex.fragments.library.adapter.BooksDataSource;
import com.evsanex.fragments.library.adapter.BooksHeaderDataSource;
import com.evsanex.fragments.library.adapter.BooksHeaderViewHolder;
import com.evsanex.fragments.library.adapter.CategoriesDataSource;
import com.evsanex.fragments.library.adapter.CategoryTitleDataSource;
import com.evsanex.fragments.library.adapter.CategoryTitleViewHolder;
import com.evsanex.fragments.library.adapter.CategoryViewHolder;
import com.evsanex.fragments.library.adapter.LibraryAdapter;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends BaseLibraryFragment implements DeleteProgressDialog.Listener {
    /**
     * Request code under which the category fetch is registered, run and checked; every page and
     * every sort order reuse it, so isProcessing reports on whichever of them is running.
     */
    private final static int CATEGORY_REQUEST = 1;
    private final static String CATEGORY = "category";
    private final static String VIEW_TYPE = "viewType";
    private final static String CATEGORY_ID = "categoryId";
    private final static String SORT_ORDER = "sortOrder";
    private final static String PARENT_CATEGORY_NAME = "parentCategoryName";
    private BooksDataSource booksDataSource;
    private CategoriesDataSource categoriesDataSource;
    private BooksHeaderDataSource headerDataSource;
    private CategoryTitleDataSource categoryTitleDataSource;
    private Callback callback;
    private CategoryViewType viewType;
    /**
     * Sort order sent with every books request; it starts at popularity and is replaced by the
     * header's choice or by the saved state.
     */
    private SortOrder sortOrder = SortOrder.Popularity;
    private String currentCategoryId;
    /**
     * Null until the first response arrives and used as the "loaded" flag; getBooksList
     * dereferences it, so callers must check it first.
     */
    private CategoryInfo currentCategory;
    /**
     * An empty or missing value makes the title's parent close button close this fragment alone
     * instead of two.
     */
    private String parentCategoryName;

    /**
     * Stores only the category id and view type, so onCreate reads a null parent name for a
     * fragment made here.
     */
    public static CategoryFragment newInstance(String categoryId, CategoryViewType viewType) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putString(CATEGORY_ID, categoryId);
        args.putString(VIEW_TYPE, viewType.name());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Goes through the builder, which also stores the parent name and adds the toolbar's back
     * option via withBack.
     */
    public static CategoryFragment newInstance(String categoryId, CategoryViewType viewType, String parentCategoryName) {
        return new Builder(categoryId, viewType, parentCategoryName).withBack().build();
    }

    /**
     * Implemented by the hosting activity, as onAttach enforces; closeFragments(2) is used only
     * when a parent name is set.
     */
    public interface Callback extends LibraryFragmentCallback {
        void closeFragments(int num);

        void closeCurrentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A missing view type falls back to Both, which the configureDataSources checks then read.
        viewType = CategoryViewType.valueOf(args.getString(VIEW_TYPE, CategoryViewType.Both.name()));
        currentCategoryId = args.getString(CATEGORY_ID);
        parentCategoryName = args.getString(PARENT_CATEGORY_NAME, null);
        super.onCreate(savedInstanceState);
        registerListener(CATEGORY_REQUEST, CategoryInfo.class, categoryFetchListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time rather than at the first click, since every listener here calls
        // through callback.
        if (!(activity instanceof Callback)) {
            throw new ClassCastException("Parent activity must implements " + Callback.class.getName());
        }
        this.callback = (Callback) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Before the first response the header and title stay hidden; handleCategoryReceive makes
        // them visible.
        if (currentCategory == null) {
            headerDataSource.setVisible(false);
            categoryTitleDataSource.setVisible(false);
        }
        setTitle(getString(R.string.all_categories));
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // The subcategories and books are refilled from the parceled category instead of being
        // fetched again; with currentCategory non-null, runRequestIfNeeded then skips the request.
        currentCategory = savedInstanceState.getParcelable(CATEGORY);
        if (currentCategory != null) {
            //noinspection unchecked
            categoriesDataSource.addItems(currentCategory.getSubcategories().getCategories());
            //noinspection unchecked
            booksDataSource.addItems(getBooksList().getBooks());
            categoryTitleDataSource.setCategoryTitle(currentCategory.getName());
            categoryTitleDataSource.setParentCategoryTitle(parentCategoryName);
        }
        // The name was written by onSaveInstanceState; passing it to the header keeps the restored
        // choice visible.
        sortOrder = SortOrder.valueOf(savedInstanceState.getString(SORT_ORDER));
        headerDataSource.setSortOrder(sortOrder);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // currentCategory may still be null here, and it is then restored as null, so the first
        // page is requested again.
        outState.putParcelable(CATEGORY, currentCategory);
        outState.putString(SORT_ORDER, sortOrder.name());
    }

    @Override
    public void onDismiss() {
        // Redraws every row when the delete progress dialog reports that it has been dismissed.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        // All four sources are created whatever the view type, so the other methods can use them
        // without null checks; only those the view type allows are added, in the order title,
        // subcategories, header, books.
        booksDataSource = new BooksDataSource(getActivity(), bookClickListener);
        categoriesDataSource = new CategoriesDataSource(getActivity(), categoryClickListener);
        headerDataSource = new BooksHeaderDataSource(getActivity(), sortOrderClickListener);
        categoryTitleDataSource = new CategoryTitleDataSource(getActivity(), categoryCloseClickListener);
        if (viewType.viewCategoryTitle()) {
            adapter.addDataSource(categoryTitleDataSource);
        }
        if (viewType.viewSubCategories()) {
            adapter.addDataSource(categoriesDataSource);
        }
        if (viewType.viewBooks()) {
            adapter.addDataSource(headerDataSource);
            adapter.addDataSource(booksDataSource);
        }
    }

    private CategoryViewHolder.OnClickListener categoryClickListener = new CategoryViewHolder.OnClickListener() {

        @Override
        public void onItemClick(CategoryInfo category) {
            // This category's name becomes the parent name of the category being opened.
            callback.openCategory(category, currentCategory.getName());
        }
    };

    private BookViewHolder.OnClickListener bookClickListener = new BookViewHolder.OnClickListener() {

        @Override
        public void onItemClick(FullBookInfo bookInfo) {
            callback.openBook(bookInfo);
        }

        @Override
        public void onDeleteClicked(FullBookInfo bookInfo) {
            // Confirmation runs as a child fragment of this one; the book itself is not touched
            // here.
            DeleteConfirmDialog.newInstance(bookInfo).show(getChildFragmentManager(), "deleteDialog");
        }
    };

    private CategoryTitleViewHolder.OnCloseButtonClickListener categoryCloseClickListener = new CategoryTitleViewHolder.OnCloseButtonClickListener() {
        @Override
        public void parentCategoryClose() {
            // With a parent name set, two fragments are closed; with a null or empty one, only
            // this one.
            if (!TextUtils.isEmpty(parentCategoryName)) {
                callback.closeFragments(2);
            } else {
                callback.closeCurrentFragment();
            }
        }

        @Override
        public void categoryClose() {
            callback.closeCurrentFragment();
        }
    };

    @Override
    protected void runRequestIfNeeded() {
        // Covers only the first load: page 1 is fetched when no category is held and no fetch is
        // running.
        if (!isProcessing(CATEGORY_REQUEST) && currentCategory == null) {
            runBooksRequest(1);
            checkProgress();
        }
    }

    @Override
    protected void onScrolledToEnd() {
        super.onScrolledToEnd();
        if (currentCategory == null) return;
        // Example: with page 2 of 5 stored, page 3 is requested; once the page equals pagesCount
        // nothing more runs.
        if (!isProcessing(CATEGORY_REQUEST) && getBooksList().getPage() < getBooksList().getPagesCount()) {
            runBooksRequest(getBooksList().getPage() + 1);
            checkProgress();
        }
    }

    private void runBooksRequest(int page) {
        runRequest(CATEGORY_REQUEST, CategoryInfo.class, RequestBuilder.getCategoryIntent(getActivity(), currentCategoryId, page, false, sortOrder));
    }

    @Override
    protected void checkProgress() {
        boolean loading = isProcessing(CATEGORY_REQUEST);
        // The first flag is true only while nothing has loaded yet; the second is true for any
        // running fetch, so fetching page 3 shows the load-more indicator while the list stays.
        setProgress(loading && currentCategory == null, loading);
    }

    private BooksList getBooksList() {
        // Precondition: currentCategory is non-null.
        return currentCategory.getBooksList();
    }

    private BooksHeaderViewHolder.OnClickListener sortOrderClickListener = new BooksHeaderViewHolder.OnClickListener() {
        @Override
        public void onSortOrderChanged(SortOrder newSortOrder) {
            // Both the stored list and the shown rows are emptied before page 1 is fetched in the
            // new order, so books of the old order are neither shown nor kept.
            sortOrder = newSortOrder;
            getBooksList().getBooks().clear();
            booksDataSource.clear();
            runBooksRequest(1);
            checkProgress();
        }
    };

    private RetainableResultReceiver.Listener<CategoryInfo> categoryFetchListener = new RetainableResultReceiver.Listener<CategoryInfo>() {

        @Override
        public void onSuccess(Bundle resultData, CategoryInfo result) {
            // Progress is updated before the result is handled, for success and error alike.
            checkProgress();
            handleCategoryReceive(result);
        }

        @Override
        public void onError(Bundle resultData, String reason) {
            checkProgress();
            baseErrorHandler(reason);
        }
    };

    private void handleCategoryReceive(CategoryInfo result) {
        // A separate copy goes to the data source, so later appends to the stored list do not
        // change the list passed to addItems.
        List<FullBookInfo> books = new ArrayList<>(result.getBooksList().getBooks());
        // Only the first response is adopted: its books list becomes the stored one, and the
        // subcategories are added just this once.
        if (currentCategory == null) {
            headerDataSource.setVisible(true);
            categoryTitleDataSource.setVisible(true);
            categoryTitleDataSource.setCategoryTitle(result.getName());
            categoryTitleDataSource.setParentCategoryTitle(parentCategoryName);
            currentCategory = result;
            //noinspection unchecked
            categoriesDataSource.addItems(currentCategory.getSubcategories().getCategories());
        }
        // Page 1 replaces what is shown. The books of any response but the first, whose list is
        // the stored one, are appended to the stored list; a new sort order emptied it before.
        if (result.getBooksList().getPage() == 1) {
            booksDataSource.clear();
        }
        // When result is the held category its books are already the stored list, and adding them
        // again would double them.
        if (result != currentCategory) {
            getBooksList().addAll(books);
        }
        // The stored page follows the last page received; onScrolledToEnd compares it with
        // pagesCount to decide what to fetch next.
        getBooksList().setPage(result.getBooksList().getPage());
        booksDataSource.addItems(books);
    }

    /**
     * Writes the id, view type and parent name into the arguments bundle on top of what the
     * toolbar builder's own setupArgs adds.
     */
    public static class Builder extends ToolbarFragment.Builder<CategoryFragment> {
        private final CategoryViewType viewType;
        private final String categoryId;
        private final String parentCategoryTitle;

        public Builder(String categoryId, CategoryViewType viewType, String parentCategoryTitle) {
            this.categoryId = categoryId;
            this.viewType = viewType;
            this.parentCategoryTitle = parentCategoryTitle;
        }

        @Override
        protected void setupArgs(Bundle bundle) {
            super.setupArgs(bundle);
            bundle.putString(CATEGORY_ID, categoryId);
            bundle.putString(VIEW_TYPE, viewType.name());
            bundle.putString(PARENT_CATEGORY_NAME, parentCategoryTitle);
        }

        @Override
        protected CategoryFragment createFragment() {
            return new CategoryFragment();
        }
    }

}
