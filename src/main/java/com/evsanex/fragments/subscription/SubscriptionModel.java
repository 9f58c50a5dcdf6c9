/*
 * Bridges PurchaseManager's listener callbacks into the Rx stream that the presenter observes, and
 * hands catalogue reads and purchase starts straight through to PurchaseManager. The observable is
 * cold, so nothing is registered with PurchaseManager until something subscribes, and each
 * subscription registers its own listener.
 */
package com.evsanex.fragments.subscription;

import android.app.Activity;

import com.evsanex.user.PurchaseManager;
import com.evsanex.user.Subscription;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Subscription catalogue and purchases through PurchaseManager. The purchase flow is launched on
 * the activity given here.
 */
public class SubscriptionModel implements SubscriptionContract.Model {

    private final Activity activity;
    private final PurchaseManager purchaseManager;

    public SubscriptionModel(Activity activity, PurchaseManager purchaseManager) {
        this.activity = activity;
        this.purchaseManager = purchaseManager;
    }

    @Override
    public List<Subscription> getAvailableForBuySubscriptions() {
        return purchaseManager.getSubscriptionManager().getAvailableForBuySubscriptions();
    }

    /**
     * Each subscriber gets its own status listener, removed again when it unsubscribes.
     */
    @Override
    public Observable<Boolean> subscriptionsStateChangeObservable() {
        // The stream never completes or errors on its own, so subscribers end it only by
        // unsubscribing, which is also what removes the listener.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                // Only these three callbacks are overridden; any other status callback keeps
                // SimpleStatusListener's behaviour and emits nothing here.
                final PurchaseManager.StatusListener listener = new PurchaseManager.SimpleStatusListener() {
                    @Override
                    public void subscriptionPurchased(Subscription subscriptionSku) {
                        // The bought subscription is not passed on; true only says that a purchase
                        // went through.
                        subscriber.onNext(true);
                    }

                    @Override
                    public void subscriptionFailed(Subscription subscriptionSku) {
                        // A failure and a new inventory both emit false, so a subscriber cannot
                        // tell them apart.
                        subscriber.onNext(false);
                    }

                    // Prices of the rows come with the inventory.
                    @Override
                    public void inventoryObtained() {
                        subscriber.onNext(false);
                    }
                };
                purchaseManager.addListener(listener);
                // Without this teardown, each subscribe would leave one more listener attached to
                // PurchaseManager.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        purchaseManager.removeListener(listener);
                    }
                }));
            }
        });
    }

    @Override
    public void buySubscription(Subscription subscription) {
        // No result comes back from this call; the outcome arrives later as true or false on
        // subscriptionsStateChangeObservable.
        purchaseManager.purchaseSubscription(activity, subscription);
    }
}
