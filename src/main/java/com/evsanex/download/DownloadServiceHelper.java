/*
 * Binds to DownloadService on construction and, once connected, registers one service listener
 * that updates cached modules from ModulesProvider and relays events to this helper's own
 * listeners. The add, check and cancel methods pass a module's id, URL, file path, size and flags
 * to the binder, so they need the connection to have completed; before that, service is null.
 * Progress, failure and the UI finish event are posted to uiHandler, while onDownloadFinished is
 * called directly on the download thread.
 */
package com.evsanex.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadServiceHelper {

    public final static String LOG_TAG = "DownloadServiceHelper";

    private final Context context;
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * this helper.
     */
    private Handler uiHandler = new Handler();

    private DownloadService.DownloadServiceBinder service;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on DownloadService.onBind returning its DownloadServiceBinder.
            DownloadServiceHelper.this.service = (DownloadService.DownloadServiceBinder) service;
            DownloadServiceHelper.this.service.addListener(serviceListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service field and its listener registration are left as they are.
            Log.d(LOG_TAG, "onServiceDisconnected");
        }
    };
    private DownloadService.IDownloadServiceListener serviceListener = new DownloadService.IDownloadServiceListener() {
        @Override
        public void onProgress(final String moduleId, final long read, final long total) {
            // The cached module is updated on the service's worker thread before the UI post.
            final DownloadModule downloadModule = ModulesProvider.get().getModuleById(moduleId);
            if (downloadModule != null) {
                downloadModule.setDownloadedSize(read);
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onProgress(moduleId, read, total);
                    }
                }
            });
        }

        @Override
        public void onFinished(final String moduleId) {
            DownloadModule downloadModule = ModulesProvider.get().getModuleById(moduleId);
            if (downloadModule != null) {
                downloadModule.setDownloaded(true);
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onDownloadFinishedUI(moduleId);
                    }
                }
            });
            // This call runs directly on the worker thread, possibly before the posted UI callback
            // above runs.
            for (Listener listener : listeners) {
                listener.onDownloadFinished(moduleId);
            }
        }

        @Override
        public void onFailed(final String moduleId) {
            DownloadModule downloadModule = ModulesProvider.get().getModuleById(moduleId);
            if (downloadModule != null) {
                // A failure resets the cached size to 0 and leaves the downloaded flag unchanged.
                downloadModule.setDownloadedSize(0);
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onDownloadFailed(moduleId);
                    }
                }
            });
        }
    };

    public DownloadServiceHelper(Context context) {
        this.context = context;
        // Binding is asynchronous: service stays null until onServiceConnected runs, so the
        // methods below must wait for it.
        context.bindService(new Intent(context, DownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void addDownload(DownloadModule module) {
        service.addDownload(module.getId(), module.getUrl(), module.getFile().getAbsolutePath(), module.getTotalSize(), module.isZipAvailable(), module.isUnpack());
    }

    public void addPriorityDownload(DownloadModule module) {
        service.addPriorityDownload(module.getId(), module.getUrl(), module.getFile().getAbsolutePath(), module.getTotalSize(), module.isZipAvailable(), module.isUnpack());
    }

    /**
     * Same module id, file and flags, but fetched from the given URL.
     */
    public void addPriorityDownload(DownloadModule module, String url) {
        service.addPriorityDownload(module.getId(), url, module.getFile().getAbsolutePath(), module.getTotalSize(), module.isZipAvailable(), module.isUnpack());
    }

    public boolean isDownloading(DownloadModule module) {
        return service.isDownloading(module.getId());
    }

    public void cancelDownloads(Collection<DownloadModule> modules) {
        List<String> ids = new ArrayList<String>();
        for (DownloadModule module : modules) {
            ids.add(module.getId());
        }
        // Returns as soon as the pass is queued; cancellation happens later on the service's
        // cancel thread.
        service.cancelDownloads(ids);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public interface Listener {
        void onDownloadFinished(String moduleId);

        void onDownloadFinishedUI(String moduleId);

        void onDownloadFailed(String moduleId);

        void onProgress(String moduleId, long read, long total);
    }
}
