/*
 * Runs one packing job for the whole process over the .txt files in the modules root directory.
 * showConfirmDialogIfNeeded asks the user only when at least one such file exists. zipFiles runs
 * the work on a single background thread: each file goes to IoUtils.repackFile, listeners get
 * progress after each file, and onFinish at the end. The flags are volatile so the UI thread and
 * the worker see each other's writes. Listeners sit in a copy-on-write list, so they can be added
 * or removed while the worker loops over them.
 */
package com.evsanex.hlscreens.zip;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.evsanex.download.ModulesProvider;
import com.evsanex.utils.IoUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ZipHelper {
    private static final String LOG_TAG = ZipHelper.class.getSimpleName();

    private static final ZipHelper instance = new ZipHelper();

    /**
     * Matches names ending in ".txt", case-sensitively; the directory argument is ignored.
     */
    private static final FilenameFilter filter = new FilenameFilter() {
        @Override
        public boolean accept(File file, String s) {
            return s.endsWith(".txt");
        }
    };

    private volatile boolean zipping;
    private volatile boolean canceled;

    /**
     * A single worker thread, so submitted jobs run one after another and never overlap.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    private List<ZipListener> listeners = new CopyOnWriteArrayList<>();

    public static ZipHelper get() {
        return instance;
    }

    public void showConfirmDialogIfNeeded(AppCompatActivity activity) {
        // The timing is only logged and does not affect the decision.
        long start = System.currentTimeMillis();
        String[] files = ModulesProvider.get().getRootDir().list(filter);
        long end = System.currentTimeMillis();
        Log.d(LOG_TAG, "files checking time = " + (end - start));

        // File.list returns null when the root is not a directory or cannot be read; that case
        // counts as nothing to pack.
        boolean needZip = files != null && files.length > 0;

        if (needZip) {
            ZipConfirmDialog.newInstance().show(activity.getSupportFragmentManager(), "zipConfirm");
        }
    }

    public boolean isZipping() {
        return zipping;
    }

    public void addListener(ZipListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ZipListener listener) {
        listeners.remove(listener);
    }

    public void zipFiles() {
        // A call while a job is running returns at once. canceled is reset before zipping is
        // raised, so a cancel from the last run cannot stop this one.
        if(zipping) return;

        canceled = false;
        zipping = true;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                zipInternal();

                // zipping is cleared before onFinish, so a listener that checks isZipping() then
                // sees false. A canceled run also ends here and still reports onFinish.
                zipping = false;
                for (ZipListener listener : listeners) {
                    listener.onFinish();
                }
            }
        });
    }

    private void zipInternal() {
        File[] files = ModulesProvider.get().getRootDir().listFiles(filter);
        if (files != null) {
            // canceled is checked before each file, so cancel takes effect after the file in
            // progress, not in the middle of it.
            for (int i = 0; i < files.length && !canceled; i++) {
                File file = files[i];
                IoUtils.repackFile(file);

                for (ZipListener listener : listeners) {
                    // Runs on the worker thread. With 4 files the calls are (1,4), (2,4), (3,4),
                    // (4,4).
                    listener.onProgress(i + 1, files.length);
                }
            }
        }
    }

    public void cancel() {
        canceled = true;
    }

    /**
     * Both methods are called on the worker thread, so implementations must post any UI work
     * themselves.
     */
    interface ZipListener {
        void onProgress(int zipped, int total);
        void onFinish();
    }
}
