/*
 * Runs a text search against the book API and feeds the results into the base books fragment. The
 * query and a search type live in fields and survive recreation through the saved-state bundle.
 * Both feed getBooksIntent, which performSearch and the base class use to build paged request
 * intents. A search starts from the keyboard's search action, a tap on the field's right-hand
 * drawable, or either type button, and every path goes through performSearch, which ignores empty
 * text. The soft keyboard opens on resume and is hidden on pause and after each search.
 */
package com.evsanex.hlscreens.main.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.BooksList;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.hlscreens.main.common.BookDataSourceWithAuthor;
import com.evsanex.hlscreens.main.common.BooksDataSource;
import com.evsanex.hlscreens.main.common.HLBaseBooksFragment;

public class SearchFragment extends HLBaseBooksFragment {

    public static class Builder extends ToolbarFragment.Builder<SearchFragment> {

        @Override
        protected SearchFragment createFragment() {
            return new SearchFragment();
        }
    }

    /**
     * Each constant carries the parameter value sent with the request. The constant's name() is
     * what goes into saved state, so renaming a constant stops valueOf from restoring state saved
     * under the old name.
     */
    public enum SearchType {
        Authors("author"),
        Books("title"),
        All("all");

        private final String paramName;

        SearchType(String paramName) {
            this.paramName = paramName;
        }

        public String getParamName() {
            return paramName;
        }
    }

    /**
     * Bundle keys for the two fields that onSaveInstanceState writes and onCreate reads back.
     */
    public static final String QUERY = "query";
    public static final String SEARCH_TYPE = "searchType";

    private EditText searchView;

    private Button authors;

    private Button books;

    /**
     * Last submitted non-empty query. It is null until the first search, and runRequestIfNeeded
     * holds back requests while it is empty.
     */
    private String query;

    private SearchType searchType;

    public static SearchFragment newInstance() {
        return new Builder().withBack().build();
    }

    /**
     * Only the keyboard's search action is consumed. Other actions return false so the field's
     * default handling still runs.
     */
    private TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        }
    };

    private View.OnTouchListener searchDrawableTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 of getCompoundDrawables() is the right-hand drawable, so the layout must
                // give the field one. A release within that drawable's width from the right edge
                // counts as a tap on it. For example, with a 600px field and a 48px drawable,
                // releases at x >= 552 search, and any other touch returns false so normal cursor
                // handling goes on.
                if (event.getX() >= (searchView.getWidth() - searchView.getCompoundDrawables()[2].getBounds().width())) {
                    performSearch();
                    return true;
                }
            }
            return false;
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_search, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These views are only assigned here, and the listeners, onResume, onPause and
        // performSearch all rely on them being set.
        searchView = findViewById(R.id.searchView);
        searchView.setOnEditorActionListener(searchListener);
        searchView.setOnTouchListener(searchDrawableTouchListener);
        authors = findViewById(R.id.authors);
        books = findViewById(R.id.books);

        authors.setOnClickListener(new ButtonClickListener(SearchType.Authors));
        books.setOnClickListener(new ButtonClickListener(SearchType.Books));

        setTitle(getString(R.string.search));

        // Paints the buttons for the type set in onCreate, which runs before the view is created.
        applySearchType();

        // Consumes stray touches on the root so they don't pass to views behind this fragment.
        getView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
        });
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Authors is the default. A restored bundle overrides both fields, and valueOf throws if
        // the stored name matches no constant.
        searchType = SearchType.Authors;
        if (savedInstanceState != null) {
            query = savedInstanceState.getString(QUERY);
            searchType = SearchType.valueOf(savedInstanceState.getString(SEARCH_TYPE));
        }
    }

    @Override
    protected BooksDataSource createBooksDataSource() {
        return new BookDataSourceWithAuthor(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        searchView.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onPause() {
        super.onPause();

        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null query is simply not stored. Restoring then reads null back, which is the same
        // state as a fresh start.
        if (query != null) {
            outState.putString(QUERY, query);
        }
        outState.putString(SEARCH_TYPE, searchType.name());
    }

    @Override
    protected void onBooksLoaded(final BooksList booksList) {

    }

    @Override
    protected void runRequestIfNeeded() {
        // Keeps the base class from sending a request before any query exists, for example on
        // first open with no saved query.
        if(!TextUtils.isEmpty(query)) {
            super.runRequestIfNeeded();
        }
    }

    /**
     * With Books selected and the query "war", this passes "title", "war" and the page to
     * HLRequestBuilder.
     */
    @Override
    protected Intent getBooksIntent(final int page) {
        // page is passed through from the base class for paging the same query.
        return HLRequestBuilder.getSearchIntent(getContext(), searchType.getParamName(), query, page);
    }

    private void performSearch() {
        // Uses the field's current text rather than the stored query. Empty text leaves both the
        // previous query and its results untouched.
        final String newQuery = searchView.getText().toString();
        if(!TextUtils.isEmpty(newQuery)) {
            query = newQuery;

            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();

            // The old list is dropped first so results for the new query don't mix with the
            // previous ones. The request runs even while one for the old query is in flight;
            // runRequest drops that one.
            clearBooks();
            // Page 0 starts the new query from its first page. checkProgress runs right after, so
            // it sees the request that was just started.
            runRequest(REQUEST_ID, BooksList.class, getBooksIntent(0));
            checkProgress();
        }
    }

    /**
     * Paints the two segmented buttons. The selected side gets the pressed background and selected
     * text color, and the other side gets the unchecked pair. If the type is All, neither button
     * is highlighted.
     */
    private void applySearchType() {
        authors.setBackgroundResource(searchType == SearchType.Authors ? R.drawable.menu_set_left_press : R.drawable.button_menu_left_unchecked);
        books.setBackgroundResource(searchType == SearchType.Books ? R.drawable.menu_set_right_press : R.drawable.button_menu_right_unchecked);

        authors.setTextColor(getResources().getColor(
                searchType == SearchType.Authors ? R.color.hl_search_button_selected_text_color : R.color.hl_search_button_unselected_text_color));
        books.setTextColor(getResources().getColor(
                searchType == SearchType.Books ? R.color.hl_search_button_selected_text_color : R.color.hl_search_button_unselected_text_color));
    }

    /**
     * Each instance is bound to one type. A click switches the type, repaints the buttons and
     * searches again with the field's text, so changing type while text is present re-runs the
     * search at once.
     */
    private class ButtonClickListener implements View.OnClickListener {

        private final SearchType type;

        private ButtonClickListener(final SearchType type) {
            this.type = type;
        }

        @Override
        public void onClick(final View v) {
            searchType = type;
            applySearchType();
            performSearch();
        }
    }
}
