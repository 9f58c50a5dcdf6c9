/*
 * Shows one book's details and passes the user's actions on it (reading, buying, sharing,
 * searching, opening a category) to the host activity or to other screens. The book comes from the
 * arguments written by Builder. When only an id was given, it comes from a BOOK_REQUEST whose
 * listener stores the result and sets up the view. BookFragmentDelegate draws the book and reports
 * button presses through bookViewCallback. A purchase listener, registered between onStart and
 * onStop, redraws the book after purchase events. Most callbacks read fullBookInfo, which is set
 * either in onCreate or when the request succeeds.
 */
package com.evsanex.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.activities.PdfBookActivity;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.download.DownloadModule;
import com.evsanex.fragments.library.SearchInterface;
import com.evsanex.fragments.library.SearchType;
import com.evsanex.hlscreens.reading.ReadingActivity;
import com.evsanex.user.PurchaseManager;
import com.evsanex.utils.MimeTypeHelper;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.io.File;

/**
 * Fragment for showing a book's info
 */
public class BookFragment extends ToolbarFragment {

    /**
     * Tag for the debug log written when a book is opened.
     */
    public static final String LOG_TAG = "BookFragment";

    /**
     * Actions this fragment hands to its host; onAttach requires the host activity to implement
     * this, and doSearch comes from SearchInterface.
     */
    public interface BookFragmentCallback extends SearchInterface {
        void showBookPreview(String filePath);

        void openAshBook(FullBookInfo fullBookInfo, File file);

        void showMarketFragment();

        void openSubscriptionsScreen();

        void openCategory(String name);
    }

    /**
     * Request code under which the book-info request is registered, started and checked for being
     * in progress.
     */
    private static final int BOOK_REQUEST = 1;
    /**
     * Argument key for the numeric id; it is also the extra key under which the whole book is
     * passed to PdfBookActivity.
     */
    private static final String BOOK_ID_KEY = "bookInfo";
    private static final String BOOK_KEY = "book";

    /**
     * Taken from the application singleton when the fragment object is constructed.
     */
    private final PurchaseManager purchaseManager = HLApplication.get().getPurchaseManager();

    /**
     * Null until read from the arguments or delivered by the book request; the delegate is only
     * set up once it is present.
     */
    private FullBookInfo fullBookInfo;
    private BookFragmentCallback callback;
    /**
     * Taken from fullBookInfo when present, otherwise from the id argument; it is used to build
     * the book-info request.
     */
    private int bookId;
    private BookFragmentDelegate bookFragmentDelegate;
    private View contentContainer;
    private View progressContainer;
    private View secondaryProgress;

    public static final BookFragment newInstance(FullBookInfo fullBookInfo) {
        return new Builder(fullBookInfo).withBack().build();
    }

    public static final BookFragment newInstance(int bookInfoId) {
        return new Builder(null).withBookId(bookInfoId).withBack().build();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, so every later use of callback can rely on a host that handles
        // these actions.
        if (activity instanceof BookFragmentCallback) {
            callback = (BookFragmentCallback) activity;
        } else {
            throw new ClassCastException("Activity " + activity.getClass().getName()
                    + " must implement " + BookFragmentCallback.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its loaded book and delegate, across configuration changes
        // instead of recreating it.
        setRetainInstance(true);
        // Starts a price query for consumable purchases each time the fragment is created.
        HLApplication.get().getPurchaseManager().requestConsumablePurchasesPrices();
        // A full book in the arguments wins, and the id argument is only read when it is absent.
        // This mirrors Builder.setupArgs, which writes the id only in that case.
        fullBookInfo = getArguments().getParcelable(BOOK_KEY);
        if (fullBookInfo != null) {
            bookId = fullBookInfo.getId();
        } else {
            bookId = getArguments().getInt(BOOK_ID_KEY);
            if (savedInstanceState != null) {
                fullBookInfo = savedInstanceState.getParcelable(BOOK_KEY);
            }
        }
        // Binds FullBookInfo results of BOOK_REQUEST to bookRequestListener before onViewCreated
        // can start the request.
        registerListener(BOOK_REQUEST, FullBookInfo.class, bookRequestListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressContainer = findViewById(R.id.progressContainer);
        contentContainer = findViewById(R.id.contentContainer);
        secondaryProgress = findViewById(R.id.secondaryProgress);
        // Returning true consumes every touch on the overlay, so while it is visible during link
        // creation, taps do not reach the buttons beneath it.
        secondaryProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // A new delegate is made for each new view. It is set up here only if the book is already
        // known; otherwise bookRequestListener sets it up.
        bookFragmentDelegate = new BookFragmentDelegate(getView(), bookViewCallback);
        if (fullBookInfo != null) {
            bookFragmentDelegate.setup(fullBookInfo);
        }

        setTitle(getString(R.string.book));
        // The request is started first so that checkProgress sees it as pending and shows the
        // progress container instead of empty content.
        runRequestIfNeeded();
        checkProgress();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with onStart, so purchase events are only handled while the fragment is started.
        purchaseManager.removeListener(booksPurchaseListener);
        bookFragmentDelegate.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        purchaseManager.addListener(booksPurchaseListener);
        bookFragmentDelegate.onResume();
    }

    private void checkProgress() {
        // Exactly one of the two containers is visible: progress while the request runs, and
        // content otherwise, including after an error.
        boolean isPending = isProcessing(BOOK_REQUEST);
        progressContainer.setVisibility(isPending ? View.VISIBLE : View.GONE);
        contentContainer.setVisibility(isPending ? View.GONE : View.VISIBLE);
    }

    private void runRequestIfNeeded() {
        // Skips starting a request when one is already running, such as when the view is recreated
        // mid-load, or when the book is already held.
        if (!isProcessing(BOOK_REQUEST) && fullBookInfo == null) {
            Intent intent = RequestBuilder.getBookInfoIntent(getActivity(), bookId);
            runRequest(BOOK_REQUEST, FullBookInfo.class, intent);
        }
    }

    private RetainableResultReceiver.Listener<FullBookInfo> bookRequestListener
            = new RetainableResultReceiver.Listener<FullBookInfo>() {
        @Override
        public void onSuccess(Bundle resultData, FullBookInfo fullBookInfo) {
            // Stores the result before setup so that later callbacks such as buy and shareLink
            // read the loaded book.
            BookFragment.this.fullBookInfo = fullBookInfo;
            bookFragmentDelegate.setup(BookFragment.this.fullBookInfo);
            checkProgress();
        }

        @Override
        public void onError(Bundle resultData, String message) {
            // After an error the content container is shown anyway, with no book set up.
            baseErrorHandler(message);
            checkProgress();
        }
    };

    private BookFragmentDelegate.Callback bookViewCallback = new BookFragmentDelegate.Callback() {
        @Override
        public void readFragment(DownloadModule downloadModule) {
            trackReadFragment();
            // Opens the trial fragment's file through the host's preview screen. The overload
            // below instead picks a reader by format.
            callback.showBookPreview(downloadModule.getFileForOpen().getAbsolutePath());
        }

        @Override
        public void readFragment(DownloadModule downloadModule, String format) {
            trackReadFragment();
            readBook(downloadModule.getFile(), format);
        }

        @Override
        public void buy() {
            // Example: with the market unavailable, a paid book sends the user to the market
            // screen. A free book, or any book when the market is available, goes straight to
            // purchaseBook.
            if (!getResources().getBoolean(R.bool.market_is_available) && !fullBookInfo.isFree()) {
                callback.showMarketFragment();
            } else {
                HLApplication.get().getPurchaseManager().purchaseBook(getActivity(), fullBookInfo);
            }
        }

        @Override
        public void doSearch(SearchType searchType, String searchText) {
            callback.doSearch(searchType, searchText, false);
        }

        @Override
        public void readBook(File file, String format) {
            Log.d(LOG_TAG, "readBook file: " + file.getAbsolutePath() + " format: " + format);
            // The format is compared case-insensitively, so "PDF" and "pdf" both open
            // PdfBookActivity with the title and the whole book as extras.
            if ("pdf".equalsIgnoreCase(format)) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file),
                        getActivity(), PdfBookActivity.class);
                Bundle bookExtras = new Bundle();
                bookExtras.putString("title", fullBookInfo.getTitle());
                bookExtras.putParcelable(BookFragment.BOOK_ID_KEY, fullBookInfo);
                intent.putExtras(bookExtras);
                getActivity().startActivity(intent);
            } else if ("txt".equalsIgnoreCase(format) || "epub".equalsIgnoreCase(format)) {
                startActivity(ReadingActivity.createIntent(getContext(),
                        fullBookInfo.toHlBook(), file, true));
            } else {
                // Any other format goes to an external viewer picked by MIME type. When no app can
                // handle it, a toast is shown instead of the exception propagating.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), MimeTypeHelper.getMimeType(format));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.hl_no_file_handler, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void openAshBook(File file) {
            callback.openAshBook(fullBookInfo, file);
        }

        @Override
        public void openCategory(String categoryName) {
           callback.openCategory(categoryName);
        }

        // Sends an analytics event labelled with the book title each time a trial fragment is
        // read.
        protected void trackReadFragment() {
            HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("UI")
                    .setAction("KIOSK_Trial_Fragment_button")
                    .setLabel("name: " + fullBookInfo.getTitle()).build());
        }

        @Override
        public void shareLink() {
            // The overlay is hidden in the callback on both success and error. An error, or a
            // screen already left, only skips the share chooser.
            secondaryProgress.setVisibility(View.VISIBLE);

            // The Branch object carries the title and an in-app book URL as metadata, and
            // generateShortUrl turns it into a shareable link asynchronously.
            BranchUniversalObject buo = new BranchUniversalObject()
                    .setTitle(fullBookInfo.getTitle())
                    .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                    .addContentMetadata("url",
                            BannerLinkProcessor.createBookUrl(fullBookInfo));
            LinkProperties linkProperties = new LinkProperties();
            buo.generateShortUrl(getContext(), linkProperties, new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url, BranchError error) {
                    if (error == null && getActivity() != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                        sendIntent.setType("text/plain");
                        BookFragment.this.getActivity().startActivity(Intent.createChooser(sendIntent, "Share URL via..."));
                    }
                    secondaryProgress.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void openSubscriptionsScreen() {
            callback.openSubscriptionsScreen();
        }
    };

    /**
     * Writes the arguments for a BookFragment from either a full book or an id.
     */
    public static class Builder extends ToolbarFragment.Builder<BookFragment> {
        private FullBookInfo fullBookInfo;
        private int bookId;

        public Builder(FullBookInfo fullBookInfo) {
            this.fullBookInfo = fullBookInfo;
        }

        /**
         * Drops any book given to the constructor so that setupArgs writes the id instead.
         */
        public Builder withBookId(int bookId) {
            this.fullBookInfo = null;
            this.bookId = bookId;
            return this;
        }

        @Override
        protected void setupArgs(Bundle arguments) {
            super.setupArgs(arguments);
            // The book key is always written, possibly as null, and onCreate treats null as a
            // request to load by id.
            arguments.putParcelable(BOOK_KEY, fullBookInfo);
            if (fullBookInfo == null) {
                arguments.putInt(BOOK_ID_KEY, bookId);
            }
        }

        @Override
        protected BookFragment createFragment() {
            return new BookFragment();
        }
    }

    private PurchaseManager.StatusListener booksPurchaseListener
            = new PurchaseManager.SimpleStatusListener() {

        // When the book bought is the one shown here, this marks it purchased and rebuilds the view.
        @Override
        public void bookPurchased(FullBookInfo purchasedBookInfo) {
            // Events for any other book are ignored.
            if (purchasedBookInfo.getId() != fullBookInfo.getId()) {
                return;
            }
            fullBookInfo.setPurchased();
            bookFragmentDelegate.setup(fullBookInfo);
        }

        @Override
        public void bookFailed(FullBookInfo fullBookInfo) {
            // The parameter shadows the field, so BookFragment.this is needed to redraw the
            // displayed book rather than the one that failed.
            bookFragmentDelegate.setup(BookFragment.this.fullBookInfo);
        }

        @Override
        public void inventoryObtained() {
            // Redraws the displayed book once the purchase inventory has been obtained.
            bookFragmentDelegate.setup(BookFragment.this.fullBookInfo);
        }
    };
}
