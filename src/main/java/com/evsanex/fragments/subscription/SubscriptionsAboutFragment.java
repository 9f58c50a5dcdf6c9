/*
 * Shows a toolbar screen that describes every subscription the manager lists, with each price
 * inserted in bold, plus two links opened through ShareUtils. The list is rebuilt from the manager
 * each time the view is created, and the title is set last.
 */
package com.evsanex.fragments.subscription;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.user.Subscription;
import com.evsanex.user.SubscriptionManager;
import com.evsanex.utils.ShareUtils;

public class SubscriptionsAboutFragment extends ToolbarFragment {

    public static SubscriptionsAboutFragment newInstance() {
        return new Builder().withBack().build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscriptions_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HLApplication app = ((HLApplication) getActivity().getApplication());
        SubscriptionManager subscriptionManager = app.getPurchaseManager().getSubscriptionManager();
        ViewGroup container = findViewById(R.id.subscriptionsContainer);
        // Clearing first leaves the container holding exactly one row per subscription, whatever
        // the layout put there.
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (Subscription subscription : subscriptionManager.getSubscriptions()) {
            TextView item = (TextView) inflater.inflate(R.layout.list_item_subscription_about, container, false);
            long priceMicros = subscription.getPriceMicros();
            String currencyCode = subscription.getCurrency();
            // Example: 59,990,000 micros with currency EUR gives EUR 59.99, with the number
            // formatted for the device locale.
            String priceText = currencyCode + " " + String.format("%.2f", (double) priceMicros / 1000000d);
            // The bold price replaces {0}, and then the whole description is parsed as HTML, so
            // markup in the description itself is also rendered.
            Spanned text = Html.fromHtml(subscription.getBigDesc().replace("{0}", "<b>" + priceText + "</b>"));
            item.setText(text);
            container.addView(item);
        }

        findViewById(R.id.termsLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both link targets come from string resources, so changing one needs no change
                // here.
                ShareUtils.openLink(getActivity(), getString(R.string.sub_about_terms_link));
            }
        });

        findViewById(R.id.contractLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.openLink(getActivity(), getString(R.string.sub_about_contract_link));
            }
        });

        setTitle(getString(R.string.sub_about_screen_title));

    }

    /**
     * Gives ToolbarFragment.Builder the concrete fragment to create, and newInstance uses it with
     * withBack.
     */
    public static class Builder extends ToolbarFragment.Builder<SubscriptionsAboutFragment> {

        @Override
        protected SubscriptionsAboutFragment createFragment() {
            return new SubscriptionsAboutFragment();
        }
    }
}
