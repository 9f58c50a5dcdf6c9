/*
 * Shows the book list for one author, filtered by a category and a section, on top of a shared
 * books base class that runs paged requests. The three values arrive as arguments from the Builder
 * and are read in onCreate. They are saved in onSaveInstanceState, read back in restoreState, and
 * can be replaced later through updateAuthor. getBooksIntent builds each page request from the
 * current values. Loaded lists and author-info taps go to the parent fragment, which must
 * implement Callback.
 */
package com.evsanex.hlscreens.main.books;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.Author;
import com.evsanex.api.evsanex.model.BooksList;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.Section;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.hlscreens.main.common.HLBaseBooksFragment;

public class BooksFragment extends HLBaseBooksFragment {
    public static final String SECTION = "section";
    public static final String CATEGORY = "category";
    private static final String AUTHOR = "author";

    /**
     * Author, category and section are always set together; whenever author is non-null the other
     * two must be non-null as well, since getBooksIntent reads the id of each.
     */
    private Author author;
    private Category category;
    private Section section;

    private Callback callback;

    public static BooksFragment newInstance(Author author, Category category, Section section) {
        return new Builder(author, category, section)
                .withBack()
                .build();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Events go to the parent fragment, not the activity, so this fragment must be nested in
        // one that implements Callback or the cast throws ClassCastException.
        callback = (Callback) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prices are requested on each creation of the fragment, before its arguments are read.
        HLApplication.get().getPurchaseManager().requestConsumablePurchasesPrices();

        if (getArguments() != null) {
            author = getArguments().getParcelable(AUTHOR);
            category = getArguments().getParcelable(CATEGORY);
            section = getArguments().getParcelable(SECTION);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_books, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When getToolbar returns null, no author-info button is added.
        if (getToolbar() != null) {
            getToolbar().setRightButtonAction(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.showAuthorInfo(author);
                }
            }, R.drawable.button_hl_author_info_drawable);
        }

        if (author != null) {
            // The first title uses the short name, while updateAuthor later sets the full name.
            setTitle(author.getShortName());
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        author = savedInstanceState.getParcelable(AUTHOR);
        category = savedInstanceState.getParcelable(CATEGORY);
        section = savedInstanceState.getParcelable(SECTION);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while no author is set; getParcelable then returns null for each
        // missing key in restoreState, so all three fields stay null.
        if (author != null) {
            outState.putParcelable(AUTHOR, author);
            outState.putParcelable(CATEGORY, category);
            outState.putParcelable(SECTION, section);
        }
    }

    /**
     * Clears the shown books before asking for a new load, so pages of the previous author are not
     * mixed with the new one. The load runs even while one for the previous author is in flight;
     * runRequest drops that one.
     */
    public void updateAuthor(Author author, Category category, Section section) {
        this.author = author;
        this.category = category;
        this.section = section;

        setTitle(author != null ? author.getFullName() : "");
        clearBooks();
        if (author != null) {
            // Page 0 is the first page; with no author nothing is requested and the cleared list
            // stays empty.
            runRequest(REQUEST_ID, BooksList.class, getBooksIntent(0));
        }
        checkProgress();
    }

    @Override
    protected void onBooksLoaded(BooksList books) {
        callback.onBooksLoaded(books);
    }

    @Override
    protected Intent getBooksIntent(int page) {
        if (author == null) {
            // A null intent means no request can be made until an author is chosen.
            return null;
        }
        return HLRequestBuilder.getBooksIntent(getContext(), author.getId(), category.getId(), section.getId(), page);
    }

    /**
     * Implemented by the parent fragment, which receives both the author-info taps and each loaded
     * list.
     */
    public interface Callback {
        void showAuthorInfo(Author author);

        void onBooksLoaded(BooksList res);
    }

    public static class Builder extends ToolbarFragment.Builder<BooksFragment> {

        private final Author author;
        private final Category category;
        private final Section section;

        public Builder(Author author, Category category, Section section) {
            this.author = author;
            this.category = category;
            this.section = section;
        }

        @Override
        protected void setupArgs(Bundle bundle) {
            super.setupArgs(bundle);
            // These keys match the ones onCreate reads back from getArguments.
            bundle.putParcelable(AUTHOR, author);
            bundle.putParcelable(CATEGORY, category);
            bundle.putParcelable(SECTION, section);
        }

        @Override
        protected BooksFragment createFragment() {
            return new BooksFragment();
        }
    }
}
