/*
 * Shows a progress dialog that cannot be dismissed by the user while the downloaded copies of one
 * book are deleted, then closes itself and tells its listener. The deletion runs on an IO thread.
 * Back on the main thread, the subscription records are updated before the dialog is dismissed.
 * The instance is retained and the deletion observable is cached, so a configuration change does
 * not start the deletion again. onResume subscribes to the cached result and onPause drops that
 * subscriber, so the dismissal only happens while the fragment is resumed.
 */
package com.evsanex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.model.BookFormat;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.ModulesProvider;
import com.evsanex.user.SubscriptionManager;
import com.evsanex.utils.IoUtils;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class DeleteProgressDialog extends DialogFragment {
    /**
     * Argument key under which newInstance stores the book, read back in onCreate.
     */
    public static final String BOOK = "book";
    private FullBookInfo bookInfo;
    private AlertDialog alertDialog;
    private Subscription subscription;
    private Observable<Void> deleteObservable;

    public static DeleteProgressDialog newInstance(FullBookInfo book) {
        Bundle args = new Bundle();
        args.putParcelable(BOOK, book);
        DeleteProgressDialog fragment = new DeleteProgressDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Prefers the activity when it implements Listener; otherwise the parent fragment is cast to
     * Listener without a type check.
     */
    private Listener getListener() {
        if (getActivity() instanceof Listener) {
            return (Listener) getActivity();
        } else {
            return (Listener) getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps deleteObservable alive across activity recreation, which is
        // what stops the deletion from being rebuilt and run twice.
        setRetainInstance(true);
        bookInfo = getArguments().getParcelable(BOOK);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only this subscriber is dropped. The cached source keeps working, and its item is
        // replayed on the next onResume.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Null only on the first resume of this retained instance; later resumes reuse the same
        // cached observable.
        if (deleteObservable == null) {
            deleteObservable = Observable.defer(new Func0<Observable<Void>>() {
                @Override
                public Observable<Void> call() {
                    // Each format gets its own download module. A format that is not downloaded is
                    // skipped, so a book with one downloaded format out of three deletes one file
                    // and one unpack folder.
                    for (BookFormat format : bookInfo.getBookFormats()) {
                        ModulesProvider provider = ModulesProvider.get();
                        DownloadModule downloadModule = provider.forBook(getContext(), bookInfo.getId(), format.name());
                        if (downloadModule.isDownloaded()) {
                            IoUtils.removeDirectory(downloadModule.getFileForOpen());
                            IoUtils.removeDirectory(downloadModule.getUnpackFolder());
                            downloadModule.setDownloaded(false);
                        }
                    }
                    // A single null item signals that the deletion has finished; doOnNext and
                    // successDelete both react to it.
                    return Observable.just(null);
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(new Action1<Void>() {
                @Override
                public void call(Void book) {
                    SubscriptionManager subscriptionManager = HLApplication.get().getPurchaseManager().getSubscriptionManager();
                    // Only a book that was downloaded under a subscription is reported as removed
                    // to the subscription manager.
                    if (subscriptionManager.bookWasDownloadedAsSubscription(bookInfo.getId())) {
                        subscriptionManager.bookWasRemoved(bookInfo);
                    }
                }
            })
            .cache();
        }
        // If the deletion has already finished, the cached item is replayed at once and the dialog
        // is dismissed during this resume.
        subscription = deleteObservable.subscribe(successDelete);
    }

    private final Action1<Void> successDelete = new Action1<Void>() {
        @Override
        public void call(Void aVoid) {
            // Dismisses first, then notifies the listener found by getListener.
            dismiss();
            getListener().onDismiss();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancellation is blocked three ways: the builder flag, the key listener and
        // setCanceledOnTouchOutside.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setCancelable(false)
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Returning true consumes the back key so it cannot close the dialog while
                        // files are being removed.
                        return true;
                    }
                    return false;
                }
            });
        builder.setMessage(getString(R.string.delete_progress));
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    public interface Listener {
        void onDismiss();
    }

}
