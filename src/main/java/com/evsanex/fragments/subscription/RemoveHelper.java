/*
 * Finds the downloaded files marked for removal and deletes them off the main thread. The activity
 * entry point asks for confirmation only when that list is non-empty. removeFiles sends one event
 * per path, so the dialogs that call it can show progress.
 */
package com.evsanex.fragments.subscription;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.evsanex.HLApplication;
import com.evsanex.user.DownloadedFile;
import com.evsanex.user.SubscriptionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RemoveHelper {

    /**
     * Created eagerly, and the class keeps no state of its own.
     */
    private static final RemoveHelper instance = new RemoveHelper();

    public static RemoveHelper get() {
        return instance;
    }

    public void showConfirmDialogIfNeeded(AppCompatActivity activity) {
        HLApplication application = (HLApplication) activity.getApplication();
        SubscriptionManager subscriptionManager = application.getPurchaseManager().getSubscriptionManager();
        List<DownloadedFile> filesToRemove = subscriptionManager.fileToRemoveSync();
        // An empty list shows nothing, which also keeps the count passed on at 1 or more.
        if (!filesToRemove.isEmpty()) {
            int totalFilesCount = filesToRemove.size();
            DialogFragment removeConfirmDialog = RemoveConfirmDialog.newInstance(totalFilesCount);
            removeConfirmDialog.show(activity.getSupportFragmentManager(), "removeConfirm");
        }
    }

    public static Observable<Void> removeFiles() {
        SubscriptionManager subscriptionManager = HLApplication.get().getPurchaseManager().getSubscriptionManager();
        // Paths are copied when removeFiles is called, not on subscribe. Every subscription to the
        // returned observable therefore walks the same list, even if the manager's list changes
        // later.
        final List<DownloadedFile> filesToRemove = subscriptionManager.fileToRemoveSync();
        final List<String> paths = new ArrayList<>();
        for (DownloadedFile downloadedFile : filesToRemove) {
            paths.add(downloadedFile.getPath());
        }
        return Observable
                .create(new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(Subscriber<? super Void> subscriber) {
                        for (String path : paths) {
                            File f = new File(path);
                            if (f.exists()) {
                                //noinspection ResultOfMethodCallIgnored
                                f.delete();
                            }
                            // The check comes after the delete, so the file being handled when the
                            // subscriber leaves is still removed, but no event is sent for it.
                            if (subscriber.isUnsubscribed()) {
                                break;
                            }
                            // An event is sent for every path, including paths whose file is
                            // already gone. A repeat subscription therefore counts from zero up to
                            // the full list again.
                            subscriber.onNext(null);
                        }
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onCompleted();
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
