/*
 * Stand-in for the Google Play billing client (the In-app Billing v3 helper), which cannot be had
 * here. It answers unpaid: set-up succeeds, an inventory holds no purchase but, as a store does,
 * the prices of the products in PRODUCTS below, and a purchase flow ends with "item unavailable".
 * Results reach the listeners on the main thread, as from the real client; an inventory comes
 * after a short while, as a store's answer does over IPC. Only tests (this package) can make it
 * paid, through store and paid.
 */
package com.evsanex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

public class IabHelper {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    /**
     * The products the store sells and their prices: the book tiers of R.array.sku_items, the
     * subscriptions of R.array.subscriptions and the English paid home library category of the
     * server's data (stubs/server/data/hl/categories.txt). A product not listed (the Russian paid
     * category's) has no details, as in a store that does not sell it.
     */
    private static final SkuDetails[] PRODUCTS = {
            new SkuDetails("book_tier_1", "$0.99", "USD", 990000),
            new SkuDetails("book_tier_2", "$1.99", "USD", 1990000),
            new SkuDetails("book_tier_3", "$2.99", "USD", 2990000),
            new SkuDetails("book_tier_5", "$4.99", "USD", 4990000),
            new SkuDetails("book_tier_10", "$9.99", "USD", 9990000),
            new SkuDetails("subscription_1_month", "$4.99", "USD", 4990000),
            new SkuDetails("subscription_12_months", "$39.99", "USD", 39990000),
            new SkuDetails("hl_philosophy", "$2.99", "USD", 2990000),
    };

    /**
     * What the store holds: owned purchases. The app never adds to it; tests may.
     */
    static Inventory store = new Inventory();
    /**
     * Set by tests only: a purchase flow then succeeds and its purchase joins the store.
     */
    static boolean paid;
    /** How long the store takes to answer an inventory query. */
    private static final long INVENTORY_DELAY_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;
    private String asyncOperation;

    /**
     * The key would verify the signatures of purchase data; nothing signed comes from this stand-in.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        setupDone = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed && listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    /**
     * Results not yet delivered are dropped.
     */
    public void disposeWhenFinished() {
        disposed = true;
    }

    /**
     * No Play activity is ever started, so no activity result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isAsyncInProgress() {
        return asyncOperation != null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, null, requestCode, listener, extraData);
    }

    /**
     * oldSkus are the subscriptions the new one replaces.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus,
                                   int requestCode, final OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        final IabResult result;
        final Purchase purchase;
        if (paid) {
            purchase = new Purchase(itemType, sku, UUID.randomUUID().toString(), System.currentTimeMillis(),
                    extraData, ITEM_TYPE_SUBS.equals(itemType));
            if (oldSkus != null) {
                for (String oldSku : oldSkus) {
                    store.erasePurchase(oldSku);
                }
            }
            store.addPurchase(purchase);
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        } else {
            purchase = null;
            result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                    "Unable to buy item (response: 4:Item Unavailable)");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncOperation = null;
                if (!disposed && listener != null) {
                    listener.onIabPurchaseFinished(result, purchase);
                }
            }
        });
    }

    /**
     * The inventory holds every owned purchase and, if querySkuDetails, the details of the listed
     * products that the store sells.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        final Inventory inventory = new Inventory();
        for (String sku : store.getAllOwnedSkus()) {
            inventory.addPurchase(store.getPurchase(sku));
        }
        if (querySkuDetails) {
            addSkuDetails(inventory, moreItemSkus);
            addSkuDetails(inventory, moreSubsSkus);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                asyncOperation = null;
                if (!disposed && listener != null) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
                }
            }
        }, INVENTORY_DELAY_MS);
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        store.erasePurchase(purchase.getSku());
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncOperation = null;
                if (!disposed && listener != null) {
                    listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                }
            }
        });
    }

    private static void addSkuDetails(Inventory inventory, List<String> skus) {
        if (skus == null) {
            return;
        }
        for (SkuDetails details : PRODUCTS) {
            if (skus.contains(details.getSku())) {
                inventory.addSkuDetails(details);
            }
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
