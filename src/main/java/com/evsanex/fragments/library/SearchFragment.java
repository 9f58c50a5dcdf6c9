/*
 * Shows a search screen whose results list comes from a request built from a search type and the
 * keyword typed in the field. The keyword starts from the fragment arguments and is replaced by
 * saved state when the fragment is recreated. Pressing the keyboard search action or tapping the
 * field's right icon both go through performSearch. performSearch stores the new keyword, clears
 * the list and asks the base class to run the request, which builds it through getBooksIntent. The
 * soft keyboard is shown on resume and hidden on pause.
 */
package com.evsanex.fragments.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.fragments.ToolbarFragment;

public class SearchFragment extends BaseBooksFragment {
    private static final String SEARCH_TYPE = "searchType";
    private static final String KEY_WORD = "keyWord";
    private SearchType searchType;
    private String keyWord;
    private EditText searchView;

    /**
     * Handles only the IME search action; returning false for other actions leaves them to the
     * default editor handling.
     */
    private TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        }
    };
    // Tapping the right compound drawable (the search icon) starts the search
    private View.OnTouchListener searchDrawableTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The right-hand drawable is index 2 of getCompoundDrawables; with a right edge at
                // 1000 and a 64 px icon, a release at x 936 or more starts the search.
                if (event.getRawX() >= (searchView.getRight() - searchView.getCompoundDrawables()[2].getBounds().width())) {
                    performSearch();
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * The search screen is built with a back button in its toolbar, and both values go into the
     * arguments read in onCreate.
     */
    public static SearchFragment newInstance(SearchType searchType, String keyWord) {
        return new Builder(searchType, keyWord).withBack().build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    protected void runRequestIfNeeded() {
        if (!TextUtils.isEmpty(keyWord)) {
            super.runRequestIfNeeded();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchView = findViewById(R.id.searchView);
        // The listeners are attached here, after the view exists, because both read searchView.
        searchView.setOnEditorActionListener(searchListener);
        if (!TextUtils.isEmpty(keyWord)) {
            searchView.setText(keyWord);
        }
        searchView.setOnTouchListener(searchDrawableTouchListener);
        setTitle(getString(R.string.search));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing type falls back to Title; a stored name that matches no SearchType constant
        // makes valueOf throw IllegalArgumentException.
        searchType = SearchType.valueOf(args.getString(SEARCH_TYPE, SearchType.Title.name()));
        keyWord = args.getString(KEY_WORD);
        if (savedInstanceState != null) {
            // A keyword saved by onSaveInstanceState replaces the argument, so a search typed
            // after creation survives recreation.
            keyWord = savedInstanceState.getString(KEY_WORD);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (keyWord != null) {
            outState.putString(KEY_WORD, keyWord);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        searchView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void performSearch() {
        // The local variable shadows the field; the field is only overwritten once the typed text
        // is known to be non-empty.
        String keyWord = searchView.getText().toString();
        if (!TextUtils.isEmpty(keyWord)) {
            this.keyWord = keyWord;
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();
            // clearBooks is called before runRequestIfNeeded, so the old list is reset before the
            // new query starts.
            clearBooks();
            runRequestIfNeeded();
        }
    }

    @Override
    protected Intent getBooksIntent(int page) {
        // The page number is passed through unchanged, and the request always uses the current
        // keyword, not the one the fragment was created with.
        return RequestBuilder.getSearchIntent(getActivity(), searchType, keyWord, page);
    }

    public static class Builder extends ToolbarFragment.Builder<SearchFragment> {
        private final SearchType searchType;
        private final String keyWord;

        public Builder(SearchType searchType, String keyWord) {
            this.searchType = searchType;
            this.keyWord = keyWord;
        }

        @Override
        protected void setupArgs(Bundle args) {
            super.setupArgs(args);
            // name() throws NullPointerException if the builder was given a null search type; a
            // null keyword is stored as null.
            args.putString(SEARCH_TYPE, searchType.name());
            args.putString(KEY_WORD, keyWord);
        }

        @Override
        protected SearchFragment createFragment() {
            return new SearchFragment();
        }
    }
}
