/*
 * Collects URL, method, body, listeners and cache flags, and build turns them into a BaseRequest.
 * Before that, build may move a URL's query into a POST body. For https URLs the encoded query is
 * sent as is, and for purchase URLs it becomes a JSON-like string; when both match, the second
 * wins. The flags are copied onto the request and preBuild runs last, so the revision check sees
 * the final flags and the stripped URL.
 */
package com.evsanex.api.request;

import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;

public class VolleyRequestBuilder<T extends Parcelable> {

    public static final String LOG_TAG = VolleyRequestBuilder.class.getSimpleName();
    private final String url;
    private final Class<T> responseType;
    /**
     * Starts at 0, Volley's Method.GET, unless set here or forced to POST by a rewrite in build.
     */
    private int method;
    private String requestBody;

    private Response.Listener<T> listener;
    private boolean useCache;
    private Response.ErrorListener errorListener;
    /**
     * Has no setter, so build fills it with an XmlDeserializer for responseType.
     */
    private Deserializer<T> deserializer;
    private boolean useCacheOnlyForOffline;
    private boolean revisionedRequest;

    public VolleyRequestBuilder(String url, Class<T> responseType) {
        this.url = url;
        this.responseType = responseType;
    }

    public VolleyRequestBuilder<T> method(int method) {
        this.method = method;
        return this;
    }

    public VolleyRequestBuilder<T> body(String body) {
        requestBody = body;
        return this;
    }

    public VolleyRequestBuilder<T> listener(Response.Listener<T> listener) {
        this.listener = listener;
        return this;
    }


    public VolleyRequestBuilder<T> useCache(boolean useCache) {
        this.useCache = useCache;
        return this;
    }


    public VolleyRequestBuilder<T> errorListener(Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
        return this;
    }


    public VolleyRequestBuilder<T> useCacheOnlyForOffline(boolean useCacheOnlyForOffline) {
        this.useCacheOnlyForOffline = useCacheOnlyForOffline;
        return this;
    }


    public VolleyRequestBuilder<T> revisionedRequest(boolean revisionedRequest) {
        this.revisionedRequest = revisionedRequest;
        return this;
    }


    public BaseRequest<T> build() {
        if (deserializer == null) {
            deserializer = new XmlDeserializer<>(responseType);
        }

        String actualUrl = url;
        if (url.toLowerCase().startsWith("https")) {
            Uri uri = Uri.parse(url);

            if (!uri.getQueryParameterNames().isEmpty()) {

                method = Request.Method.POST;
                requestBody = uri.getEncodedQuery();

                Uri.Builder uriBuilder = uri.buildUpon();
                uriBuilder.clearQuery();

                actualUrl = uriBuilder.build().toString();
            }
        }

        if (url.toLowerCase().contains("purchased-bundle") || url.toLowerCase().contains("purchased-subscribe")) {
            Uri uri = Uri.parse(url);

            if (!uri.getQueryParameterNames().isEmpty()) {

                method = Request.Method.POST;
                // Uses the decoded query and replaces any body the https branch set.
                requestBody = parseQuery(uri.getQuery());

                Log.d(LOG_TAG, requestBody);

                Uri.Builder uriBuilder = uri.buildUpon();
                uriBuilder.clearQuery();

                actualUrl = uriBuilder.build().toString();
            }
        }

        BaseRequest<T> request = new BaseRequest<>(method, actualUrl, requestBody, listener, errorListener, deserializer);
        request.setUseCache(useCache);
        request.setUseCacheOnlyForOffline(useCacheOnlyForOffline);
        request.setRevisionedRequest(revisionedRequest);
        request.preBuild();
        return request;
    }

    // turns "a=1&b=2" into {"a":"1","b":"2"}
    private String parseQuery(String query) {
        StringBuilder builder = new StringBuilder();
        builder.append("{\"");
        // Neither inserted text contains "=" or "&", so the second replace only touches the
        // original separators.
        builder.append(query.replace("=", "\":\"").replace("&", "\",\""));
        builder.append("\"}");
        return builder.toString();
    }
}
