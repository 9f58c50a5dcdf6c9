/*
 * Deletes the files marked for removal while showing a percentage. When it finishes, it clears the
 * removal list and the subscription book records and switches to a done message. The observable is
 * built once in onCreate and the instance is retained, so the same stream is subscribed on every
 * onResume and dropped on every onPause. The cancel flag, set by the button, stops the stream at
 * the next file.
 */
package com.evsanex.fragments.subscription;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.user.SubscriptionManager;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class RemoveProgressDialog extends DialogFragment {

    /**
     * Set only by newInstance, not from arguments, so the retained instance is what keeps it. It
     * must be above zero because formatMessage divides by it.
     */
    private int total;
    private AlertDialog alertDialog;
    private boolean cancel;
    /**
     * Counts the files reported in the current subscription only and is reset on each resume.
     */
    private int removed;
    private Subscription subscription;

    private Observable<Void> removeObservable;

    public static RemoveProgressDialog newInstance(int totalFilesCount) {
        RemoveProgressDialog dialog = new RemoveProgressDialog();
        dialog.total = totalFilesCount;
        return dialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps total, cancel and removeObservable when the activity is recreated, since
        // none of them is saved in a bundle.
        setRetainInstance(true);

        // cancel is checked once per deleted file. The item on which it is seen is still
        // delivered, then the stream completes; the completion handler then leaves the lists, so
        // the files not yet removed are offered again.
        removeObservable = RemoveHelper.removeFiles().takeUntil(new Func1<Void, Boolean>() {
            @Override
            public Boolean call(Void value) {
                return cancel;
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        if (subscription != null) {
            // Unsubscribing ends the deletion loop after its current file, so no progress updates
            // reach the dialog while it is paused.
            subscription.unsubscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resubscribing restarts the walk over the whole path list, and files already gone still
        // emit, so counting from zero stays right. For example, with 4 paths paused after 2,
        // resume reports 1, 2, 3 and 4, that is 25 to 100 percent.
        removed = 0;
        subscription = removeObservable
                .subscribe(new Action1<Void>() {
                               @Override
                               public void call(Void value) {
                                   removed++;
                                   alertDialog.setMessage(formatMessage(removed, total));
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                            }
                        }, new Action0() {
                            @Override
                            public void call() {
                                if (cancel) {
                                    return;
                                }
                                SubscriptionManager subscriptionManager = HLApplication.get().getPurchaseManager()
                                        .getSubscriptionManager();
                                // Only reached on completion without Cancel: lists and DB are
                                // cleared before the dialog switches to the done state.
                                subscriptionManager.clearFilesToRemove();
                                subscriptionManager.clearSubscriptionBooksDb();
                                showSuccessDialog();
                            }
                        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                        return false;
                    }
                });
        // A total of 1 here only makes the first message read 0 percent until the first event
        // applies the real total.
        builder.setMessage(formatMessage(0, 1))
                .setPositiveButton(R.string.book_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only sets the flag, which the takeUntil predicate built in onCreate
                        // reads.
                        cancel = true;
                    }
                });
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    private void showSuccessDialog() {
        alertDialog.setMessage(getString(R.string.hl_remove_complete));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString(R.string.book_dialog_ok));
        // A View click listener on the button replaces the builder's listener. After success the
        // button therefore no longer sets cancel and only dismisses.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private String formatMessage(int removed, int total) {
        // Integer division rounds down: 3 of 8 files gives 300 / 8 = 37 percent.
        int percent = removed * 100 / total;
        String progressMessage = getString(R.string.hl_removing_dialog_progress_message);
        // Only the literal {0} is replaced, and the rest of the resource text is kept as it is.
        progressMessage = progressMessage.replace("{0}", String.valueOf(percent));
        return progressMessage;
    }
}
