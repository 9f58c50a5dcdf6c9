/*
 * Re-fetches author and book pages for categories that the database records as downloaded but not
 * yet restored, and only when a connection is available. restoreIfNeeded starts one page-only run
 * per such category and registers a listener. The listener strikes each category off as its run
 * finishes and clears the in-progress flag once none remain.
 */
package com.evsanex.hlscreens.downloadall;

import android.util.Log;

import com.evsanex.HLApplication;
import com.evsanex.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadAllRestoreHelper {

    private static String TAG = "RestoreHelper";
    private static final DownloadAllRestoreHelper instance = new DownloadAllRestoreHelper();
    /**
     * Blocks a second restore while one is pending; it is cleared only when every waiting category
     * has finished.
     */
    private boolean restoreInProgress;
    private List<CategoryWrapper> waitingForRestore = new ArrayList<>();

    public static DownloadAllRestoreHelper get() {
        return instance;
    }

    /**
     * Does nothing when offline, while a restore is pending, or when every stored category is
     * already restored. The listener is added before any run starts, so no onFinished is missed.
     */
    public void restoreIfNeeded() {
        if (!restoreInProgress &&
                AndroidUtils.hasConnection(HLApplication.get())) {
            List<CategoryWrapper> downloadedCategories = DownloadAllHelper.get().getDownloadAllDb().getDownloadedCategories();
            List<CategoryWrapper> forRestore = new ArrayList<>();
            for (CategoryWrapper wrapper : downloadedCategories) {
                if (!wrapper.isRestored()) {
                    forRestore.add(wrapper);
                }
            }
            if (forRestore.isEmpty()) {
                return;
            }
            restoreInProgress = true;
            waitingForRestore = forRestore;
            DownloadAllHelper.get().addListener(new RestoreListener());
            for (CategoryWrapper wrapper : waitingForRestore) {
                // Passing true runs only the author and book page stages, with no file downloads.
                DownloadAllHelper.get().download(HLApplication.get(), wrapper.getCategoryId(),
                        wrapper.getSectionId(),
                        wrapper.getLang(), true);
            }
        }
    }

    private class RestoreListener implements DownloadAllHelper.DownloadAllListener {

        @Override
        public void onAuthorsPreCacheProgress(DownloadAllHelper.CategoryWrapper categoryWrapper, int current, int total) {
            Log.d(TAG, "onAuthorsPreCacheProgress: " + current + " / " + total);
        }

        @Override
        public void onBooksPreCacheProgress(DownloadAllHelper.CategoryWrapper categoryWrapper, int current, int total) {
            Log.d(TAG, "onBooksPreCacheProgress: " + current + " / " + total);
        }

        @Override
        public void onDownloadProgress(DownloadAllHelper.CategoryWrapper categoryWrapper, int current, int total) {

        }

        /**
         * Matches the finished run's key against the waiting entries by case-insensitive string
         * comparison and removes one entry per event; events for categories not waiting are
         * ignored. A run that fails sends no onFinished, so its entry stays and the flag stays
         * set.
         */
        @Override
        public void onFinished(DownloadAllHelper.CategoryWrapper categoryWrapper) {
            CategoryWrapper finishedWrapper = null;
            for (CategoryWrapper wrapper : waitingForRestore) {
                if (wrapper.getCategoryId().equalsIgnoreCase(categoryWrapper.category) &&
                        wrapper.getLang().equalsIgnoreCase(categoryWrapper.lang) &&
                        wrapper.getSectionId().equalsIgnoreCase(categoryWrapper.section)) {
                    finishedWrapper = wrapper;
                    break;
                }
            }
            if (finishedWrapper != null) {
                waitingForRestore.remove(finishedWrapper);
                if (waitingForRestore.isEmpty()) {
                    restoreInProgress = false;
                    DownloadAllHelper.get().removeListener(this);
                }
            }
        }
    }
}
