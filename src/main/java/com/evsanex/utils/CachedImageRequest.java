/*
 * Volley image request that gives each successfully decoded image a local ten-minute cache entry,
 * whatever the server's cache headers say. parseNetworkResponse lets ImageRequest decode the
 * bitmap, then pairs that bitmap with an entry built from the raw bytes and a local expiry, so
 * Volley's cache can answer repeat requests for the same URL within that window.
 */
package com.evsanex.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

public class CachedImageRequest extends ImageRequest {

    /**
     * 1000 ms × 60 × 10 = 600000 ms.
     */
    private static final long TTL = 1000 * 60 * 10; // 10 minutes

    public CachedImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        final Response<Bitmap> parsed = super.parseNetworkResponse(response);
        // An error, e.g. bytes that do not decode, goes to the error listener and is not cached.
        if (!parsed.isSuccess()) return parsed;
        return Response.success(parsed.result, createCacheEntry(response));
    }

    private static Cache.Entry createCacheEntry(final NetworkResponse response) {
        Cache.Entry entry = new Cache.Entry();
        final long now = System.currentTimeMillis();

        entry.data = response.data;
        // ttl and softTtl are equal, so after ten minutes the entry is fully expired and
        // refetched, with no phase in which a stale copy is shown while refreshing.
        entry.ttl = now + TTL;
        entry.softTtl = now + TTL;
        entry.serverDate = now;
        entry.responseHeaders = response.headers;

        return entry;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map holding only this header replaces whatever headers the base implementation
        // would send.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Encoding", "image/webp");
        return headers;
    }
}
