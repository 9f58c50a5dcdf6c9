/*
 * Searches a book for a typed query and lists each hit as a snippet that can be tapped to jump to
 * its position. There are two modes. With plain text from the arguments, a background SearchTask
 * scans the text and hands its results back through setSearchResults. With an EpubearSdk set by
 * the Builder, the query goes to the SDK instead. The fragment is retained; the task is attached
 * in onResume and detached in onPause, so results that finish while paused wait in the task until
 * the next resume. updateUi redraws the progress bar, the list and the nothing-found label from
 * the inProgress flag and the results field.
 */
package com.evsanex.hlscreens.main.booksearch;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.epubear.EpubearSdk;
import com.evsanex.R;
import com.evsanex.fragments.ToolbarFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookSearchFragment extends ToolbarFragment {

    public static final String TEXT = "text";

    /**
     * The search key on the soft keyboard starts a search, and returning true marks the action as
     * handled; any other action is left to the default handling.
     */
    private TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        }
    };
    // Starts a search when the right compound drawable of the search field is tapped
    private View.OnTouchListener searchDrawableTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 of getCompoundDrawables is the right drawable. Example: in a field 600
                // px wide with a 48 px icon, a release at x of 552 or more starts a search; other
                // touches return false and reach the field normally.
                if (motionEvent.getX() >= (searchView.getWidth() - searchView.getCompoundDrawables()[2]
                        .getBounds().width())) {
                    performSearch();
                    return true;
                }
            }
            return false;
        }
    };

    private EditText searchView;
    private TextView searchNothingFound;
    private View progressView;
    private RecyclerView recyclerView;

    /**
     * searchTask is non-null only while a plain-text search is running or waiting to deliver;
     * setSearchResults and short queries reset it to null.
     */
    private SearchAdapter adapter;
    private SearchTask searchTask;
    /**
     * Passes the character position of the tapped hit on to the activity.
     */
    private SearchViewHolder.Callback onItemClickListener = new SearchViewHolder.Callback() {
        @Override
        public void onSearchResultClicked(SearchResult result) {
            callback.goToSearchResult(result.position);
        }
    };

    private String text;
    private Callback callback;

    private List<SearchResult> results;
    private boolean inProgress;
    /**
     * Set only through the Builder's SDK constructor; it is not part of the arguments, so it
     * reaches the fragment only through createFragment.
     */
    private EpubearSdk epubModel;

    public static BookSearchFragment newInstance(String text) {
        return new Builder(text)
                .withBack()
                .build();
    }

    public static BookSearchFragment newInstance(EpubearSdk sdk) {
        return new Builder(sdk)
                .withBack()
                .build();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback, or the cast throws ClassCastException.
        callback = (Callback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps searchTask, results and epubModel across configuration
        // changes while the activity is recreated.
        setRetainInstance(true);

        // This is null when the fragment was built for an SDK, since that Builder stores no text.
        text = getArguments().getString(TEXT);
        // The listener is registered only in SDK mode; createFragment has already set epubModel
        // before onCreate runs.
        if (epubModel != null) {
            epubModel.setEventListener(new EpubearSdk.EventListener() {
                @Override
                public void doInitDisplay() {

                }

                @Override
                public void onInvalidate() {

                }

                @Override
                public void onPageCountReady(int pageCount) {

                }

                @Override
                public void onChapterReady(int chapter) {

                }

                @Override
                public void onLinkClick(String uri) {

                }

                @Override
                public void onSearchEnded(String text, Map<Integer, RectF[]> pageToRectMap, boolean forward) {
                    System.out.println(text);
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_book_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchView = findViewById(R.id.searchView);
        searchView.setOnEditorActionListener(searchListener);
        searchView.setOnTouchListener(searchDrawableTouchListener);
        searchNothingFound = findViewById(R.id.searchNothingFound);
        progressView = findViewById(R.id.progressBar);

        recyclerView = findViewById(R.id.searchRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SearchAdapter(getContext());
        adapter.setOnItemClickListener(onItemClickListener);
        recyclerView.setAdapter(adapter);

        setTitle(getString(R.string.search));
        // Consume touches so they don't reach views underneath
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaching lets a task that finished while paused deliver its stored results at once
        // through setFragment.
        if (searchTask != null) {
            searchTask.setFragment(this);
        }
        // Views are redrawn from the retained fields, so a recreated view shows either the last
        // results or the progress bar.
        updateUi();
        searchView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (searchTask != null) {
            // While detached, results that arrive stay in the task until onResume.
            searchTask.setFragment(null);
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void performSearch() {
        String query = searchView.getText().toString();
        // In SDK mode the text task is never used.
        if (epubModel != null) {
            performEpubSearch();
            return;
        }
        // The old task is detached and cancelled before a new one starts; AsyncTask skips
        // onPostExecute for a cancelled task, so its results never reach the fragment.
        if (searchTask != null) {
            searchTask.setFragment(null);
            searchTask.cancel(false);
        }
        searchTask = new SearchTask(text, query);
        searchTask.setFragment(this);
        // Queries shorter than 3 characters run nothing, which also keeps the matcher in
        // SearchTask from looping on an empty query. Example: "ab" clears the progress state but
        // keeps the previous results, which updateUi shows again.
        if (TextUtils.isEmpty(query) || query.length() < 3) {
            searchTask = null;
            inProgress = false;
        } else {
            inProgress = true;
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            // Hiding the keyboard and clearing focus leaves the screen to the progress bar and,
            // later, the list.
            searchView.clearFocus();
            searchTask.execute();
        }
        updateUi();
    }

    private void performEpubSearch() {
        String query = searchView.getText().toString();
        // The same 3-character minimum applies as in the text search.
        if (TextUtils.isEmpty(query) || query.length() < 3) {
            inProgress = false;
        } else {
            inProgress = true;
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();
            // The query is handed to the SDK, whose event listener is set in onCreate.
            epubModel.searchText(query);
        }
        updateUi();
    }

    private void setSearchResults(List<SearchResult> result) {
        // The search is marked as finished before the redraw, so updateUi shows the list instead
        // of the progress bar.
        searchTask = null;
        inProgress = false;
        results = result;
        updateUi();
    }

    private void updateUi() {
        if (isInProgress()) {
            progressView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the list's place in the layout while it is hidden.
            recyclerView.setVisibility(View.INVISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.INVISIBLE);
            // The adapter is cleared and refilled on every redraw, so repeated calls to updateUi
            // do not duplicate rows.
            adapter.clear();
            // Until the first search finishes, results is null and the nothing-found label keeps
            // the visibility the layout gives it.
            if (results != null) {
                if (results.size() > 0) {
                    searchNothingFound.setVisibility(View.GONE);
                } else {
                    searchNothingFound.setVisibility(View.VISIBLE);
                }
                adapter.addAll(results);
            }
        }
    }

    private boolean isInProgress() {
        return inProgress;
    }

    public interface Callback {
        void goToSearchResult(int position);
    }

    public static class Builder extends ToolbarFragment.Builder<BookSearchFragment> {

        private final String text;
        private final EpubearSdk epubModel;

        public Builder(String text) {
            this.text = text;
            this.epubModel = null;
        }

        public Builder(EpubearSdk model) {
            this.text = null;
            this.epubModel = model;
        }

        @Override
        protected void setupArgs(Bundle bundle) {
            super.setupArgs(bundle);
            // Only the text goes into the arguments; createFragment passes the SDK straight to the
            // new instance.
            bundle.putString(TEXT, text);
        }

        @Override
        protected BookSearchFragment createFragment() {
            BookSearchFragment fragment = new BookSearchFragment();
            fragment.epubModel = epubModel;
            return fragment;
        }
    }

    /**
     * The class is static, so the task holds the fragment only through setFragment and never
     * through an implicit outer reference.
     */
    public static class SearchTask extends AsyncTask<Void, Void, List<SearchResult>> {

        private final String originalText;
        private final String originalQuery;
        private BookSearchFragment fragment;
        /**
         * Holds a result list that finished while no fragment was attached, until setFragment
         * hands it over.
         */
        private List<SearchResult> pending;

        public SearchTask(String text, String query) {
            this.originalText = text;
            this.originalQuery = query;
        }

        /**
         * The field is assigned first, so when a stored list is waiting, setSearchResults runs
         * against the newly attached fragment.
         */
        public void setFragment(BookSearchFragment fragment) {
            this.fragment = fragment;
            if (pending != null) {
                fragment.setSearchResults(pending);
                pending = null;
            }
        }

        @Override
        protected List<SearchResult> doInBackground(Void... params) {
            List<SearchResult> result = new ArrayList<>();
            long start = System.currentTimeMillis();
            // Matching ignores case character by character, so the positions found are positions
            // in originalText, which they cut.
            Matcher matcher = Pattern.compile(Pattern.quote(originalQuery),
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(originalText);
            int i = matcher.find() ? matcher.start() : -1;
            int length = originalText.length();
            while (i != -1) {
                SearchResult res = new SearchResult();
                res.position = i;
                // Each snippet starts LEFT_OFFSET characters before the match and ends
                // RIGHT_OFFSET characters after it, clamped to the text. Example: in a
                // 100-character text, query "cat" found at 70 gives start 70 and end 113, clamped
                // to 100, so the snippet is characters 70 to 99.
                int startIndex = i + LEFT_OFFSET;
                int endIndex = i + originalQuery.length() + RIGHT_OFFSET;

                if (startIndex < 0) {
                    startIndex = 0;
                }
                if (endIndex > length) {
                    endIndex = length;
                }
                res.snippet = originalText.substring(startIndex, endIndex);
                result.add(res);
                // Searching resumes after the match, so overlaps are skipped: "aa" in "aaaa" gives
                // 0 and 2. The query must be non-empty, or find returns the same index forever.
                // performSearch requires at least 3 characters.
                i = matcher.find(i + originalQuery.length()) ? matcher.start() : -1;
            }
            long finish = System.currentTimeMillis();
            long time = finish - start;
            Log.d("SearchLoader", "searhcTime = " + time);
            return result;
        }

        @Override
        protected void onPostExecute(List<SearchResult> list) {
            super.onPostExecute(list);
            // Runs on the main thread; with no fragment attached, the list is stored for the next
            // setFragment.
            if (fragment != null) {
                fragment.setSearchResults(list);
            } else {
                pending = list;
            }
        }

        private static final int LEFT_OFFSET = 0;
        private static final int RIGHT_OFFSET = 40;

    }

    /**
     * position is the character index of the match in the searched text and is handed to
     * goToSearchResult. SearchTask writes the private fields directly, which is allowed because
     * both classes share the same outer class.
     */
    public static class SearchResult {
        private int position;
        private String snippet;

        public int getPosition() {
            return position;
        }

        public String getSnippet() {
            return snippet;
        }
    }
}
