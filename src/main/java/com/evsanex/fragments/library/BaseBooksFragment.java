/*
 * Paged book list shared by library screens. Subclasses supply the request intent for a page, and
 * the first page is fetched when the view appears with nothing loaded yet. Scrolling to the end
 * asks for the next page until the last one. Replies either replace the list (page 1) or append to
 * it, feeding both the data source and the kept booksList. Failed replies are retried a few times
 * before the error is shown. Shop prices are requested on create, and the rows are refreshed once
 * they arrive.
 */
package com.evsanex.fragments.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.model.BooksList;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.fragments.DeleteConfirmDialog;
import com.evsanex.fragments.DeleteProgressDialog;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.library.adapter.BookViewHolder;
import com.evsanex.fragments.library.adapter.BooksDataSource;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.user.PurchaseManager;

import java.util.ArrayList;

public abstract class BaseBooksFragment extends BaseLibraryFragment implements DeleteProgressDialog.Listener {

    protected static final int BOOKS_REQUEST = 1;

    protected static final String BOOKS_LIST = "booksList";
    private BooksDataSource booksDataSource;
    protected BooksList booksList;

    private TextView searchNothingFound;


    private RetainableResultReceiver.Listener<BooksList> booksFetchingListener = new RetainableResultReceiver.Listener<BooksList>() {
        // Allows up to 3 re-requests after consecutive errors, and a success resets the count.
        // Once they are used up, the error is shown. With books shown, the failed request was for
        // the next page, so that page is asked again.
        int retries = 3;

        @Override
        public void onSuccess(Bundle intentExtras, BooksList booksList) {
            retries = 3;
            checkProgress();
            handleBookListReceive(booksList);
        }

        @Override
        public void onError(Bundle intentExtras, String errorMessage) {
            if (retries > 0) {
                retries--;
                // With nothing loaded, this re-sends page 1; with books shown, it does nothing and
                // the lines below ask again for the next page.
                runRequestIfNeeded();
                if (booksList != null) {
                    runRequest(BOOKS_REQUEST, BooksList.class, getBooksIntent(booksList.getPage() + 1));
                }
            } else {
                checkProgress();
                baseErrorHandler(errorMessage);
            }
        }
    };

    protected BookViewHolder.OnClickListener bookClickListener = new BookViewHolder.OnClickListener() {
        @Override
        public void onItemClick(FullBookInfo fullBookInfo) {
            libraryCallback.openBook(fullBookInfo);
        }


        @Override
        public void onDeleteClicked(FullBookInfo fullBookInfo) {
            DeleteConfirmDialog.newInstance(fullBookInfo).show(getChildFragmentManager(), "deleteDialog");
        }
    };

    private PurchaseManager.SimpleStatusListener pricesListener = new PurchaseManager.SimpleStatusListener() {
        @Override
        public void inventoryObtained() {
            // Rows are redrawn so that prices obtained after the list was filled show up.
            booksDataSource.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HLApplication.get().getPurchaseManager().addListener(pricesListener);
        HLApplication.get().getPurchaseManager().requestConsumablePurchasesPrices();

        // Registered in onCreate, before onViewCreated starts the first request through
        // runRequestIfNeeded.
        registerListener(BOOKS_REQUEST, BooksList.class, booksFetchingListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchNothingFound = findViewById(R.id.searchNothingFound);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addListener in onCreate, so the purchase manager keeps no listener of a
        // destroyed fragment.
        HLApplication.get().getPurchaseManager().removeListener(pricesListener);
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        // Called from BaseLibraryFragment.onCreate before the progress source is added, so book
        // rows come before the progress row.
        booksDataSource = new BooksDataSource(getActivity(), bookClickListener);
        adapter.addDataSource(booksDataSource);

    }

    @Override
    protected void restoreState(Bundle state) {
        super.restoreState(state);
        // A restored list refills the rows and, being non-null, stops runRequestIfNeeded from
        // fetching page 1 again.
        booksList = state.getParcelable(BOOKS_LIST);
        if (booksList != null) {
            booksDataSource.addItems(booksList.getBooks());
            onBooksReceived();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected abstract Intent getBooksIntent(int page);


    @Override
    protected void runRequestIfNeeded() {
        // Guards against a second page-1 request while one is in flight or after books have
        // arrived.
        if (!isProcessing(BOOKS_REQUEST) && booksList == null) {
            runRequest(BOOKS_REQUEST, BooksList.class, getBooksIntent(1));
            checkProgress();
        }
    }

    protected void clearBooks() {
        booksDataSource.clear();
        // Nulling booksList makes the next runRequestIfNeeded start again from page 1.
        booksList = null;
    }

    @Override
    protected void checkProgress() {
        // The full-screen spinner shows only while the first page loads; later pages show the row
        // spinner. Loading with no books gives setProgress(true, true) and the container spinner;
        // loading with books gives setProgress(false, true) and the list-end row.
        boolean processing = isProcessing(BOOKS_REQUEST);
        setProgress(processing && booksList == null, processing);
    }


    protected boolean isAnyBooksDelivered() {
        return booksList != null;
    }

    @Override
    protected void onScrolledToEnd() {
        super.onScrolledToEnd();
        if (booksList == null) {
            return;
        }
        // Pages count from 1: with getPagesCount() 5, further pages are requested until getPage()
        // reaches 5.
        if (!isProcessing(BOOKS_REQUEST) && booksList.getPage() < booksList.getPagesCount()) {
            runRequest(BOOKS_REQUEST, BooksList.class, getBooksIntent(booksList.getPage() + 1));
            checkProgress();
        }
    }

    private void handleBookListReceive(BooksList newBooks) {
        // Copied before booksList.addAll so that only the new page's books go to the data source.
        ArrayList<FullBookInfo> books = new ArrayList<>(newBooks.getBooks());
        // A page of 1 or less is a fresh list, so old rows are dropped; for example, page 3
        // appends its books and sets booksList to page 3.
        if (newBooks.getPage() <= 1) {
            booksDataSource.clear();
            booksList = newBooks;
        } else {
            booksList.addAll(books);
            booksList.setPage(newBooks.getPage());
        }
        // searchNothingFound is optional, and layouts without it skip the empty-result message.
        if (booksList != null && searchNothingFound != null) {
            if (booksList.getBooksCount() > 0) {
                searchNothingFound.setVisibility(View.GONE);
            } else {
                searchNothingFound.setVisibility(View.VISIBLE);
            }
        }
        booksDataSource.addItems(books);
        onBooksReceived();

    }

    /**
     * Hook run after each page is added or a saved list is restored.
     */
    protected void onBooksReceived() {
    }

    @Override
    public void onDismiss() {
        // Redraws the rows after the delete progress dialog closes.
        adapter.notifyDataSetChanged();
    }
}
