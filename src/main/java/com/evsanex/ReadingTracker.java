/*
 * Counts the pages read for one book and keeps that count in a private preferences file. Once the
 * count reaches the threshold, the book was downloaded through a subscription, and it is not yet
 * marked tracked, a single request is sent to trackUrl through a service. A successful response
 * marks the book as tracked, so no more requests are sent for it. dummy() gives a tracker whose
 * proceedToPage does nothing.
 */
package com.evsanex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.evsanex.api.RequestBuilder;
import com.evsanex.api.evsanex.model.ReadingTrackingResponse;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.user.SubscriptionManager;

public class ReadingTracker {
    private final Context context;
    private final String trackUrl;
    private final int bookId;
    private int current;
    private final int totalCount;
    private final int threshold;
    private SharedPreferences sharedPreferences;
    private boolean processing;
    private final SubscriptionManager subscriptionManager;

    public ReadingTracker(Context context, SubscriptionManager subscriptionManager, String trackUrl, int bookId, int totalCount, int threshold) {
        this.context = context;
        this.subscriptionManager = subscriptionManager;
        this.trackUrl = trackUrl;
        this.bookId = bookId;
        this.totalCount = totalCount;
        this.threshold = threshold;
        // A null context leaves sharedPreferences null and the count at 0, which is why
        // DummyTracker overrides proceedToPage.
        if(context != null) {
            sharedPreferences = context.getSharedPreferences("trackingPrefs", Context.MODE_PRIVATE);
            current = sharedPreferences.getInt("current_" + bookId, 0);
        }
    }

    /**
     * Adds page to the running count and saves it under "current_" + bookId. For example, a stored
     * 8 plus page 3 gives 11. With a threshold of 10, a request is then sent if the other three
     * checks pass.
     */
    public void proceedToPage(int page) {
        current += page;
        sharedPreferences.edit().putInt("current_" + bookId, current).apply();
        if(current >= threshold) {
            if(subscriptionManager.bookWasDownloadedAsSubscription(bookId)) {
                if(!isBookTracked()) {
                    if(!processing) {
                        trackBook();
                    }
                }
            }
        }
    }

    private void trackBook() {
        // Set before sending, so pages turned while the request is pending don't send a second
        // one. Both callbacks clear it, so after an error the next page can try again.
        processing = true;
        Intent intent = RequestBuilder.getSimpleUrlIntent(context, trackUrl, ReadingTrackingResponse.class.getName());
        RetainableResultReceiver<ReadingTrackingResponse> receiver = new RetainableResultReceiver<>();
        receiver.attach(new RetainableResultReceiver.Listener<ReadingTrackingResponse>() {
            @Override
            public void onSuccess(Bundle resultData, ReadingTrackingResponse result) {
                // The tracked flag's key is just the book id as text, for example "42", in the
                // same file as the page counts.
                sharedPreferences.edit().putBoolean(String.valueOf(bookId), true).apply();
                processing = false;
            }

            @Override
            public void onError(Bundle resultData, String message) {
                processing = false;
            }
        });
        intent.putExtra("resultReceiver", receiver);
        context.startService(intent);
    }

    private boolean isBookTracked() {
        return sharedPreferences.getBoolean(String.valueOf(bookId), false);
    }

    public static ReadingTracker dummy() {
        return new DummyTracker();
    }

    private static class DummyTracker extends ReadingTracker {

        public DummyTracker() {
            // All nulls and zeros; this is safe only because proceedToPage is overridden and never
            // touches the preferences or the subscription manager.
            super(null, null, null, 0, 0, 0);
        }

        @Override
        public void proceedToPage(int page) {
            //empty implementation
        }
    }
}
