package com.evsanex.api;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsanex.api.evsanex.HLApi;
import com.evsanex.api.request.VolleyRequestBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Service which build requests and using RequestQueue to send it to the network.
 */
public class RequestService extends Service {
    /**
     * Tag for this service's debug log messages.
     */
    public static final String LOG_TAG = "RequestService";

    // Manager which is sending all requests into networks
    private NetworkManager networkManager;

    // Store all pending requests. Useful if you need to cancel requests.
    // We only store not completed requests here.
    private final Map<Integer, Request> pendingRequests = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        networkManager = NetworkManager.get(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The action is matched ignoring case. Any other action, including none, is treated as a
        // new request to send.
        if (Api.ACTION_CANCEL_REQUEST.equalsIgnoreCase(intent.getAction())) {
            removeRequest(intent, startId);
        }
        else {
            createRequestFromIntent(intent, startId);
        }
        // Do not restart the service if it gets killed.
        return START_NOT_STICKY;
    }

    /**
     * Remove request from the queue if it's pending.
     */
    private void removeRequest(final Intent intent, final int startId) {
        // A missing "uniqueId" extra gives 0, so all intents without an id share one key.
        int uniqueId = getRequestId(intent);
        final Request request = pendingRequests.get(uniqueId);
        // A request that already finished has left the map, so cancelling it only stops this
        // start.
        if (request != null) {
            request.cancel();
            pendingRequests.remove(uniqueId);
            Log.d(LOG_TAG, "REQUEST CANCELED");
        }
        // stopSelf(startId) stops the service only if startId is the most recent start, so
        // requests started later keep it alive.
        stopSelf(startId);
    }

    /**
     * Construct request and sending it in the queue to the network.
     */
    private <T extends Parcelable> void createRequestFromIntent(final Intent intent, final int startId) {
        Class<T> responseType;
        final String className = intent.getStringExtra(Api.RESPONSE_TYPE);
        // An unknown class name is reported to the receiver as RESULT_ERROR, and no request is built
        // or queued.
        try {
            responseType = (Class<T>) Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            handleRequestError(intent, e, startId);
            return;
        }

        final String requestUrl = intent.getStringExtra(Api.REQUEST_URL);
        final String requestBody = intent.getStringExtra(Api.REQUEST_BODY);
        final boolean useCache = intent.getBooleanExtra(Api.USE_CACHE, true);
        final boolean useCacheOnlyForOffline = intent.getBooleanExtra(Api.USE_CACHE_ONLY_FOR_OFFLINE, false);
        final boolean revisionedRequest = intent.getBooleanExtra(HLApi.REVISIONED_REQUEST, false);

        // A missing or empty body means GET; any body text means POST.
        final int method = TextUtils.isEmpty(requestBody)? Request.Method.GET: Request.Method.POST;

        final Response.Listener<T> listener = createResponseListener(intent, responseType, startId);
        final Response.ErrorListener errorListener = createErrorListener(intent, startId);
        final Request<T> request = new VolleyRequestBuilder<T>(requestUrl, responseType).method(method)
                .body(requestBody).listener(listener).useCache(useCache).errorListener(errorListener)
                .useCacheOnlyForOffline(useCacheOnlyForOffline).revisionedRequest(revisionedRequest).build();
        // Volley caching is on for every request. The useCache extra reaches only the builder.
        request.setShouldCache(true);
        // Timeout is 30 s with 3 retries. With the default multiplier of 1 each retry doubles the
        // timeout: 30, 60, 120, 240 s.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is stored before it is queued so a later cancel intent can find it. A
        // duplicate id replaces the earlier entry, and that earlier request can then no longer be
        // cancelled.
        pendingRequests.put(getRequestId(intent), request);
        networkManager.addRequest(request);
    }

    /**
     * Creates an error listener which will be identifies that there is a network error.
     *
     * @return an instance of the Response.ErrorListener class
     */
    private Response.ErrorListener createErrorListener(final Intent intent, final int startId) {
        return new Response.ErrorListener() {
            @Override public void onErrorResponse(final VolleyError e) {
                handleRequestError(intent, e, startId);
            }
        };
    }

    /**
     * Creates an response listener which will be handle result from response.
     * This method will take response from response listener and send it into result receiver.
     *
     * @param requestIntent - this intent is need for :
     *                      1. take response type into result extra.
     *                      2. take request uniqueId,
     *                      3. take all extra's from the request, for identifies receiver who need to handle result.
     *
     * @param responseType - this type is type which we want to handle into result receiver.
     * @return an instance of the Response.Listener class.
     */
    private <T extends Parcelable> Response.Listener<T> createResponseListener(final Intent requestIntent,
                                                                               final Class<T> responseType, final int startId) {
        return new Response.Listener<T>() {
            @Override
            public void onResponse(final T response) {
                final ResultReceiver receiver = getResultReceiver(requestIntent);
                // The request is removed first so the map holds only requests still outstanding.
                pendingRequests.remove(getRequestId(requestIntent));

                Bundle bundle = new Bundle();
                bundle.putString(Api.RESPONSE_TYPE, responseType.getName());
                bundle.putParcelable(Api.Response.RESPONSE_OBJECT, response);
                bundle.putBundle(Api.Response.REQUEST_EXTRAS, requestIntent.getExtras());
                // The request extras are returned so the caller can tell which request this was.
                receiver.send(Api.Response.RESULT_OK, bundle);

                RequestService.this.stopSelf(startId);
            }
        };
    }

    private void handleRequestError(final Intent requestIntent, final Exception e, final int startId) {
        final ResultReceiver receiver = getResultReceiver(requestIntent);
        pendingRequests.remove(getRequestId(requestIntent));

        Bundle bundle = new Bundle();
        // The message may be null, for example for a VolleyError without detail.
        bundle.putString(Api.Response.ERROR_MESSAGE, e.getMessage());
        bundle.putBundle(Api.Response.REQUEST_EXTRAS, requestIntent.getExtras());
        receiver.send(Api.Response.RESULT_ERROR, bundle);

        RequestService.this.stopSelf(startId);
    }

    private ResultReceiver getResultReceiver(final Intent requestIntent) {
        return requestIntent.getParcelableExtra(Api.RESULT_RECEIVER);
    }

    private int getRequestId(final Intent intent) {
        return intent.getIntExtra(Api.UNIQUE_ID, 0);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // This service is used only through startService, with one intent per request or cancel.
        throw new UnsupportedOperationException("Service doesn't support binding");
    }
}
