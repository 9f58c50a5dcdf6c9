/*
 * Runs a bound service that queues download items and lets a fixed set of worker threads download
 * them in parts, with retries, reporting progress, completion and failure by module id to
 * registered listeners. Callers reach it through DownloadServiceBinder, which forwards to the
 * service's own methods; the add methods put an item at the tail or head of downloadItems and wake
 * the workers waiting on queueLock. getItem moves each taken item into currentDownloads, where
 * isDownloading and cancel passes can still find it. cancelDownloads runs on a separate single
 * thread, cancelling and closing matching items in both lists while waitForRemoving holds workers
 * in checkCancelation. Listener callbacks run on the downloading worker's thread.
 */
package com.evsanex.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadService extends Service {
    private static final String LOG_TAG = DownloadService.class.getSimpleName();
    /**
     * Used both as the pool size and as the number of workers started in onCreate, so each of the
     * 20 workers holds one pool thread and up to 20 items download at once.
     */
    private static final int PARALLEL_DOWNLOADS = 20;
    /**
     * 32 * 1024 = 32768 bytes; each worker allocates one buffer of this size and reuses it for
     * every part of every item.
     */
    private static final int BUFFER_SIZE = 32 * 1024;
    /**
     * Pending items; index 0 is the next one getItem takes. Copy-on-write lists let isDownloading
     * and the cancel pass iterate a snapshot while other threads add or remove.
     */
    private final List<DownloadItem> downloadItems = new CopyOnWriteArrayList<DownloadItem>();
    /**
     * Items a worker has taken but not finished; the worker removes its own item after its last
     * attempt.
     */
    private final List<DownloadItem> currentDownloads = new CopyOnWriteArrayList<DownloadItem>();
    /**
     * Guards moving items between the two lists and is the monitor idle workers wait on.
     */
    private final Object queueLock = new Object();
    /**
     * Monitor on which workers wait while a cancel pass is running.
     */
    private final Object cancelLock = new Object();
    private ExecutorService executor = Executors.newFixedThreadPool(PARALLEL_DOWNLOADS);
    /**
     * A single thread runs cancel passes one at a time, in the order they were requested.
     */
    private ExecutorService cancelExecutor = Executors.newSingleThreadExecutor();

    private final IBinder binder = new DownloadServiceBinder();
    /**
     * True while a cancel pass is in progress; checkCancelation holds workers back until it is
     * cleared.
     */
    private AtomicBoolean waitForRemoving = new AtomicBoolean();
    private Handler broadCastHandler = new Handler();

    @Override
    public void onCreate() {
        // A worker's run only returns when onDestroy interrupts it, so this loop occupies every
        // pool thread.
        for (int i = 0; i < PARALLEL_DOWNLOADS; i++) {
            executor.execute(new DownloadWorker("worker " + i));
        }
    }

    @Override
    public void onDestroy() {
        // Interrupting the workers ends them, so no pool thread outlives this instance.
        executor.shutdownNow();
        cancelExecutor.shutdownNow();
        super.onDestroy();
    }

    private final List<IDownloadServiceListener> listeners = new CopyOnWriteArrayList<IDownloadServiceListener>();

    public void addDownload(String moduleId, String url, String filePath, long fileSize, boolean zipFile, boolean unpack) {
        try {
            final DownloadItem downloadItem = new DownloadItem(moduleId, new URL(url), new File(filePath), fileSize);
            downloadItem.setZipSupport(zipFile);
            downloadItem.setUnpackZip(unpack);
            // Appended at the tail, then idle workers are woken to take it.
            downloadItems.add(downloadItem);
            notifyDownloader();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void addPriorityDownload(String moduleId, String url, String filePath, long fileSize, boolean zipFile, boolean unpack) {
        try {
            final DownloadItem downloadItem = new DownloadItem(moduleId, new URL(url), new File(filePath), fileSize);
            downloadItem.setZipSupport(zipFile);
            downloadItem.setUnpackZip(unpack);
            // Index 0 puts the item ahead of everything queued, so of two priority adds the later
            // one starts first.
            downloadItems.add(0, downloadItem);
            notifyDownloader();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void cancelDownloads(final List<String> ids) {
        cancelExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Set before queueLock is taken so a worker that has just taken an item stops in
                // checkCancelation instead of starting it while this pass is still running.
                waitForRemoving.set(true);
                synchronized (queueLock) {
                    for (String id : ids) {
                        // Iterates a snapshot, so the removal below cannot disturb the loop, and
                        // every queued item whose id matches, ignoring case, is cancelled and
                        // dropped.
                        for (DownloadItem item : downloadItems) {
                            if (item.getId().equalsIgnoreCase(id)) {
                                cancelDownloadItem(item);
                                downloadItems.remove(item);
                            }
                        }
                        // Running items are cancelled and closed but stay in the list; their
                        // worker removes them when it finishes.
                        for (DownloadItem item : currentDownloads) {
                            if (item.getId().equalsIgnoreCase(id)) {
                                cancelDownloadItem(item);
                            }
                        }
                    }
                    waitForRemoving.set(false);
                }
                // Wakes workers held in checkCancelation; it runs after the flag is cleared, so
                // they see false when they recheck it.
                notifyCancelation();
            }
        });
    }

    protected void cancelDownloadItem(DownloadItem item) {
        item.cancel();
        item.close();
    }

    /**
     * Queued and running items are both checked, ignoring case. getItem moves an item from one
     * list to the other under queueLock.
     */
    public boolean isDownloading(String moduleId) {
        for (DownloadItem item : downloadItems) {
            if (item.getId().equalsIgnoreCase(moduleId)) {
                return true;
            }
        }
        for (DownloadItem item : currentDownloads) {
            if (item.getId().equalsIgnoreCase(moduleId)) {
                return true;
            }
        }
        return false;
    }

    public void addListener(IDownloadServiceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IDownloadServiceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Listeners receive only the id.
     */
    private void fireFailed(DownloadItem downloadItem, Exception exception) {
        for (IDownloadServiceListener listener : listeners) {
            listener.onFailed(downloadItem.getId());
        }
    }

    private void fireDownloaded(DownloadItem downloadItem) {
        for (IDownloadServiceListener listener : listeners) {
            listener.onFinished(downloadItem.getId());
        }
    }

    /**
     * Sizes are read after each part, so listeners get the running total.
     */
    private void fireProgress(DownloadItem downloadItem) {
        for (IDownloadServiceListener listener : listeners) {
            listener.onProgress(downloadItem.getId(), downloadItem.getDownloadedSize(), downloadItem.getTotalSize());
        }
    }

    /**
     * Blocks until the queue has an item. An interrupt, from onDestroy, ends the worker by
     * throwing, so this never returns null. It moves the head of the queue to the running list,
     * where a cancel pass finds it.
     */
    private DownloadItem getItem() {
        synchronized (queueLock) {
            // notifyAll wakes every idle worker, so each rechecks the queue and those that find it
            // empty go back to waiting.
            while (downloadItems.isEmpty()) {
                try {
                    queueLock.wait();
                } catch (InterruptedException e) {
                    // The wrapped interrupt reaches the Throwable handler in DownloadWorker.run,
                    // which ends that worker.
                    throw new IllegalStateException(e);
                }
            }
            DownloadItem item = downloadItems.remove(0);
            currentDownloads.add(item);
            return item;
        }
    }

    /**
     * Blocks while a cancel pass holds waitForRemoving true; an interrupt is printed and the loop
     * waits again if the flag is still set.
     */
    private void checkCancelation() {
        synchronized (cancelLock) {
            while (waitForRemoving.get()){
                try {
                    cancelLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void notifyCancelation(){
        synchronized (cancelLock){
            cancelLock.notifyAll();
        }
    }

    /**
     * Wakes all workers waiting on queueLock; each rechecks the queue in getItem.
     */
    private synchronized void notifyDownloader() {
        synchronized (queueLock) {
            queueLock.notifyAll();
        }
    }

    public interface IDownloadServiceListener {
        void onFinished(String moduleId);

        void onFailed(String id);

        void onProgress(String moduleId, long read, long total);
    }

    /**
     * Clients cast the IBinder returned by onBind to this class and call these methods, which
     * forward unchanged to the service.
     */
    public class DownloadServiceBinder extends Binder {
        public void addDownload(String moduleId, String url, String filePath, long fileSize, boolean zipFile, boolean unpack) {
            DownloadService.this.addDownload(moduleId, url, filePath, fileSize, zipFile, unpack);
        }

        public boolean isDownloading(String moduleId) {
            return DownloadService.this.isDownloading(moduleId);
        }

        public void addListener(IDownloadServiceListener listener) {
            DownloadService.this.addListener(listener);
        }

        public void removeListener(IDownloadServiceListener listener) {
            DownloadService.this.removeListener(listener);
        }

        public void addPriorityDownload(String moduleId, String urlString, String absolutePath, long fileSize, boolean zipFile, boolean unpack) {
            DownloadService.this.addPriorityDownload(moduleId, urlString, absolutePath, fileSize, zipFile, unpack);
        }

        public void cancelDownloads(List<String> ids) {
            DownloadService.this.cancelDownloads(ids);
        }
    }

    /**
     * Executed on a pool thread as a Runnable; name only labels log lines.
     */
    private class DownloadWorker extends Thread {
        private final String name;

        public DownloadWorker(String name) {
            this.name = name;
        }

        @Override
        public void run() {
            final byte[] buffer = new byte[BUFFER_SIZE];
            try {
                while (true) {
                    Log.d(LOG_TAG, name + " getItem");
                    final DownloadItem downloadItem = getItem();
                    Log.d(LOG_TAG, "downloads size " + downloadItems.size());
                    Log.d(LOG_TAG, name + " checkCancelation");
                    checkCancelation();
                    try {
                        // Repeats attempts until the item is downloaded or hasRetries reports none
                        // left.
                        while (downloadItem.hasRetries() && !downloadItem.isDownloaded()) {
                            // startDownload is skipped when the item reports it has already
                            // started.
                            if (!downloadItem.isStarted()) {
                                downloadItem.startDownload();
                            }
                            // Each downloadPart call uses the worker's buffer, and listeners hear
                            // progress after every part.
                            while (!downloadItem.isDownloaded() && !downloadItem.isFailed()) {
                                downloadItem.downloadPart(buffer);
                                fireProgress(downloadItem);
                            }
                            if (downloadItem.isDownloaded()) {
                                downloadItem.close();
                                fireDownloaded(downloadItem);
                            } else if (downloadItem.isFailed()) {
                                downloadItem.close();
                                downloadItem.onRetry();
                                if (!downloadItem.hasRetries()) {
                                    fireFailed(downloadItem, downloadItem.getException());
                                }
                            }
                        }
                    } catch (RuntimeException e) {
                        // A runtime error, e.g. in a listener, fails this item; the worker goes on.
                        Log.d(LOG_TAG, name + " failed on " + downloadItem.getId(), e);
                        downloadItem.close();
                        fireFailed(downloadItem, e);
                    }
                    // Whatever the outcome, retries are reset and the item leaves the running
                    // list, after which isDownloading no longer reports it unless it is queued
                    // again.
                    downloadItem.resetRetry();
                    currentDownloads.remove(downloadItem);
                }
            } catch (Throwable e) {
                Log.d(LOG_TAG, name + " crashed");
            }
        }
    }
}
