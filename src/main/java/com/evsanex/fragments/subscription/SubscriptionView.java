/*
 * Displays one subscription offer as a list row, using either a trial layout or a plain price
 * layout chosen by hasTrial. newInstance inflates the matching layout, onFinishInflate binds the
 * text views, and update fills them with prices converted from micro-units.
 */
package com.evsanex.fragments.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.user.Subscription;

public class SubscriptionView extends LinearLayout {

    private TextView title;
    private TextView price;
    private TextView pricePerMonth;
    private TextView trialFirst;
    private TextView trialSecond;

    public static SubscriptionView newInstance(Context context, ViewGroup parent, Subscription subscription) {
        // update writes only the views of the branch that matches hasTrial. A later update with a
        // subscription of the other kind would fill views chosen for a different layout.
        int layoutResId = subscription.hasTrial() ? R.layout.list_item_subscription_with_trial : R.layout.list_item_subscription;
        SubscriptionView view = (SubscriptionView) LayoutInflater.from(context).inflate(layoutResId, parent, false);
        view.update(subscription);
        return view;
    }

    public SubscriptionView(Context context) {
        super(context);
    }

    public SubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubscriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        title = findViewById(R.id.subscriptionTitle);
        price = findViewById(R.id.subscriptionPrice);
        pricePerMonth = findViewById(R.id.perMonthPrice);
        trialFirst = findViewById(R.id.trialDescFirst);
        trialSecond = findViewById(R.id.trialDescSecond);
    }

    public void update(Subscription subscription) {

        long priceMicros = subscription.getPriceMicros();
        // Months must be nonzero or this division throws. Example: 60,000,000 micros over 12
        // months gives 5,000,000, shown as 5.00.
        long priceMicrosPerMonth = priceMicros / subscription.getMonths();

        String currencyCode = subscription.getCurrency();
        if (currencyCode == null) {
            // The division above has already run, and a missing currency leaves every view with
            // its inflated text.
            return;
        }

        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        String pricePerMonthText = currencyCode + " " + String.format("%.2f", (double) priceMicrosPerMonth / 1000000d);

        if (subscription.hasTrial()) {

            String firstText = getContext().getString(R.string.subscription_trial_description_first);
            // For trial offers only the two trial lines are set, and the title and total price are
            // left unwritten.
            firstText = firstText.replace("{0}", String.valueOf(subscription.getTrialPeriod()));

            String secondText = getContext().getString(R.string.subscription_trial_description_second);
            secondText = secondText.replace("{0}", pricePerMonthText);

            trialFirst.setText(firstText);
            trialSecond.setText(secondText);

        } else {
            title.setText(subscription.getTitle());
            String priceText = currencyCode + " " + String.format("%.2f", (double) priceMicros / 1000000d);
            pricePerMonth.setText(pricePerMonthText);
            price.setText(priceText + " " + subscription.getPriceExplanation());
        }
    }
}
