package com.evsanex.fragments.subscription;

import com.evsanex.user.Subscription;

import java.util.List;

import rx.Observable;

/**
 * MVP contract of the subscriptions screen: SubscriptionsFragment is the view,
 * SubscriptionsPresenter the presenter and SubscriptionModel the model.
 */
public interface SubscriptionContract {

    interface View {
        void showSubscriptions(List<Subscription> subscriptions);

        void showPurchaseSucceedDialog();

        void navigateBack();

        void openSubscriptionsAboutScreen();
    }

    interface Presenter {
        void onResume();

        void onPause();

        void subscriptionClicked(Subscription subscription);

        void dialogOkClicked();

        void onAboutClicked();
    }

    interface Model {
        List<Subscription> getAvailableForBuySubscriptions();

        /**
         * Emits true when a subscription was bought, false when a purchase failed or new store
         * prices arrived.
         */
        Observable<Boolean> subscriptionsStateChangeObservable();

        void buySubscription(Subscription subscription);
    }
}
