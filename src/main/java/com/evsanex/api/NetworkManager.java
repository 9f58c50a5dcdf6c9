package com.evsanex.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;

/**
 * Process-wide Volley queue for API requests. Responses are cached in a ComposedCache, which keeps
 * a separate disk cache for every base URL so one URL's cache can be cleared on its own.
 */
public class NetworkManager {

    private static NetworkManager instance;

    private final ComposedCache cache;
    private final RequestQueue requestQueue;

    private NetworkManager() {
        cache = new ComposedCache();
        requestQueue = new RequestQueue(cache, new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    /**
     * The queue is created and started on the first call. The cache finds its directories through
     * HLApplication, so the context is not kept and later callers may pass null.
     */
    public static synchronized NetworkManager get(Context context) {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    public <T> void addRequest(Request<T> request) {
        requestQueue.add(request);
    }

    public ComposedCache getCache() {
        return cache;
    }
}
