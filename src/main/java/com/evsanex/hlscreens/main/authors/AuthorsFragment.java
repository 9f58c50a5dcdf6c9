/*
 * Lists one category's authors in a paged RecyclerView with a fast scroller, a two-button section
 * switch and a Callback to the parent fragment. Loading runs under two request ids. REQUEST_ID
 * fetches one page at a time as the user reaches the end. When that first page reaches
 * handleResponse, it starts a COMPOSED_REQUEST chain that fetches every page in turn and, after
 * the last, replaces the shown rows with the full list. Switching category or section clears the
 * list and starts again from page 0. Category, section, both lists and the last selected author go
 * through onSaveInstanceState and restoreState.
 */
package com.evsanex.hlscreens.main.authors;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.Author;
import com.evsanex.api.evsanex.model.AuthorsList;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.Section;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.library.BaseLibraryFragment;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.view.VerticalFastScroller;

import java.util.ArrayList;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

public class AuthorsFragment extends BaseLibraryFragment {

    /**
     * Bundle keys; CATEGORY names both the creation argument and the saved category.
     */
    private static final String AUTHORS = "authors";
    private static final String CATEGORY = "category";
    public static final String SECTION = "section";
    private static final String LAST_SELECTED = "lastSelected";
    public static final String COMPOSED_LIST = "compboundList";

    private VerticalFastScroller fastScroller;
    private View shadow;

    /**
     * Each id is bound to its own listener in onCreate, so single pages and chain pages arrive
     * separately.
     */
    private static final int REQUEST_ID = 1;
    private static final int COMPOSED_REQUEST = 2;

    private View sectionsContainer;
    private TextView firstSectionView;
    private TextView secondSectionView;

    private AuthorsDataSource authorsDataSource;

    private Category category;
    private Section selectedSection;

    public static AuthorsFragment newInstance(Category category) {
        AuthorsFragment result = new AuthorsFragment();
        Bundle args = new Bundle();
        args.putParcelable(CATEGORY, category);
        result.setArguments(args);
        return result;
    }

    /**
     * Called from outside to change category. The first section becomes selected, and the buttons
     * and parent are updated when the view exists. The loaded rows are dropped before page 0 is
     * requested.
     */
    public void updateCategory(Category category) {
        this.category = category;
        selectedSection = this.category.getSections().get(0);
        updateSections();
        authorsList = null;
        authorsDataSource.clear();
        // Runs even while a page of the old category is in flight; runRequest drops that one.
        runRequest(REQUEST_ID, AuthorsList.class, HLRequestBuilder.getAuthorsIntent(getContext(), category.getId(), selectedSection.getId(), 0));
        checkProgress();
    }

    private Callback callback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment must implement Callback; any other parent type makes this cast throw
        // ClassCastException.
        callback = (Callback) getParentFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            category = getArguments().getParcelable(CATEGORY);
            // Without saved state the first section of the category is the default.
            selectedSection = category != null ? category.getSections().get(0) : null;
        }

        registerListener(REQUEST_ID, AuthorsList.class, authorsListListener);
        registerListener(COMPOSED_REQUEST, AuthorsList.class, composedAuthorsListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_authors, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sectionsContainer = findViewById(R.id.sectionsContainer);
        firstSectionView = findViewById(R.id.firstSection);
        secondSectionView = findViewById(R.id.secondSection);
        fastScroller = findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
        SectionTitleIndicator sectionTitleIndicator = findViewById(R.id.fast_scroller_section_title_indicator);
        fastScroller.setSectionIndicator(sectionTitleIndicator);
        // Removes padding from the scroller's first child view.
        fastScroller.getChildAt(0).setPadding(0, 0, 0, 0);
        shadow = findViewById(R.id.shadow);

        // With no view cache, rows leaving the screen go straight to the recycled pool. The pool's
        // per-type limit is raised from RecyclerView's default of 5 to 100 for view types 0 to 3.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 100);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 100);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(2, 100);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(3, 100);

        // Needs the views found above; updateSections returns early while there is no view.
        updateSections();
        checkFastScrollerVisibility();
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    private final Handler handler = new Handler();

    @Override
    public void onResume() {
        super.onResume();
        // Posted so the check runs in a later main-thread message, after the list has had a chance
        // to lay out rows; canScrollVertically depends on that layout.
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkFastScrollerVisibility();
            }
        });
    }

    @Override
    protected void restoreState(Bundle savedState) {
        // authorsDataSource must already exist here, so configureDataSources has to run before
        // restoreState; restored pages are put straight back into it.
        super.restoreState(savedState);
        authorsList = savedState.getParcelable(AUTHORS);
        category = savedState.getParcelable(CATEGORY);
        selectedSection = savedState.getParcelable(SECTION);
        lastSelected = savedState.getParcelable(LAST_SELECTED);
        composedAuthorsList = savedState.getParcelable(COMPOSED_LIST);

        if (authorsList != null) {
            authorsDataSource.addItems(authorsList.getAuthors());
        }
        // Restores the highlight of the author chosen before the state was saved.
        authorsDataSource.setLastSelected(lastSelected);
        checkFastScrollerVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(AUTHORS, authorsList);
        outState.putParcelable(CATEGORY, category);
        outState.putParcelable(SECTION, selectedSection);
        outState.putParcelable(LAST_SELECTED, lastSelected);
        outState.putParcelable(COMPOSED_LIST, composedAuthorsList);
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        adapter.setColumns(1);
        authorsDataSource = new AuthorsDataSource(getContext());
        adapter.addDataSource(authorsDataSource);
        authorsDataSource.setAuthorClickListener(authorClickListener);
    }

    private final AuthorsViewHolder.Callback authorClickListener = new AuthorsViewHolder.Callback() {
        @Override
        public void onAuthorClicked(Author author) {
            // Sends an analytics event labelled with the author's full name before the parent is
            // told.
            HLApplication.getTracker().send(
                    new HitBuilders.EventBuilder()
                            .setCategory("UI")
                            .setAction("HL_Author_Select")
                            .setLabel(author.getFullName())
                            .build()
            );
            // Kept so onSaveInstanceState can store it.
            lastSelected = author;
            callback.onAuthorSelected(author, category, selectedSection);
        }
    };

    @Override
    protected void runRequestIfNeeded() {
        // Requests page 0 only when nothing is loaded and no page request is running. With no
        // category no request runs, yet checkProgress still reports progress because it counts a
        // null category as busy.
        if (!isProcessing(REQUEST_ID) && authorsList == null) {
            if (category != null) {
                runRequest(REQUEST_ID, AuthorsList.class, HLRequestBuilder.getAuthorsIntent(getContext(), category.getId(), selectedSection.getId(), 0));
            }
            checkProgress();
        }
    }

    @Override
    protected void checkProgress() {
        // Traced: a later page in flight with rows shown gives setProgress(false, true); the first
        // page in flight with no rows gives setProgress(true, true); nothing pending with a
        // category gives both false.
        boolean progress = isProcessing(REQUEST_ID) || category == null;
        setProgress(progress && authorsList == null, progress);
    }

    @Override
    protected void onScrolledToEnd() {
        super.onScrolledToEnd();
        if (authorsList == null) return;
        // Asks for the next page while pages remain, e.g. page 2 of 5 requests page 3. Once the
        // chain has swapped in the full list, its page is no longer below the total and paging
        // stops.
        if (!isProcessing(REQUEST_ID) && authorsList.getPage() < authorsList.getTotalPages()) {
            runRequest(REQUEST_ID, AuthorsList.class, HLRequestBuilder.getAuthorsIntent(
                    getContext(), category.getId(), selectedSection.getId(), authorsList.getPage() + 1
            ));
            checkProgress();
        }
    }

    /**
     * Hides the switch when there is no category or fewer than two sections. Otherwise only the
     * first two sections get buttons, and the selected one, matched by reference, gets the pressed
     * background and selected text colour.
     */
    private void updateSections() {
        if (getView() == null) return;

        if (category == null || category.getSections().size() < 2) {
            sectionsContainer.setVisibility(View.GONE);
            shadow.setVisibility(View.GONE);
        } else {
            shadow.setVisibility(View.VISIBLE);
            sectionsContainer.setVisibility(View.VISIBLE);
            Section firstSection = category.getSections().get(0);
            firstSectionView.setOnClickListener(new SectionButtonListener(firstSection));
            Section secondSection = category.getSections().get(1);
            secondSectionView.setOnClickListener(new SectionButtonListener(secondSection));
            firstSectionView.setText(firstSection.getName());
            secondSectionView.setText(secondSection.getName());

            firstSectionView.setBackgroundResource(selectedSection == firstSection ? R.drawable.menu_set_left_press : R.drawable.button_menu_left_unchecked);
            secondSectionView.setBackgroundResource(selectedSection == secondSection ? R.drawable.menu_set_right_press : R.drawable.button_menu_right_unchecked);

            firstSectionView.setTextColor(getResources().getColor(selectedSection == firstSection ? R.color.hl_search_button_selected_text_color : R.color.hl_search_button_unselected_text_color));
            secondSectionView.setTextColor(getResources().getColor(selectedSection == secondSection ? R.color.hl_search_button_selected_text_color : R.color.hl_search_button_unselected_text_color));
        }
        // The parent hears of the selected section on every run, including from onViewCreated and
        // from each button tap, even while the switch is hidden.
        if (selectedSection != null) {
            callback.onSectionSelected(category, selectedSection);
        }
    }

    /**
     * Rows paged in so far for the current section; null until its first page arrives.
     */
    private AuthorsList authorsList;
    private Author lastSelected;
    /**
     * List built up by the COMPOSED_REQUEST chain until every page is in.
     */
    private AuthorsList composedAuthorsList;

    private RetainableResultReceiver.Listener<AuthorsList> authorsListListener = new RetainableResultReceiver.Listener<AuthorsList>() {
        @Override
        public void onSuccess(Bundle requestBundle, AuthorsList result) {
            handleResponse(result);
            checkProgress();
        }

        @Override
        public void onError(Bundle requestBundle, String error) {
            checkProgress();
        }
    };

    private RetainableResultReceiver.Listener<AuthorsList> composedAuthorsListener = new RetainableResultReceiver.Listener<AuthorsList>() {
        @Override
        public void onSuccess(Bundle requestBundle, AuthorsList result) {
            // A chain of a section left before its first page came is dropped; the new first page
            // starts a new chain.
            if (authorsList == null) {
                return;
            }
            ArrayList<Author> authors = new ArrayList<>(result.getAuthors());

            // A page of 0 or 1 starts the chain's list; later pages are appended and advance its
            // page number.
            if (result.getPage() <= 1) {
                composedAuthorsList = result;
            } else if (composedAuthorsList != null) {
                composedAuthorsList.addAll(authors);
                composedAuthorsList.setPage(result.getPage());
            }

            // The chain moves on only when no other chain request is in flight. At page 2 of 3 it
            // asks for page 3. At 3 of 3 the shown rows are replaced by the full list, and
            // authorsList takes its page count, so scrolling stops requesting pages.
            if (!isProcessing(COMPOSED_REQUEST) && category != null) {
                if (composedAuthorsList.getPage() < composedAuthorsList.getTotalPages()) {
                    runRequest(COMPOSED_REQUEST, AuthorsList.class, HLRequestBuilder.getAuthorsIntent(
                            getContext(), category.getId(), selectedSection.getId(), composedAuthorsList.getPage() + 1
                    ));
                } else {
                    authorsDataSource.clear();
                    authorsList = composedAuthorsList;
                    authorsDataSource.addItems(composedAuthorsList.getAuthors());
                    checkFastScrollerVisibility();
                }
            }
        }

        // An error requests nothing further, so the shown rows stay as paged so far.
        @Override
        public void onError(Bundle requestBundle, String error) {

        }
    };

    /**
     * Each section button gets its own listener holding the section it selects.
     */
    private class SectionButtonListener implements View.OnClickListener {

        private final Section section;

        private SectionButtonListener(Section section) {
            this.section = section;
        }

        @Override
        public void onClick(View v) {
            // The section is set and the list cleared before the buttons are refreshed and the
            // request runs, even while a page of the old section is in flight; runRequest drops
            // that one.
            selectedSection = section;
            authorsList = null;
            authorsDataSource.clear();
            updateSections();
            runRequest(REQUEST_ID, AuthorsList.class, HLRequestBuilder.getAuthorsIntent(getContext(), category.getId(), selectedSection.getId(), 0));
            checkProgress();
        }
    }

    private void handleResponse(AuthorsList result) {
        ArrayList<Author> newList = new ArrayList<>(result.getAuthors());

        // Once the shown list is fully loaded, for instance after the chain swapped in every page,
        // further page results are ignored.
        if (authorsList != null && authorsList.getPage() == authorsList.getTotalPages()) {
            return;
        }

        // Page 0 or 1 replaces the rows, tells the parent, and starts the chain from page 0. A
        // later page is appended and its number recorded, so onScrolledToEnd asks for the one
        // after.
        if (result.getPage() <= 1) {
            authorsDataSource.clear();
            authorsList = result;
            callback.onAuthorsLoaded(authorsList, category, selectedSection);
            if (category != null) {
                runRequest(COMPOSED_REQUEST, AuthorsList.class, HLRequestBuilder.getAuthorsIntent(
                        getContext(), category.getId(), selectedSection.getId(), 0
                ));
            }
        } else {
            authorsList.addAll(newList);
            authorsList.setPage(result.getPage());
        }
        // Rows are appended in both cases; for a first page the source was cleared just before.
        authorsDataSource.addItems(newList);
        checkFastScrollerVisibility();
    }

    private void checkFastScrollerVisibility() {
        if (fastScroller == null) return;
        // Fully loaded means the page number equals the total, e.g. page 5 of 5.
        boolean fullyLoaded = authorsList != null && authorsList.getPage() == authorsList.getTotalPages();
        // Shown only when the list is scrollable in either direction
        boolean scrollerNeeded = recyclerView != null && (recyclerView.canScrollVertically(-1) || recyclerView.canScrollVertically(1));
        if (fullyLoaded && scrollerNeeded) {
            fastScroller.setVisibility(View.VISIBLE);
        } else {
            fastScroller.setVisibility(View.GONE);
        }
    }

    /**
     * Ignored until configureDataSources has created the data source.
     */
    public void useListAdditionalHeight(boolean useHeight) {
        if (authorsDataSource != null) {
            authorsDataSource.setApplyAdditionalHeight(useHeight);
        }
    }

    /**
     * Implemented by the parent fragment, which receives loaded first pages, author taps and
     * section changes.
     */
    public interface Callback {
        void onAuthorsLoaded(AuthorsList result, Category category, Section section);

        void onAuthorSelected(Author author, Category category, Section selectedSection);

        void onSectionSelected(Category category, Section selectedSection);
    }
}
