/*
 * Lists the user's own books and, when a subscription with books is active, a second section of
 * subscription books below them. The owned books come from the base class's paged request, while
 * the subscription books come from ids loaded on the IO scheduler and delivered back on the main
 * thread. configureDataSources places section headers around the base list, and checkUi shows or
 * hides those headers and chooses between the book list and an empty view. checkUi runs after
 * progress changes, book results, errors and subscription loads.
 */
package com.evsanex.fragments.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.adapter.BooksDataSource;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.fragments.library.adapter.UserBooksSectionDataSource;
import com.evsanex.user.SubscriptionBook;
import com.evsanex.user.SubscriptionManager;
import com.evsanex.user.User;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UserBooksFragment extends BaseBooksFragment {
    private UserBooksSectionDataSource headerOwnedBooks;
    private BooksDataSource subscriptionBooksDataSource;
    private UserBooksSectionDataSource headerSubscription;
    private List<SubscriptionBook> subscriptionBooks;
    private SubscriptionManager subscriptionManager;
    private Subscription bookInfoLoadingSubscription;
    private Observable<List<FullBookInfo>> subscriptionBooksObservable;
    private View mainContent;
    private View emptyView;
    private View goToMain;
    private boolean hasSubscriptionBooks;

    public static UserBooksFragment newInstance() {
        return new Builder().withMenu().build();
    }

    @Override
    protected Intent getBooksIntent(int page) {
        return RequestBuilder.getUserBooksIntent(getActivity(), User.get(), page);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The retained instance keeps the cached subscription observable and hasSubscriptionBooks
        // across configuration changes.
        setRetainInstance(true);
        subscriptionManager = HLApplication.get().getPurchaseManager().getSubscriptionManager();
        subscriptionBooks = subscriptionManager.subscriptionBooks();
        // hasSubscriptionBooks is set before super.onCreate and is fixed for this instance;
        // configureDataSources and onResume both read it.
        hasSubscriptionBooks = subscriptionManager.hasSubscription() && !subscriptionBooks.isEmpty();
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_books, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The views are looked up before super.onViewCreated so checkUi finds them set if
        // setProgress or a result or error callback reaches it during base setup.
        mainContent = findViewById(R.id.booksContent);
        emptyView = findViewById(R.id.emptyContent);
        goToMain = findViewById(R.id.goToMainPage);
        goToMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                libraryCallback.goToMainPage();
            }
        });
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.my_books));
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        // All three sources are created even without a subscription, so checkUi can call
        // setVisible and getItemCount on them without null checks.
        headerOwnedBooks = new UserBooksSectionDataSource(getContext(), getString(R.string.owned_books_title));
        subscriptionBooksDataSource = new BooksDataSource(getContext(), bookClickListener);
        headerSubscription = new UserBooksSectionDataSource(getContext(), getString(R.string.subscription_books_title));
        // The resulting order is owned header, the base class's sources, subscription header and
        // subscription books; without subscription books, no section headers are added.
        if (hasSubscriptionBooks) {
            adapter.addDataSource(headerOwnedBooks);
        }
        super.configureDataSources(adapter);
        if (hasSubscriptionBooks) {
            adapter.addDataSource(headerSubscription);
            adapter.addDataSource(subscriptionBooksDataSource);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasSubscriptionBooks) {
            // The cached observable loads the book info at most once per fragment instance; later
            // resumes replay the same list.
            bookInfoLoadingSubscription = loadSubscriptionBooksInfo()
                    .subscribe(new Action1<List<FullBookInfo>>() {
                        @Override
                        public void call(List<FullBookInfo> bookList) {
                            // Clearing before adding means each delivery replaces the section
                            // instead of appending a duplicate copy.
                            subscriptionBooksDataSource.clear();
                            subscriptionBooksDataSource.addItems(bookList);
                            checkUi(false);
                        }
                    });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bookInfoLoadingSubscription != null) {
            // Unsubscribing stops delivery to this fragment while it is paused, and onResume
            // subscribes again.
            bookInfoLoadingSubscription.unsubscribe();
            bookInfoLoadingSubscription = null;
        }
    }

    @Override
    protected void setProgress(boolean show, boolean inProgress) {
        super.setProgress(show, inProgress);
        // While progress is shown the content stays visible; otherwise checkUi decides between the
        // content and the empty view.
        checkUi(show || inProgress);
    }

    @Override
    protected void onBooksReceived() {
        super.onBooksReceived();
        // Results can arrive on the retained instance before its view exists, so checkUi is
        // skipped until mainContent is set.
        if (mainContent != null) {
            checkUi(false);
        }
    }

    @Override
    protected void baseErrorHandler(String error) {
        super.baseErrorHandler(error);
        checkUi(false);
    }

    private Observable<List<FullBookInfo>> loadSubscriptionBooksInfo() {
        if (subscriptionBooksObservable == null) {
            // defer reads the ids from subscriptionBooks when the cached pipeline first runs, not
            // when it is built; with three books the ids [a, b, c] give three info loads in that
            // order.
            subscriptionBooksObservable = Observable.defer(new Func0<Observable<List<Integer>>>() {
                @Override
                public Observable<List<Integer>> call() {
                    List<Integer> bookIds = new ArrayList<>();
                    for (SubscriptionBook book : subscriptionBooks) {
                        bookIds.add(book.getId());
                    }
                    return Observable.just(bookIds);
                }
            })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(Schedulers.io())
                    .map(new Func1<List<Integer>, List<FullBookInfo>>() {
                        @Override
                        public List<FullBookInfo> call(List<Integer> bookIds) {
                            List<FullBookInfo> infos = new ArrayList<>();
                            for (Integer id : bookIds) {
                                infos.add(subscriptionManager.loadSubscriptionBookInfo(id));
                            }
                            return infos;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .cache();
        }
        return subscriptionBooksObservable;
    }

    private void checkUi(boolean progressIsVisible) {
        if (progressIsVisible) {
            mainContent.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            // Each flag is computed from what the sources hold now; with no owned books and two
            // subscription books, only the subscription header shows and the content stays
            // visible.
            boolean hasSubscriptionBooks = subscriptionBooksDataSource.getItemCount() > 0;
            boolean hasOwnedBooks = booksList != null && booksList.getBooks() != null && !booksList.getBooks().isEmpty();
            boolean hasUserBooks = hasSubscriptionBooks || hasOwnedBooks;
            headerOwnedBooks.setVisible(hasOwnedBooks);
            headerSubscription.setVisible(hasSubscriptionBooks);

            // The empty view replaces the list only when neither section has a book.
            if (!hasUserBooks) {
                emptyView.setVisibility(View.VISIBLE);
                mainContent.setVisibility(View.GONE);
            } else {
                mainContent.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private static class Builder extends ToolbarFragment.Builder<UserBooksFragment> {

        @Override
        protected UserBooksFragment createFragment() {
            return new UserBooksFragment();
        }
    }
}
