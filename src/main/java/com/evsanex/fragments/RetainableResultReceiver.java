/*
 * Forwards results sent to a ResultReceiver on to a Listener that can come and go, such as a
 * screen being recreated. Results that arrive while no listener is attached are queued, and attach
 * replays them in arrival order, so none are lost in between. Each result is split by
 * deliverResult into a success carrying a Parcelable or a failure carrying an error message, both
 * passed with the request extras.
 */
package com.evsanex.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import com.evsanex.api.Api;

import java.util.ArrayList;
import java.util.List;

public class RetainableResultReceiver<T extends Parcelable> extends ResultReceiver {

    public static final String LOG_TAG = "ResultReceiver";
    private final List<Result> mPendingResults = new ArrayList<>();
    private Listener mListener;
    private boolean superCalled;

    /**
     * The main-looper Handler makes onReceiveResult run on the UI thread, so the listener and the
     * pending list are touched from one thread.
     */
    public RetainableResultReceiver() {
        super(new Handler(Looper.getMainLooper()));
    }

    public void attach(Listener<T> listener) {
        mListener = listener;

        for (Result result : mPendingResults) {
            deliverResult(result.resultCode, result.resultData);
        }

        mPendingResults.clear();

    }

    public void detach() {
        mListener = null;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Subclasses that override deliverResult must call super: the flag is cleared first and
        // checked afterwards, so a skipped super throws.
        if (isAttached()) {
            superCalled = false;
            deliverResult(resultCode, resultData);
            if (!superCalled) {
                throw new IllegalStateException("super of deliverResult wasn't called");
            }
        } else {
            mPendingResults.add(new Result(resultCode, resultData));
        }
    }

    protected void deliverResult(int resultCode, Bundle resultData) {
        superCalled = true;
        // resultData must carry a REQUEST_EXTRAS bundle, because its REQUEST_URL is read for both
        // log lines.
        Bundle intentExtras = resultData.getBundle(Api.Response.REQUEST_EXTRAS);
        // RESULT_OK means success; any other code goes to onError with the error message.
        if (resultCode == Api.Response.RESULT_OK) {
            T t = resultData.getParcelable(Api.Response.RESPONSE_OBJECT);
            mListener.onSuccess(intentExtras, t);
            Log.d(LOG_TAG, "Success request url: " + intentExtras.getString(Api.REQUEST_URL));
        } else {
            Log.d(LOG_TAG, "Failed request url: " + intentExtras.getString(Api.REQUEST_URL) + ", code: " + resultCode);
            String errorMessage = resultData.getString(Api.Response.ERROR_MESSAGE);
            mListener.onError(intentExtras, errorMessage);
        }
    }

    private boolean isAttached() {
        return mListener != null;
    }

    private static class Result {

        int resultCode;
        Bundle resultData;

        private Result(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }
    }

    public interface Listener<T extends Parcelable> {
        public void onSuccess(Bundle intentExtras, T object);

        public void onError(Bundle intentExtras, String errorMessage);
    }
}
