/*
 * Connects the subscription view to its model. On resume it shows the offers available to buy and
 * listens for state changes, redrawing on each change and showing the success dialog when a change
 * reports true. Clicks become purchases, and the dialog's OK navigates back.
 */
package com.evsanex.fragments.subscription;

import rx.Subscription;
import rx.functions.Action1;

public class SubscriptionsPresenter implements SubscriptionContract.Presenter {

    private final SubscriptionContract.View view;

    private final SubscriptionContract.Model model;
    private Subscription stateChangeSubscription;

    public SubscriptionsPresenter(SubscriptionContract.View view, SubscriptionContract.Model model) {
        this.view = view;
        this.model = model;
    }

    @Override
    public void onResume() {
        view.showSubscriptions(model.getAvailableForBuySubscriptions());
        // Each onResume must be paired with onPause, which drops this subscription, and the field
        // holds only the latest one.
        stateChangeSubscription = model.subscriptionsStateChangeObservable().subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean succeed) {

                // The list is redrawn even when succeed is false.
                view.showSubscriptions(model.getAvailableForBuySubscriptions());

                if (succeed) {
                    view.showPurchaseSucceedDialog();
                }

            }
        });
    }

    @Override
    public void onPause() {
        if (stateChangeSubscription != null) {
            stateChangeSubscription.unsubscribe();
        }
    }

    @Override
    public void subscriptionClicked(com.evsanex.user.Subscription subscription) {
        model.buySubscription(subscription);
    }

    @Override
    public void dialogOkClicked() {
        view.navigateBack();
    }

    @Override
    public void onAboutClicked() {
        view.openSubscriptionsAboutScreen();
    }
}
