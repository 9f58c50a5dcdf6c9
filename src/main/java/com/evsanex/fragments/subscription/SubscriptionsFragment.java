/*
 * Hosts the subscription purchase screen as the view side of a presenter pair. It forwards resume,
 * pause, clicks and dialog results to SubscriptionsPresenter and draws whatever list the presenter
 * hands back. A successful purchase shows PurchaseSucceedDialog pointed back at this fragment, and
 * its OK makes the presenter navigate back. The about screen opens either in the main container or
 * in a settings pane, depending on a phone flag.
 */
package com.evsanex.fragments.subscription;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.user.Subscription;

import java.util.List;

public class SubscriptionsFragment extends ToolbarFragment implements SubscriptionContract.View, PurchaseSucceedDialog.Listener {


    public static SubscriptionsFragment newInstance() {
        return new Builder().withBack().build();
    }

    private SubscriptionContract.Presenter presenter;
    private ViewGroup subscriptionsContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the presenter and model built below across activity
        // recreation, because onCreate then runs only once.
        setRetainInstance(true);
        SubscriptionModel model = new SubscriptionModel(getActivity(),
                ((HLApplication) getActivity().getApplication()).getPurchaseManager());
        presenter = new SubscriptionsPresenter(this, model);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscriptions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returning true consumes every touch that reaches the root view, so touches do not pass
        // to views underneath.
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        subscriptionsContainer = findViewById(R.id.subscriptionsContainer);
        findViewById(R.id.aboutSubscriptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onAboutClicked();
            }
        });
        setTitle(getString(R.string.subscription_title));
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    public void showSubscriptions(List<Subscription> subscriptions) {
        // The list is rebuilt from scratch on each call, and the presenter calls this on resume
        // and on every state change.
        subscriptionsContainer.removeAllViews();

        for (final Subscription subscription : subscriptions) {
            SubscriptionView view = SubscriptionView.newInstance(getContext(), subscriptionsContainer, subscription);
            subscriptionsContainer.addView(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each row captures its own subscription, so a click buys exactly the offer
                    // shown in that row.
                    presenter.subscriptionClicked(subscription);
                }
            });
        }
    }

    @Override
    public void showPurchaseSucceedDialog() {
        // Passing this sets the fragment as the dialog's target, which is how okClicked gets
        // called back here.
        PurchaseSucceedDialog purchaseSucceedDialog = PurchaseSucceedDialog.newInstance(this);
        purchaseSucceedDialog.show(getFragmentManager(), "dialog");
    }

    @Override
    public void okClicked() {
        presenter.dialogOkClicked();
    }

    @Override
    public void navigateBack() {
        onHeaderButtonClicked(true);
    }

    @Override
    public void openSubscriptionsAboutScreen() {
        SubscriptionsAboutFragment fragment = SubscriptionsAboutFragment.newInstance();
        // On phones the about screen replaces the main content and pushes an unnamed back-stack
        // entry.
        if (getResources().getBoolean(R.bool.is_phone)) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentsContainer, fragment)
                    .addToBackStack(null)
                    .commit();
        } else {
            // Popping any entry named subs_about_fragment first, inclusively, keeps at most one
            // about screen on the tablet back stack, however often it is opened.
            getFragmentManager().popBackStack("subs_about_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settingsFragmentContainer, fragment)
                    .addToBackStack("subs_about_fragment")
                    .commit();
        }
    }

    public static class Builder extends ToolbarFragment.Builder<SubscriptionsFragment> {

        @Override
        protected SubscriptionsFragment createFragment() {
            return new SubscriptionsFragment();
        }
    }
}
