/*
 * Sends a Volley request with an optional form-encoded body and asks for gzip. It turns the reply
 * text into a Parcelable through a Deserializer and builds its own cache entry from flags rather
 * than from server cache headers. For revisioned requests, preBuild is called by
 * VolleyRequestBuilder.build after the flags are set. It compares the stored revision date for the
 * query-less URL with a one-day limit and sets forceInet and updateRevisionNeeded. forceInet
 * changes the cache key, and updateRevisionNeeded makes parseNetworkResponse read the reply's
 * Revision and clear this URL's cache when it differs.
 */
package com.evsanex.api.request;

import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.evsanex.CacheManager;
import com.evsanex.HLApplication;
import com.evsanex.api.NetworkManager;
import com.evsanex.utils.AndroidUtils;
import com.evsanex.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BaseRequest<T extends Parcelable> extends Request<T> {

    public static final String LOG_TAG = "BaseRequest";

    // one day
    private static final long CACHE_LIFE_TIME = 1000 * 60 * 60 * 24;

    private static final String PROTOCOL_CHARSET = "utf-8";

    private final Deserializer<T> deserializer;
    private final String baseUrl;
    private boolean updateRevisionNeeded;
    private final Response.Listener<T> listener;
    private final String requestBody;


    /**
     * Defaults to true, but VolleyRequestBuilder.build always overwrites it with its own flag,
     * which defaults to false.
     */
    private boolean useCache = true;
    private boolean useCacheOnlyForOffline;
    private boolean revisionedRequest;
    private boolean forceInet;


    BaseRequest(int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener, Deserializer<T> postDeserializer) {
        super(method, url, errorListener);

        this.listener = listener;
        this.requestBody = requestBody;
        this.deserializer = postDeserializer;
        baseUrl = Uri.parse(url).buildUpon().clearQuery().build()
                .toString();

        if (deserializer == null) {
            throw new NullPointerException("Deserializer can not be null");
        }
    }


    BaseRequest(String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener, Deserializer<T> postDeserializer) {
        // A null or empty body chooses GET, any other body chooses POST.
        this(TextUtils.isEmpty(requestBody) ? Method.GET : Method.POST, url, requestBody, listener, errorListener, postDeserializer);
    }


    @SuppressWarnings("SameParameterValue")
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }


    @SuppressWarnings("SameParameterValue")
    public void setUseCacheOnlyForOffline(boolean useCacheOnlyForOffline) {
        this.useCacheOnlyForOffline = useCacheOnlyForOffline;
    }


    public void setRevisionedRequest(boolean revisionedRequest) {
        this.revisionedRequest = revisionedRequest;
    }


    @Override
    public String getCacheKey() {
        // A revisioned request forced online stores under a separate "_force_inet" key, so it does
        // not share an entry with the normal or offline-only keys.
        if (revisionedRequest && forceInet) {
            return getSimpleCacheKey() + "{*+-_-+*}_force_inet";
        } else {
            return getSimpleCacheKey() + (useCacheOnlyForOffline ? "{*+-_-+*}_only_for_offline" : "{*+-_-+*}");
        }
    }


    private String getSimpleCacheKey() {
        // A request whose data travels in its body is told apart by that body, whatever the scheme.
        if (baseUrl.startsWith("https") || !TextUtils.isEmpty(requestBody)) {
            return baseUrl + "?" + requestBody;
        } else {
            return super.getCacheKey();
        }
    }


    /**
     * Does nothing offline or when not revisioned. A stored revision of 0 counts as none. A
     * revision saved 30 hours ago gives dif of about 108,000,000 ms, which is above the limit and
     * sets both flags. One saved 2 hours ago leaves both flags false.
     */
    public void preBuild() {
        if (AndroidUtils.hasConnection(HLApplication.get()) && revisionedRequest) {
            long currentRevision = CacheManager.getRevisionForUrl(baseUrl);
            if (currentRevision != 0) {
                Date date = CacheManager.getRevisionDate(baseUrl);

                Date currentDate = new Date();
                long dif = currentDate.getTime() - date.getTime();
                if (dif > CACHE_LIFE_TIME) {
                    updateRevisionNeeded = true;
                    forceInet = true;
                }
            } else {
                updateRevisionNeeded = true;
                forceInet = true;
            }
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Log.d(LOG_TAG, "Response code: " + response.statusCode);
        String bodyString;
        try {
            byte[] body = response.data;
            try {
                // If decompression throws, body keeps the raw bytes, so a reply that was not
                // gzipped is still decoded.
                body = Utils.decompressGzip(response.data);
            } catch (IOException e) {
                e.printStackTrace();
            }

            bodyString = new String(body, PROTOCOL_CHARSET);
            Log.d(LOG_TAG, "parse url: " + getUrl());

            // Runs only when UTF-8 decoding worked; the fallback path skips revision handling.
            processResponse(bodyString);
        } catch (UnsupportedEncodingException e) {
            // fall back to the platform default charset
            bodyString = new String(response.data);
            Log.d(LOG_TAG, "UnsupportedEncodingException response: " + bodyString);
        }

        return Response.success(deserializer.deserialize(bodyString),
                createCacheEntry(response, useCache, useCacheOnlyForOffline, revisionedRequest));
    }


    @SuppressWarnings("unchecked")
    private void processResponse(String response) {
        // Parses the reply a second time just for Revision. Any failure is printed and swallowed
        // so the main deserialization still runs. Storing the current date restarts the one-day
        // window that preBuild checks.
        if (revisionedRequest && updateRevisionNeeded) {
            try {
                XmlDeserializer<CachedResponse> cacheResponseParser = new XmlDeserializer<>(CachedResponse.class);
                CachedResponse cachedResponse = cacheResponseParser.deserialize(response);
                long revision = cachedResponse.getRevision();
                Date currentDate = new Date();

                if (revision != CacheManager.getRevisionForUrl(baseUrl)) {
                    NetworkManager.get(null).getCache().clearCacheForUrl(baseUrl);
                }

                CacheManager.storeRevisionInfo(baseUrl, currentDate, revision);

            } catch (Exception e) {
                System.out.println("processResponse Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Encoding", "gzip");
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
    }


    /**
     * Offline-only or revisioned entries live ten years, other cached ones one minute, and the
     * rest expire at once (ttl 0). Equal ttl and softTtl leave no soft-expired stage in which
     * Volley shows the cached copy while refreshing.
     */
    private static Cache.Entry createCacheEntry(NetworkResponse response, boolean cacheEnabled, boolean onlyForOffline, boolean revisioned) {
        final Cache.Entry entry = new Cache.Entry();
        final long now = System.currentTimeMillis();

        long ttl = 0;
        if (onlyForOffline || revisioned) {
            ttl = 1000L * 60 * 60 * 24 * 365 * 10;
        } else if (cacheEnabled) {
            ttl = 1000 * 60;
        }

        entry.data = response.data;
        entry.ttl = now + ttl;
        entry.softTtl = now + ttl;
        entry.serverDate = now;
        entry.responseHeaders = response.headers;

        return entry;
    }


    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }


    @Override
    public byte[] getBody() {
        try {
            return requestBody == null ? null : requestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf(
                    "Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, PROTOCOL_CHARSET);
            return null;
        }
    }
}
