/*
 * Abstract fragment that lists books page by page from requests built by a subclass's
 * getBooksIntent and lets the user open or download them. Pages arrive through booksListListener
 * and handleResponse merges them into booksList; after the last page, a download-all row is shown
 * when any listed book is not yet downloaded. Tapping a book opens it when it is downloaded, sends
 * a locked paid category to the parent, or queues a priority download that opens the book once it
 * finishes. The parent fragment must implement Callback; the request listener is registered in
 * onCreate, and the download listener is active between onResume and onPause.
 */
package com.evsanex.hlscreens.main.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.BooksList;
import com.evsanex.api.evsanex.model.CategoryInfo;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.download.ModulesProvider;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.library.BaseLibraryFragment;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.user.PurchaseManager;

import java.util.ArrayList;
import java.util.List;

public abstract class HLBaseBooksFragment extends BaseLibraryFragment {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_STORAGE_REQUEST = 1221;

    /**
     * Implemented by the parent fragment; onAttach casts the parent to it.
     */
    public interface Callback {
        void openBook(Book book, DownloadModule module);


        void openEvsaNexCategory(String categoryId, String categoryLang);


    }

    /**
     * Key for the book list request, its listener and the isProcessing checks.
     */
    protected static final int REQUEST_ID = 1;
    private BooksDataSource booksDataSource;
    private DownloadAllDataSource downloadAllDataSource;
    private BooksList booksList;
    private Callback callback;
    private View progressFrame;
    private TextView searchNothingFound;
    /**
     * Set by the first progress event or by a failure. downloadResult acts only while it is true
     * and then clears it, giving one progress toast and one result toast per run.
     */
    private boolean isShowProgress = false;

    private DownloadServiceHelper downloadServiceHelper = HLApplication.get().getDownloadServiceHelper();
    private PurchaseManager purchaseManager = HLApplication.get().getPurchaseManager();

    /**
     * Created with the constructing thread's looper; the runnables below change the download-all
     * row only when posted to it.
     */
    private Handler uiHandler = new Handler();
    /**
     * Also reports the finish result, which downloadResult shows only if progress was shown.
     */
    private Runnable hideDownloadAllRunnable = new Runnable() {
        @Override
        public void run() {
            if (downloadAllDataSource.isVisible()) {
                downloadAllDataSource.hide();
            }
            downloadResult(getString(R.string.hl_books_download_finish));
        }
    };

    private Runnable showDownloadAllRunnable = new Runnable() {
        @Override
        public void run() {
            if (!downloadAllDataSource.isVisible()) {
                downloadAllDataSource.show();
            }
        }
    };


    /**
     * Tap flow: a downloaded book opens at once, and a book with no known size is ignored.
     * Otherwise, with storage permission, a paid unpurchased category goes to the parent; any
     * other book gets a priority download queued while the progress frame is shown. Without
     * permission, the request is raised and the tap is dropped, so the user has to tap again.
     */
    private BookViewHolder.Callback bookClickListener = new BookViewHolder.Callback() {
        @Override
        public void onBookClicked(Book item, DownloadModule module) {
            String name = item.getName();
            if (module.isDownloaded()) {
                HLApplication.getTracker().
                        send(new HitBuilders.EventBuilder()
                                .setCategory("UI")
                                .setAction("HL_Book_Open")
                                .setLabel(name)
                                .build());
                callback.openBook(item, module);
                progressFrame.setVisibility(View.GONE);
            } else {
                if (module.getTotalSize() > 0L) {
                    CategoryInfo categoryInfo = item.getCategoryInfo();
                    if (HLBaseBooksFragment.this.isStoragePermissionGranted()) {
                        if (categoryInfo.isPaid() && !purchaseManager.isCategoryPurchased(categoryInfo)) {
                            callback.openEvsaNexCategory(categoryInfo.getId(), categoryInfo.getLang());
                        } else {
                            progressFrame.setVisibility(View.VISIBLE);
                            downloadServiceHelper.addPriorityDownload(module);
                            // Remembered so that onDownloadFinishedUI can open this book when its
                            // download completes; only the latest tap is kept.
                            lastClickedBook = item;
                            HLApplication.getTracker().
                                    send(new HitBuilders.EventBuilder()
                                            .setCategory("UI")
                                            .setAction("HL_Book_Download")
                                            .setLabel(name)
                                            .build());
                        }
                    }
                }
            }
        }
    };

    private Book lastClickedBook;


    /**
     * Queues every loaded book that is not downloaded, has a known size and is not in a locked
     * paid category; if permission is missing, nothing is queued. booksList holds all pages merged
     * so far.
     */
    private DownloadAllDataSource.Callback onDownloadAllClickListener = new DownloadAllDataSource.Callback() {
        @Override
        public void onDownloadAllClicked() {
            if (isStoragePermissionGranted()) {
                for (Book book : booksList.getBooks()) {
                    DownloadModule module = ModulesProvider.get().forEvsaNexBook(book);
                    // Books of a paid category that is not purchased are left out, as a tap leaves them.
                    CategoryInfo categoryInfo = book.getCategoryInfo();
                    boolean locked = categoryInfo.isPaid() && !purchaseManager.isCategoryPurchased(categoryInfo);
                    if (!module.isDownloaded() && module.getTotalSize() > 0L && !locked) {
                        progressFrame.setVisibility(View.VISIBLE);
                        downloadServiceHelper.addPriorityDownload(module);
                    }
                }
            }
        }
    };

    private RetainableResultReceiver.Listener<BooksList> booksListListener = new RetainableResultReceiver.Listener<BooksList>() {
        @Override
        public void onSuccess(Bundle requestData, BooksList result) {
            handleResponse(result);
            // Both outcomes refresh the progress and empty views.
            checkProgress();
        }

        @Override
        public void onError(Bundle requestData, String errorMessage) {
            checkProgress();
        }
    };

    private DownloadServiceHelper.Listener downloadListener = new DownloadServiceHelper.Listener() {
        @Override
        public void onProgress(String id, long downloadedSize, long totalSize) {
            // Shown once, until downloadResult clears the flag.
            if (!isShowProgress) {
                Toast.makeText(getActivity(), R.string.hl_books_download_progress, Toast.LENGTH_LONG).show();
                isShowProgress = true;
            }
        }

        @Override
        public void onDownloadFinishedUI(String id) {
            // Only the last tapped book is opened, and ids compare case-insensitively.
            if (lastClickedBook != null && id.equalsIgnoreCase(ModulesProvider.get().forEvsaNexBook(lastClickedBook).getId())) {
                downloadResult(getString(R.string.hl_books_download_finish));
                callback.openBook(lastClickedBook, ModulesProvider.get().forEvsaNexBook(lastClickedBook));
            }

        }

        @Override
        public void onDownloadFinished(String id) {
            // Each finished download re-checks the row; when all books are downloaded, the hide
            // runnable also gives the finish toast.
            checkDownloadAll();
        }

        @Override
        public void onDownloadFailed(String id) {
            // Said even when no progress was shown, e.g. when the file could not be written.
            isShowProgress = true;
            // The error toast carries the failed module id.
            downloadResult(getString(R.string.hl_books_download_fail) + ". Error ID:" + id);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the parent fragment does not implement Callback.
        callback = (Callback) getParentFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerListener(REQUEST_ID, BooksList.class, booksListListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_books, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressFrame = findViewById(R.id.progressFrame);
        searchNothingFound = findViewById(R.id.searchNothingFound);
        // consume all touch events
        progressFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    protected void restoreState(Bundle savedState) {
        // Needs booksDataSource to exist already, since configureDataSources creates it.
        super.restoreState(savedState);
        booksList = savedState.getParcelable("books");
        if (booksList != null) {
            booksDataSource.addItems(booksList.getBooks());
            checkDownloadAll();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (booksList != null) {
            // Saved under the key that restoreState reads back.
            outState.putParcelable("books", booksList);
        }
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        // The download-all source is hidden before it is added, so the row starts absent; it is
        // added after the books source.
        adapter.setColumns(1);
        booksDataSource = createBooksDataSource();
        downloadAllDataSource = new DownloadAllDataSource(getContext());
        downloadAllDataSource.hide();
        adapter.addDataSource(booksDataSource);
        adapter.addDataSource(downloadAllDataSource);
        booksDataSource.setCallback(bookClickListener);
        downloadAllDataSource.setOnClickListener(onDownloadAllClickListener);
    }

    protected BooksDataSource createBooksDataSource() {
        return new BooksDataSource(getContext());
    }

    @Override
    protected void runRequestIfNeeded() {
        // Starts loading only when nothing is loaded and no request is running. A null intent
        // means the subclass has nothing to request yet, and checkProgress still runs.
        if (!isProcessing(REQUEST_ID) && booksList == null) {
            Intent booksIntent = getBooksIntent(0);
            if (booksIntent != null) {
                runRequest(REQUEST_ID, BooksList.class, booksIntent);
            }
            checkProgress();
        }
    }

    @Override
    protected void checkProgress() {
        // A null first-page intent counts as processing. Example: a running request with nothing
        // loaded gives the progress plus the empty view; with a page loaded, it gives progress
        // only.
        boolean isProcessing = isProcessing(REQUEST_ID) || getBooksIntent(0) == null;
        boolean showEmptyView = isProcessing && booksList == null;
        setProgress(showEmptyView, isProcessing);
    }

    @Override
    protected void onScrolledToEnd() {
        super.onScrolledToEnd();
        if (booksList == null) {
            return;
        }
        // Requests page+1 until page equals totalPages, and the isProcessing guard stops repeated
        // scroll-end events from sending duplicates. Example: page 2 of 3 asks for page 3.
        if (!isProcessing(REQUEST_ID) && booksList.getPage() < booksList.getTotalPages()) {
            runRequest(REQUEST_ID, BooksList.class, getBooksIntent(booksList.getPage() + 1));
            checkProgress();
        }
    }

    /**
     * May return null; page 0 is asked for on the first load.
     */
    protected abstract Intent getBooksIntent(int page);

    /**
     * Resets booksList so runRequestIfNeeded starts again from the first page.
     */
    protected void clearBooks() {
        booksList = null;
        booksDataSource.clear();
        downloadAllDataSource.hide();
    }

    @Override
    public void onResume() {
        super.onResume();
        HLApplication.get().getDownloadServiceHelper().addListener(downloadListener);

        // One-shot listener: after the next layout it removes itself and rebinds all rows, so
        // their download state is read afresh.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                booksDataSource.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        HLApplication.get().getDownloadServiceHelper().removeListener(downloadListener);
    }

    private void handleResponse(BooksList response) {
        // Copied before merging, so the data source gets only this page's books and not
        // booksList's own list.
        List<Book> books = new ArrayList<>(response.getBooks());
        // Page 0 or 1 replaces everything and tells the subclass; later pages are appended and
        // advance the stored page.
        if (response.getPage() <= 1) {
            booksDataSource.clear();
            booksList = response;
            onBooksLoaded(booksList);
        } else {
            booksList.addAll(books);
            booksList.setPage(response.getPage());
        }
        // Visibility follows the total count in booksList.
        if (booksList != null && searchNothingFound != null) {
            if (booksList.getTotal() > 0) {
                searchNothingFound.setVisibility(View.GONE);
            } else {
                searchNothingFound.setVisibility(View.VISIBLE);
            }
        }
        // Runs after booksList includes this page but before the rows are added; the row change
        // itself is posted.
        checkDownloadAll();
        booksDataSource.addItems(books);
    }

    private void checkDownloadAll() {
        if (booksList == null) {
            return;
        }
        // Example: page 2 of 3 hides the row; page 3 of 3 shows it when one book is missing and
        // hides it when all are downloaded.
        if (booksList.getPage() == booksList.getTotalPages()) {
            // loaded last page
            boolean allDownloaded = true;
            for (Book book : booksList.getBooks()) {
                DownloadModule module = ModulesProvider.get().forEvsaNexBook(book);
                if (!module.isDownloaded()) {
                    allDownloaded = false;
                    break;
                }
            }
            if (allDownloaded) {
                uiHandler.post(hideDownloadAllRunnable);
            } else {
                uiHandler.post(showDownloadAllRunnable);
            }
        } else {
            uiHandler.post(hideDownloadAllRunnable);
        }
    }

    /**
     * Called only for first-page responses, after the list is replaced.
     */
    protected abstract void onBooksLoaded(BooksList response);

    /**
     * On API 23 and above, a missing permission raises the request and returns false, so callers
     * skip their action; below API 23 it returns true.
     */
    public boolean isStoragePermissionGranted() {
        String permissionStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final String[] permissions = new String[]{permissionStorage};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(permissionStorage) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                requestPermissions(permissions, PERMISSION_STORAGE_REQUEST);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Denying the one requested permission finishes the activity; an empty result, as from a
        // cancelled request, is ignored.
        if (requestCode == PERMISSION_STORAGE_REQUEST && (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            getActivity().finish();
        }
    }

    /**
     * Hides the progress frame and shows a short toast once, then clears the flag so that repeat
     * calls do nothing.
     */
    private void downloadResult(String label) {
        if (isShowProgress) {
            progressFrame.setVisibility(View.GONE);
            Toast.makeText(getActivity(), label, Toast.LENGTH_SHORT).show();
            isShowProgress = false;
        }
    }
}
