/*
 * Runs a per-category offline fetch in stages. download() registers the run and requests every
 * page of authors, then every page of books for each author in turn. Then, unless
 * withoutRealDownload is set, it asks for the category's file list and queues each file with the
 * download service. During the page stages each listener callback issues the next service request,
 * so one request per run is in flight at a time. The maps keyed by CategoryWrapper hold live-run
 * state that cancelDownload reaches, and a completed run is stored in DownloadAllDb and reported
 * to the registered DownloadAllListeners.
 */
package com.evsanex.hlscreens.downloadall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evsanex.HLApplication;
import com.evsanex.api.Api;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.Author;
import com.evsanex.api.evsanex.model.AuthorsList;
import com.evsanex.api.evsanex.model.BooksList;
import com.evsanex.api.model.AllFilesResponse;
import com.evsanex.api.model.BookFile;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.download.ModulesProvider;
import com.evsanex.fragments.RetainableResultReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DownloadAllHelper {

    /**
     * Single static instance, so the run maps below are shared by every caller in the process.
     */
    private static DownloadAllHelper instance = new DownloadAllHelper();
    private static final String LOG_TAG = DownloadAllHelper.class.getSimpleName();
    /**
     * Used as a set. A key is present from download() until the run finishes, one of its
     * requests fails, or the run is cancelled.
     */
    private Map<CategoryWrapper, CategoryWrapper> currentDownloads = new ConcurrentHashMap<>();
    /**
     * Holds an entry only once the file stage has queued modules. cancelDownload uses its
     * modulesToWait to cancel what is still pending, and markCategoryAsDownloaded drops it.
     */
    private Map<CategoryWrapper, DownloadListener> currentListeners = new ConcurrentHashMap<>();
    /**
     * Holds the author-paging listener until its last page is handled or a page fails, so
     * cancelDownload can flag it.
     */
    private Map<CategoryWrapper, AuthorsListener> currentAuthorsListeners = new ConcurrentHashMap<>();
    /**
     * Same role for the book-paging listener, from the first author's request until the last
     * author's last page or an error.
     */
    private Map<CategoryWrapper, BooksListener> currentBooksListeners = new ConcurrentHashMap<>();
    /**
     * One worker thread: file-list results are handed here, so modules are converted and queued
     * off the result callback and one run's queueing never overlaps another's.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final DownloadAllDb downloadAllDb = new DownloadAllDb();
    /**
     * Copy-on-write, so a listener can remove itself inside a callback without disturbing the loop
     * in the fire methods; the restore listener does this in onFinished.
     */
    private final List<DownloadAllListener> listeners = new CopyOnWriteArrayList<>();

    private DownloadAllHelper() {
    }

    public static DownloadAllHelper get() {
        return instance;
    }

    /**
     * A freshly built key matches the stored one because CategoryWrapper compares its three
     * strings by value.
     */
    public boolean isDownloading(String category, String section, String lang) {
        CategoryWrapper wrapper = new CategoryWrapper(category, section, lang);
        return currentDownloads.containsKey(wrapper);
    }

    public DownloadAllDb getDownloadAllDb() {
        return downloadAllDb;
    }

    public boolean isDownloaded(String categoryId, String sectionId, String lang) {
        return downloadAllDb.isDownloaded(categoryId, sectionId, lang);
    }

    /**
     * Starts a run and returns its key, which is what cancelDownload takes. The key is registered
     * before the first request, so isDownloading is already true on return. An equal key from an
     * earlier run is replaced by this new instance, which the identity check in
     * startDownloadingFiles relies on.
     */
    public CategoryWrapper download(Context context,
                                    String category,
                                    String section,
                                    String lang,
                                    boolean withoutRealDownload) {
        CategoryWrapper categoryWrapper = new CategoryWrapper(category, section, lang);
        currentDownloads.put(categoryWrapper, categoryWrapper);
        preCacheAuthors(context, categoryWrapper, withoutRealDownload);
        return categoryWrapper;
    }

    /**
     * Creates the one author listener that will receive every page of this run and asks for page
     * 0; the listener requests each later page itself.
     */
    private void preCacheAuthors(final Context context, CategoryWrapper categoryWrapper, boolean withoutRealDownload) {
        AuthorsListener authorsListener = new AuthorsListener(context, categoryWrapper, withoutRealDownload);
        currentAuthorsListeners.put(categoryWrapper, authorsListener);
        preCacheAuthorsPage(context, categoryWrapper, authorsListener, 0);
    }

    /**
     * Each page request gets its own receiver, but all of them attach the same listener, so paging
     * state builds up in that listener. The service the intent starts performs the request and
     * answers through the receiver.
     */
    private void preCacheAuthorsPage(Context context, CategoryWrapper categoryWrapper, AuthorsListener authorsListener, int page) {
        Intent intent = HLRequestBuilder.getAuthorsIntent(context,
                categoryWrapper.category,
                categoryWrapper.section,
                page);
        //noinspection unchecked
        RetainableResultReceiver<AuthorsList> resultReceiver = new RetainableResultReceiver<>();
        resultReceiver.attach(authorsListener);
        intent.putExtra(Api.RESULT_RECEIVER, resultReceiver);
        context.startService(intent);
    }

    /**
     * Called once the last author page is in. Books are fetched author by author, beginning with
     * the first author's page 0, and BooksListener walks the rest of the list.
     */
    private void preCacheBooks(final Context context,
                               final CategoryWrapper categoryWrapper,
                               AuthorsList composedAuthorsList,
                               boolean withoutRealDownload) {
        List<Author> authors = composedAuthorsList.getAuthors();
        // With no authors there are no books to fetch, so the run ends here as a finished one.
        if (!authors.isEmpty()) {
            Author firstAuthor = authors.get(0);
            BooksListener booksListener = new BooksListener(context, categoryWrapper, authors, withoutRealDownload);
            currentBooksListeners.put(categoryWrapper, booksListener);
            preCacheBooksPage(context, categoryWrapper, firstAuthor, booksListener, 0);
        } else {
            markCategoryAsDownloaded(categoryWrapper);
        }
    }

    /**
     * Requests one page of books for one author, reusing the run's single BooksListener as the
     * result target.
     */
    private void preCacheBooksPage(Context context,
                                   CategoryWrapper categoryWrapper,
                                   Author currentAuthor,
                                   BooksListener booksListener, int page) {
        Intent intent =
                HLRequestBuilder.getBooksIntent(context,
                        currentAuthor.getId(),
                        categoryWrapper.category,
                        categoryWrapper.section,
                        page);
        //noinspection unchecked
        RetainableResultReceiver<BooksList> resultReceiver = new RetainableResultReceiver<>();
        resultReceiver.attach(booksListener);
        intent.putExtra(Api.RESULT_RECEIVER, resultReceiver);
        context.startService(intent);
    }

    /**
     * Last network stage of a real download: the list of all files for the category, section and
     * language. Of all the requests, only this one passes lang.
     */
    private void startDownloadingFiles(final Context context, final CategoryWrapper categoryWrapper) {
        final Intent downloadAllIntent = HLRequestBuilder.getDownloadAllIntent(context,
                categoryWrapper.category,
                categoryWrapper.section,
                categoryWrapper.lang);
        //noinspection unchecked
        RetainableResultReceiver<AllFilesResponse> resultReceiver = new RetainableResultReceiver<>();
        resultReceiver.attach(new RetainableResultReceiver.Listener<AllFilesResponse>() {
            @Override
            public void onSuccess(Bundle resultData, final AllFilesResponse filesResponse) {
                Log.d(LOG_TAG, "files count " + filesResponse.getBooks().size());
                // Conversion and queueing happen on the single-thread executor, not in the
                // receiver callback.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A run cancelled (or restarted, under a new key instance) meanwhile
                        // queues nothing.
                        if (currentDownloads.get(categoryWrapper) == categoryWrapper) {
                            downloadFiles(categoryWrapper, filesResponse.getBooks());
                        }
                    }
                });
            }

            @Override
            public void onError(Bundle resultData, String message) {
                // Removing the key is all the cleanup needed here, because the page listeners have
                // already left their maps and no download listener exists yet.
                currentDownloads.remove(categoryWrapper);
            }
        });
        downloadAllIntent.putExtra(Api.RESULT_RECEIVER, resultReceiver);
        context.startService(downloadAllIntent);
    }

    /**
     * Stops a run at whatever stage it has reached. A page listener cannot withdraw its
     * outstanding request, so it is flagged and drops the response when it arrives. In the file
     * stage the download listener is removed from the service helper, then only the modules still
     * in modulesToWait, those neither finished nor failed, are cancelled. For an unknown or
     * already finished key only the map removals happen.
     */
    public void cancelDownload(CategoryWrapper categoryWrapper) {
        currentDownloads.remove(categoryWrapper);
        DownloadListener downloadListener = currentListeners.remove(categoryWrapper);
        AuthorsListener authorsListener = currentAuthorsListeners.remove(categoryWrapper);
        BooksListener booksListener = currentBooksListeners.remove(categoryWrapper);
        if (authorsListener != null) {
            authorsListener.cancel();
        }
        if (booksListener != null) {
            booksListener.cancel();
        }
        if (downloadListener != null) {
            DownloadServiceHelper serviceHelper = HLApplication.get().getDownloadServiceHelper();
            serviceHelper.removeListener(downloadListener);
            serviceHelper.cancelDownloads(downloadListener.modulesToWait.values());
        }
    }

    /**
     * A registered listener hears about every run, not only the ones its owner started. It is
     * called on the thread that produced the event, which for an empty file list is the executor
     * thread.
     */
    public void addListener(DownloadAllListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DownloadAllListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs on the executor thread. The listener is registered before any module is added, so
     * callbacks for early completions reach it. For example, three files give three modules with
     * total 3, and the run finishes after the third finished-or-failed callback.
     */
    private void downloadFiles(CategoryWrapper categoryWrapper, List<BookFile> files) {
        DownloadServiceHelper serviceHelper = HLApplication.get().getDownloadServiceHelper();
        List<DownloadModule> modules = convertToDownloadModules(files);
        // With no files no module callback will come, so the run ends here as a finished one.
        if (modules.isEmpty()) {
            markCategoryAsDownloaded(categoryWrapper);
            return;
        }
        DownloadListener downloadListener = new DownloadListener(categoryWrapper, modules);
        currentListeners.put(categoryWrapper, downloadListener);
        serviceHelper.addListener(downloadListener);
        for (DownloadModule module : modules) {
            serviceHelper.addDownload(module);
        }
    }

    /**
     * One module per file, in list order. Duplicate ids collapse later in DownloadListener's map.
     */
    private List<DownloadModule> convertToDownloadModules(List<BookFile> files) {
        List<DownloadModule> result = new ArrayList<>();
        for (BookFile file : files) {
            DownloadModule module = ModulesProvider.get().forEvsaNexBook(file.getId(), file.getFile());
            result.add(module);
        }
        return result;
    }

    private void fireDownloadProgress(CategoryWrapper categoryWrapper, int current, int total) {
        for (DownloadAllListener listener : listeners) {
            listener.onDownloadProgress(categoryWrapper, current, total);
        }
    }

    /**
     * Passes the latest merged page number as current and the author list's total as total.
     */
    private void fireAuthorsProgress(CategoryWrapper categoryWrapper, int current, int total) {
        for (DownloadAllListener listener : listeners) {
            listener.onAuthorsPreCacheProgress(categoryWrapper, current, total);
        }
    }

    private void fireBooksProgress(CategoryWrapper categoryWrapper, int current, int total) {
        for (DownloadAllListener listener : listeners) {
            listener.onBooksPreCacheProgress(categoryWrapper, current, total);
        }
    }

    private void fireFinished(CategoryWrapper categoryWrapper) {
        for (DownloadAllListener listener : listeners) {
            listener.onFinished(categoryWrapper);
        }
    }

    /**
     * Ends a successful run. The key and the download listener are dropped, the completion is
     * written to the database through postOnUi, and fireFinished is called directly on the current
     * thread without waiting for that posted write. The page listeners have already left their
     * maps before any path reaches here.
     */
    private void markCategoryAsDownloaded(final CategoryWrapper categoryWrapper) {
        currentDownloads.remove(categoryWrapper);
        currentListeners.remove(categoryWrapper);
        HLApplication.get().postOnUi(new Runnable() {
            @Override
            public void run() {
                downloadAllDb.setDownloaded(categoryWrapper.category,
                        categoryWrapper.section,
                        categoryWrapper.lang);
            }
        });
        fireFinished(categoryWrapper);
    }

    /**
     * Receives every author page of one run. The next page is requested only here, after the
     * current page is merged, so pages arrive one at a time.
     */
    private class AuthorsListener implements RetainableResultReceiver.Listener<AuthorsList> {

        private final Context context;
        private final CategoryWrapper categoryWrapper;
        private final boolean withoutRealDownload;
        /**
         * Response of the first page, with later pages' authors appended. A page reporting page <=
         * 1 must set it before any later page is merged.
         */
        private AuthorsList composedAuthorsList;
        /**
         * Set by cancelDownload; responses to requests already in flight are then dropped.
         */
        private boolean canceled;

        private AuthorsListener(Context context, CategoryWrapper categoryWrapper, boolean withoutRealDownload) {
            this.context = context;
            this.categoryWrapper = categoryWrapper;
            this.withoutRealDownload = withoutRealDownload;
        }

        @Override
        public void onSuccess(Bundle resultData, AuthorsList result) {
            if (canceled) {
                return;
            }
            ArrayList<Author> authors = new ArrayList<>(result.getAuthors());

            // A page numbered 0 or 1 starts the list and replaces any earlier result; a later page
            // adds its authors and advances the stored page number.
            if (result.getPage() <= 1) {
                this.composedAuthorsList = result;
            } else {
                //add more items
                this.composedAuthorsList.addAll(authors);
                this.composedAuthorsList.setPage(result.getPage());
            }
            fireAuthorsProgress(categoryWrapper,
                    this.composedAuthorsList.getPage(),
                    this.composedAuthorsList.getTotal());

            // With getTotalPages() of 3, pages 1 and 2 each request the next page, and page 3
            // moves on to books. A page at or past the total also moves on.
            if (this.composedAuthorsList.getPage() < this.composedAuthorsList.getTotalPages()) {
                preCacheAuthorsPage(context, categoryWrapper, this, this.composedAuthorsList.getPage() + 1);
            } else {
                // Leaves the map before the book stage, so cancelDownload flags only the listener
                // that is still active.
                currentAuthorsListeners.remove(categoryWrapper);
                preCacheBooks(context, categoryWrapper, composedAuthorsList, withoutRealDownload);
            }
        }

        @Override
        public void onError(Bundle resultData, String message) {
            // As with the file list, a failed page ends the run without a finish.
            if (!canceled) {
                currentDownloads.remove(categoryWrapper);
                currentAuthorsListeners.remove(categoryWrapper);
            }
        }

        public void cancel() {
            canceled = true;
        }
    }

    /**
     * Walks the author list by index, fetching each author's book pages. After the last author's
     * last page it either finishes the run or starts the file stage.
     */
    private class BooksListener implements RetainableResultReceiver.Listener<BooksList> {

        private final List<Author> authors;
        private final Context context;
        private final CategoryWrapper categoryWrapper;
        private final boolean withoutRealDownload;
        /**
         * Index into authors of the author whose pages are being fetched.
         */
        private int currentAuthor;
        /**
         * Holds only the current author's paging state; the books themselves are not kept. It is
         * reset to null between authors, so each author's first response must report page <= 1.
         */
        private BooksList booksList;
        private boolean canceled;

        private BooksListener(Context context,
                              CategoryWrapper categoryWrapper,
                              List<Author> authors,
                              boolean withoutRealDownload) {
            this.authors = authors;
            this.context = context;
            this.categoryWrapper = categoryWrapper;
            this.withoutRealDownload = withoutRealDownload;
        }

        @Override
        public void onSuccess(Bundle resultData, BooksList result) {
            if (canceled) {
                return;
            }
            if (result.getPage() <= 1) {
                booksList = result;
            } else {
                booksList.setPage(result.getPage());
            }
            // Progress is the author index against the last index: 4 authors report 0/3 through
            // 3/3, and a single author reports 0/0.
            fireBooksProgress(categoryWrapper, currentAuthor, authors.size() - 1);

            if (booksList.getPage() < booksList.getTotalPages()) {
                preCacheBooksPage(context,
                        categoryWrapper,
                        authors.get(currentAuthor),
                        this,
                        booksList.getPage() + 1);
            } else {
                booksList = null;
                currentAuthor++;
                if (currentAuthor < authors.size()) {
                    preCacheBooksPage(context,
                            categoryWrapper,
                            authors.get(currentAuthor),
                            this,
                            0);
                } else {
                    currentBooksListeners.remove(categoryWrapper);
                    // With withoutRealDownload only the author and book pages are fetched, yet the
                    // category is still recorded as downloaded.
                    if (withoutRealDownload) {
                        markCategoryAsDownloaded(categoryWrapper);
                    } else {
                        startDownloadingFiles(context, categoryWrapper);
                    }
                }
            }
        }

        @Override
        public void onError(Bundle resultData, String message) {
            // As with the file list, a failed page ends the run without a finish.
            if (!canceled) {
                currentDownloads.remove(categoryWrapper);
                currentBooksListeners.remove(categoryWrapper);
            }
        }

        public void cancel() {
            canceled = true;
        }
    }

    /**
     * Callbacks for all runs. Depending on the stage, current and total are page, author or module
     * counts.
     */
    public interface DownloadAllListener {
        void onAuthorsPreCacheProgress(CategoryWrapper categoryWrapper, int current, int total);

        void onBooksPreCacheProgress(CategoryWrapper categoryWrapper, int current, int total);

        void onDownloadProgress(CategoryWrapper categoryWrapper, int current, int total);

        void onFinished(CategoryWrapper categoryWrapper);
    }

    private class DownloadListener implements DownloadServiceHelper.Listener {

        /**
         * Modules not yet finished or failed, keyed by id. cancelDownload cancels whatever is left
         * here.
         */
        private final Map<String, DownloadModule> modulesToWait = new ConcurrentHashMap<>();
        /**
         * Number of distinct module ids, fixed at construction.
         */
        private final int total;
        private final CategoryWrapper categoryWrapper;
        /**
         * Incremented by every finish or fail callback.
         */
        private int downloaded;

        private DownloadListener(CategoryWrapper categoryWrapper, List<DownloadModule> modules) {
            for (DownloadModule module : modules) {
                modulesToWait.put(module.getId(), module);
            }
            this.total = modulesToWait.size();
            this.categoryWrapper = categoryWrapper;
        }

        @Override
        public void onDownloadFinished(String moduleId) {
            removeModule(moduleId);
        }

        @Override
        public void onDownloadFailed(String moduleId) {
            // A failed module counts as done, so a run with failures still finishes and is
            // recorded as downloaded.
            removeModule(moduleId);
        }

        /**
         * Per-module UI notifications and byte progress are not used; only completion counts.
         */
        @Override
        public void onDownloadFinishedUI(String moduleId) {

        }

        @Override
        public void onProgress(String moduleId, long progress, long total) {

        }

        /**
         * When the map empties, the listener unregisters itself from the service helper and then
         * marks the category as downloaded.
         */
        private void removeModule(String moduleId) {
            modulesToWait.remove(moduleId);
            downloaded++;

            fireDownloadProgress(categoryWrapper, downloaded, total);

            if (modulesToWait.isEmpty()) {
                DownloadServiceHelper serviceHelper = HLApplication.get().getDownloadServiceHelper();
                serviceHelper.removeListener(this);
                markCategoryAsDownloaded(categoryWrapper);
            }
        }
    }

    /**
     * Key identifying a run by category, section and language. equals and hashCode compare the
     * three strings by value and assume none is null. It is Parcelable, so it can travel in
     * Android bundles and intents.
     */
    public static class CategoryWrapper implements Parcelable {
        final String category;
        final String section;
        final String lang;

        /**
         * Outside DownloadAllHelper, keys come from download() or from a Parcel.
         */
        private CategoryWrapper(String category, String section, String lang) {
            this.category = category;
            this.section = section;
            this.lang = lang;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            CategoryWrapper that = (CategoryWrapper) o;

            if (!category.equals(that.category)) {
                return false;
            }
            if (!section.equals(that.section)) {
                return false;
            }
            return lang.equals(that.lang);

        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination over the same three fields equals compares, so
            // equal keys hash alike.
            int result = category.hashCode();
            result = 31 * result + section.hashCode();
            result = 31 * result + lang.hashCode();
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.category);
            dest.writeString(this.section);
            dest.writeString(this.lang);
        }

        /**
         * Reads the strings in the order writeToParcel writes them; changing one order without the
         * other swaps the fields.
         */
        protected CategoryWrapper(Parcel in) {
            this.category = in.readString();
            this.section = in.readString();
            this.lang = in.readString();
        }

        public static final Creator<CategoryWrapper> CREATOR = new Creator<CategoryWrapper>() {
            @Override
            public CategoryWrapper createFromParcel(Parcel source) {
                return new CategoryWrapper(source);
            }

            @Override
            public CategoryWrapper[] newArray(int size) {
                return new CategoryWrapper[size];
            }
        };
    }
}
