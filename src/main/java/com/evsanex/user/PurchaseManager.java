/*
 * Runs in-app purchases of books, categories, subscriptions and an ad-removal item through a
 * billing helper, then reports each sale to the backend by starting services with request intents
 * and result receivers. The constructor loads the consumable price tiers from resources and
 * resends sale records that the local purchase tables still hold from earlier unfinished reports.
 * setup() must succeed before purchases or price queries do anything; it connects the helper,
 * queries the inventory to cache prices, consume owned consumables and verify owned items, then
 * resends books bought but not yet stored. Outcomes reach the registered StatusListener objects,
 * while the connection flag, last inventory and price cache are shared by every flow.
 */
package com.evsanex.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.CategoryInfo;
import com.evsanex.api.evsanex.model.PurchaseConfirmResponse;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.api.model.LocalBookInfo;
import com.evsanex.api.model.PurchaseResponse;
import com.evsanex.billing.IabHelper;
import com.evsanex.billing.IabResult;
import com.evsanex.billing.Inventory;
import com.evsanex.billing.SkuDetails;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.utils.AndroidUtils;
import com.evsanex.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.functions.Action1;

/**
 * Holds one billing connection and the local purchase stores for a Context, which is used to read
 * resources and preferences and to start every request service.
 */
public class PurchaseManager {
    public static final String PREFS_NAME = "purchase";
    public static final String ADS_REMOVED = "adsRemoved";
    private static final String LOG_TAG = PurchaseManager.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Intent extra key that carries the remaining verification retries; the confirm listeners read
     * it back from the result bundle, and a missing value reads as 0, which stops retrying.
     */
    public static  final String RETRIES="retries";
    /**
     * Passed to every launchPurchaseFlow call; the hosting activity must forward its results
     * through handleActivityResult so the helper can finish the flow.
     */
    private static final int REQUEST_CODE = 12311;
    private final UserBooksDb booksDb;
    private final IabHelper iabHelper;
    private final Context context;
    /**
     * Consumable price tiers, filled once in resource order by parseConsumablePurchases; a paid
     * book is sold as whichever tier matches its USD price.
     */
    private final List<PurchaseItem> consumablePurchaseItems = new ArrayList<PurchaseItem>();
    /**
     * A copy-on-write list lets a listener add or remove itself while a fire loop is running,
     * because each loop walks a snapshot.
     */
    private final List<StatusListener> listeners = new CopyOnWriteArrayList<StatusListener>();
    private final PurchasesDB purchasesDB = new PurchasesDB();
    private final PricesDb pricesDb = new PricesDb();
    /**
     * Set to true only by a successful setup and cleared by destroy; purchase and price methods
     * return without effect while it is false.
     */
    private boolean connected;
    /**
     * Autoconsumed if needed
     */
    private static final String SKU_ANDROID_TEST_PURCHASE_GOOD = "android.test.purchased";
    /**
     * Set when prices are asked for before the connection exists, so setup runs the full price
     * refresh instead of the plain inventory query.
     */
    private boolean requestOnConnect;
    /**
     * Inventory from the last successful query; null until then, during which getPrice returns an
     * empty string.
     */
    private Inventory lastInventory;
    private SubscriptionManager subscriptionManager;

    /**
     * Order matters: the subscription manager must exist before checkIfSubsDbNotEmpty uses it, and
     * the pending-record resends start services right away without waiting for the billing
     * connection.
     */
    public PurchaseManager(Context context) {
        this.context = context;
        this.booksDb = new UserBooksDb(context);
        iabHelper = new IabHelper(context, context.getString(R.string.google_api_key));
        subscriptionManager = new SubscriptionManager(context, pricesDb);
        parseConsumablePurchases();
        checkIfPurchasesDbNotEmpty();
        checkIfPurchasesBundleDbNotEmpty();
        checkIfSubsDbNotEmpty();
    }

    private void checkIfSubsDbNotEmpty() {
        subscriptionManager.checkIfSubsDbNotEmpty();
    }

    private void checkIfPurchasesBundleDbNotEmpty() {
        // Resends each stored bundle sale with the fields saved when it was made. On success the
        // pending record is deleted and the SKU is kept as bought, so the next construction does
        // not send it again; on error the record stays and is retried only at the next
        // construction.
        List<PurchaseBundleData> list = purchasesDB.checkIfPurchasesBundleDbNotEmpty();
        if (list != null && list.size() > 0) {
            for (PurchaseBundleData purchaseBundleData : list) {
                final Intent intent = RequestBuilder.getBundlePurchaseIntent(context,
                        purchaseBundleData.getUser(),purchaseBundleData.getUserField(),
                        purchaseBundleData.getInAppPurchaseId(),purchaseBundleData.getSoldAt(),purchaseBundleData.getCurrencyId(),
                        purchaseBundleData.getPrice(),purchaseBundleData.getInfo());
                final RetainableResultReceiver resultReceiver = new RetainableResultReceiver<>();
                resultReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {
                    @Override
                    public void onSuccess(Bundle resultData, PurchaseResponse response) {
                        purchasesDB.deletePurchaseBundleData(purchaseBundleData.getInAppPurchaseId());
                        purchasesDB.storePurchaseDataSku(purchaseBundleData.getInAppPurchaseId()); // the category stays bought
                    }

                    @Override
                    public void onError(Bundle resultData, String message) {
                        System.out.println("checkIfPurchasesBundleDbNotEmpty error: " + message);
                    }
                });
                intent.putExtra("resultReceiver", resultReceiver);
                context.startService(intent);
            }
        }
    }

    private void checkIfPurchasesDbNotEmpty() {
        List<PurchaseData> list = purchasesDB.checkIfPurchasesDbNotEmpty();
        if (list != null && list.size() > 0) {
            for (PurchaseData purchaseData : list) {
                // Same replay for stored book sales; success deletes only the pending record, and
                // an error leaves it for the next construction.
                final Intent intent = RequestBuilder.getBookPurchaseIntentNew(context,
                        purchaseData.getUser(),purchaseData.getUserField(),
                        purchaseData.getBookId(),purchaseData.getPrice(),purchaseData.getCurrencyId());
                final RetainableResultReceiver resultReceiver = new RetainableResultReceiver<>();
                resultReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {
                    @Override
                    public void onSuccess(Bundle resultData, PurchaseResponse response) {
                        purchasesDB.deletePurchaseData(purchaseData.getBookId());
                    }

                    @Override
                    public void onError(Bundle resultData, String message) {
                        System.out.println("checkIfPurchasesDbNotEmpty error: " + message);
                    }
                });
                intent.putExtra("resultReceiver", resultReceiver);
                context.startService(intent);
            }
        }
    }

    /**
     * Setup is asynchronous; all work happens in the callback, and on a failed result the manager
     * stays disconnected with no listener notified.
     */
    public void setup() {
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    connected = true;
                    List<String> skuList = new ArrayList<String>();

                    // A pending price request runs the full refresh over all tiers and
                    // subscriptions; otherwise the inventory is queried with an empty product
                    // list.
                    if (requestOnConnect) {
                        requestConsumablePurchasesPrices();
                    } else {
                        consumePurchases(skuList);
                    }
                    // Runs as soon as the query has been started, not after it finishes, so books
                    // marked bought earlier are resent at each successful setup.
                    storeOnServer();
                }
            }
        });
    }

    /**
     * disposeWhenFinished lets a running async operation complete first; clearing connected makes
     * later purchase and price calls return early until setup runs again.
     */
    public void destroy() {
        iabHelper.disposeWhenFinished();
        connected = false;
    }

    public SubscriptionManager getSubscriptionManager() {
        return subscriptionManager;
    }

    /**
     * Must be called from the hosting activity's onActivityResult; true means the helper consumed
     * the result as part of a purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = iabHelper.handleActivityResult(requestCode, resultCode, data);
        return result;
    }

    public boolean isConnected() {
        return connected;
    }

    public void addListener(StatusListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Lets Utils.getNearestValue pick among the tiers by comparing the given USD value with each
     * tier's USD price supplied by purchaseItemMapper.
     */
    public PurchaseItem getAppropriatePurchaseItem(int usdValue) {
        return (PurchaseItem) Utils.getNearestValue(consumablePurchaseItems, usdValue, purchaseItemMapper);
    }

    /**
     * Success fires subscriptionPurchased with the emitted subscription, while any error fires
     * subscriptionFailed with the subscription that was passed in.
     */
    public void purchaseSubscription(Activity activity, final Subscription subscription) {
        subscriptionManager.purchaseSubscription(activity, iabHelper, subscription)
                .subscribe(new Action1<Subscription>() {
                    @Override
                    public void call(Subscription subscription) {
                        firePurchaseFinished(subscription);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        firePurchaseFailed(subscription);
                    }
                });
    }

    /**
     * Free books skip billing: they are marked bought locally, reported with "freeBook" as the
     * tier label used in the analytics event, and listeners are told at once on the calling
     * thread.
     */
    public void purchaseBook(Activity activity, FullBookInfo bookInfo) {
        if (bookInfo.isFree()) {
            booksDb.storeBookPurchasedOnGoogle(bookInfo.getId());
            runRequestOnServer(bookInfo.getId(), "freeBook",3);
            firePurchaseFinished(bookInfo);
            return;
        }

        // A paid book is bought as the tier nearest to its price, not as its own product.
        purchaseBook(activity, bookInfo, getAppropriatePurchaseItem(bookInfo.getPrice()));
    }

    /**
     * When disconnected this returns with no listener callback. The category id is the developer
     * payload; after a successful flow the server verification (three retries) and the bundle sale
     * report are started together, independently of each other.
     */
    public void purchaseHLCategory(final Activity activity, final Category category) {

        if (!isConnected()) {
            return;
        }

        try {
            iabHelper.launchPurchaseFlow(activity, category.getInAppProductId(), REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, com.evsanex.billing.Purchase info) {
                    if (!result.isSuccess()) {
                        firePurchaseFailed(category);
                        return;
                    }

                    trackHLCategoryGoogleOk(category);
                    final String sku = info.getSku();
                    final String token = info.getToken();
                    verifyPurchaseOnServer(sku, token, new CategoryPurchaseConfirmListener(category, sku, token),3);
                    runCategoryRequestOnServer(category, info);
                }
            },String.valueOf(category.getId()));
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a category sale. The user falls back to the temporary user name with identity type
     * "temp_username" when no identity value exists, and price and currency come from the price
     * cache keyed by the purchased SKU.
     */
    private void runCategoryRequestOnServer(final Category category, com.evsanex.billing.Purchase purchase) {
        String identityValue = User.get().getIdentityValue();
        String iType = User.get().getIdentityType();
        if (identityValue == null)
        {
            identityValue = User.get().getTempUserName();
            iType = "temp_username";
        }

        final String identityType = iType;
        // Formats the purchase time as year-month-day hour:minute:second in the device's default
        // time zone, with English-locale digits.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        final String soldAt = sdf.format(purchase.getPurchaseTime());
        // The sale is written to the pending table before the request starts, so if the request
        // fails or the app stops, the constructor resends it on the next start.
        purchasesDB.storePurchaseBundleData(category.getInAppProductId(),soldAt,pricesDb.getRawPrice(purchase.getSku()),
                pricesDb.getCurrency(purchase.getSku()),purchase.getDeveloperPayload(),AndroidUtils.getPackageVersion(context), identityValue,identityType);
        final Intent intent = RequestBuilder.getBundlePurchaseIntent(context,
                identityValue, identityType,
                purchase.getSku(),soldAt,pricesDb.getCurrency(purchase.getSku()),pricesDb.getRawPrice(purchase.getSku()),
                purchase.getDeveloperPayload());
        final RetainableResultReceiver resultReceiver;
        resultReceiver = new RetainableResultReceiver<>();
        resultReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {
            @Override
            public void onSuccess(Bundle resultData, PurchaseResponse response) {
                // Success swaps the pending record for a permanent bought mark on the product id,
                // which isCategoryPurchased reads.
                purchasesDB.deletePurchaseBundleData(category.getInAppProductId());
                purchasesDB.storePurchaseDataSku(category.getInAppProductId()); // the category stays bought
            }

            @Override
            public void onError(Bundle resultData, String message) {
                System.out.println("runCategoryRequestOnServer error: " + message);
            }
        });
        intent.putExtra("resultReceiver", resultReceiver);
        context.startService(intent);
    }

    /**
     * The helper runs one async operation at a time, so a call made while one is in progress, or
     * while disconnected, is dropped silently; the varargs overload below behaves the same.
     */
    public void requestNewPrices(List<String> skuList) {
        if (!this.iabHelper.isAsyncInProgress() && isConnected()) {
            consumePurchases(skuList);
        }
    }

    public void requestNewPrices(String... skuList) {
        if (!this.iabHelper.isAsyncInProgress() && isConnected()) {
            consumePurchases(Arrays.asList(skuList));
        }
    }

    /**
     * Before a connection exists this only records the request for setup to replay.
     */
    public void requestConsumablePurchasesPrices() {
        if (!isConnected()) {
            requestOnConnect = true;
            return;
        }
        SharedPreferences skip = context.getSharedPreferences("price_update", Context.MODE_PRIVATE);
        // The "skip" flag defaults to true, so the first call after install always refreshes and
        // then stores false; after that a non-empty cache is refreshed only when
        // lastUpdateOverOneDay reports true, while an empty cache is always refreshed.
        boolean trySkip = skip.getBoolean("skip", true);

        // Request prices if db empty
        if (!pricesDb.isEmpty()) {
            if (!pricesDb.lastUpdateOverOneDay() && !trySkip) {
                return;
            }
        }

        skip.edit().putBoolean("skip", false).apply();

        // The query covers every consumable tier plus every subscription SKU, so both kinds of
        // price come back in one inventory.
        List<String> skuList = new ArrayList<String>();
        for (PurchaseItem purchaseItem : consumablePurchaseItems) {
            skuList.add(purchaseItem.getSkuId());
        }
        for (Subscription subscription : subscriptionManager.getSubscriptions()) {
            skuList.add(subscription.getSku());
        }
        pricesDb.setLastUpdatedDate();
        requestNewPrices(skuList);
    }

    /**
     * Answers from the local bundle table, filled by successful sale reports and by the inventory
     * sync, not from the live inventory.
     */
    public boolean isCategoryPurchased(Category category) {
        return purchasesDB.existsBundle(category.getInAppProductId());
    }
    public boolean isCategoryPurchased(CategoryInfo category) {
        return purchasesDB.existsBundle(category.getPurchaseId());
    }

    /**
     * Builds the price from micros: 1990000 micros in currency "USD" gives "USD1.99".
     * String.format uses the default locale, so the decimal separator can be a comma; an empty
     * string means no inventory yet or an unknown product.
     */
    public String getPrice(Category category) {

        if (lastInventory == null) {
            return "";
        }

        SkuDetails skuDetails = lastInventory.getSkuDetails(category.getInAppProductId());
        if (skuDetails == null){
            return "";
        }
        String currencyCode = skuDetails.getPriceCurrencyCode();
        String amount = String.format("%.2f", ((double) skuDetails.getPriceAmountMicros()) / 1000000);
        return currencyCode + amount;
    }


    /**
     * Free books show their own localized label, while paid books show the cached price of the
     * tier they would be sold as.
     */
    public String getBookPrice(FullBookInfo bookInfo) {
        if (bookInfo.isFree()) {
            return bookInfo.getPriceLabels().getLocalizedPrice(HLApplication.get());
        }
        PurchaseItem purchaseItem = getAppropriatePurchaseItem(bookInfo.getPrice());
        return pricesDb.getPrice(purchaseItem.getSkuId());
    }

    /**
     * The started purchase is stored before the flow launches and the book id becomes the
     * developer payload, which lets the inventory sync map a leftover consumable back to the book.
     */
    private void purchaseBook(Activity activity, final FullBookInfo bookInfo, final PurchaseItem purchaseItem) {
        if (!isConnected()) {
            return;
        }

        trackBookPurchaseStarted(bookInfo, purchaseItem);

        booksDb.storeBookStartedPurchase(bookInfo, purchaseItem);
        try {
            iabHelper.launchPurchaseFlow(activity, purchaseItem.getSkuId(), REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, com.evsanex.billing.Purchase info) {
                            if (!result.isSuccess()) {
                                firePurchaseFailed(bookInfo);
                            } else {
                                trackBookPurhcaseSuccessFromGoogle(purchaseItem, bookInfo);
                                BookPurchaseConfirmListener listener = new BookPurchaseConfirmListener(info, bookInfo, purchaseItem);
                                // Verification and the price report run side by side; the purchase
                                // is consumed only when the server answers the verification, or at
                                // the next inventory query.
                                verifyPurchaseOnServer(purchaseItem.getSkuId(), info.getToken(), listener, 3);
                                runRequestOnPurchase(bookInfo.getId(), purchaseItem.getSkuId(),3);
                            }
                        }
                    }
                    , String.valueOf(bookInfo.getId())
            );
        } catch (IabHelper.IabAsyncInProgressException e) {
            // A busy helper only prints the message, and no listener is told.
            System.out.println("purchaseBook exception: " + e.getMessage());
        }
    }

    /**
     * Reads the flag written by the ad-removal flow, the inventory sync and the category
     * confirmation; the default is false.
     */
    public boolean isAdsRemoved() {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(ADS_REMOVED, false);
    }

    /**
     * Unlike the book and category flows, this needs no connection check and no server step: the
     * ad-removal product id comes from resources, the payload is empty, and success sets the flag
     * directly.
     */
    public void purchaseAdsRemoving(Activity activity){
        try {
            iabHelper.launchPurchaseFlow(activity, context.getString(R.string.no_ads_purchase), REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, com.evsanex.billing.Purchase info) {
                            if (!result.isSuccess()) {
                                fireAdsPurchaseFailed();
                            } else {

                                SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                preferences.edit().putBoolean(ADS_REMOVED, true).apply();

                                fireAdsRemovePurchased();
                            }
                        }
                    }
                    , ""
            );
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Analytics event sent when the store reports a book purchase success, tagged with the tier
     * SKU and the book id and title.
     */
    private void trackBookPurhcaseSuccessFromGoogle(PurchaseItem purchaseItem, FullBookInfo bookInfo){
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("KIOSK_Book_Purchase_Success_From_Google")
                .set("KIOSK_Tier", purchaseItem.getSkuId())
                .setLabel("id: " + bookInfo.getId() + " name: " + bookInfo.getTitle())
                .build());
    }

    /**
     * Analytics event sent before the book purchase flow starts, tagged the same way as the
     * success event.
     */
    private void trackBookPurchaseStarted(FullBookInfo bookInfo, PurchaseItem purchaseItem) {
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("KIOSK_Book_Purchase_Start")
                .set("KIOSK_Tier", purchaseItem.getSkuId())
                .setLabel("id: " + bookInfo.getId() + " name: " + bookInfo.getTitle())
                .build());
    }

    /**
     * Analytics event sent when the server answers a book verification with "Error".
     */
    private void trackBookPurchaseFailed(FullBookInfo bookInfo, PurchaseItem purchaseItem, String error) {
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("Book_Purchase_Denied")
                .set("KIOSK_Tier", purchaseItem.getSkuId())
                .setLabel("id: " + bookInfo.getId() + " name: " + bookInfo.getTitle())
                .build());
    }

    /**
     * Analytics event sent when the store reports a category purchase success, before server
     * verification.
     */
    private void trackHLCategoryGoogleOk(final Category category){
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("HL_Category_Purchase_Confirmation_Ok")
                .setLabel("Category name: "+category.getName())
                .build());
    }

    /**
     * Analytics event sent when the server answers a category verification with "Error".
     */
    private void trackHLCategoryFailed(final Category category, String error){
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("Category_Purchase_Denied")
                .setLabel("Category name: "+category.getName())
                .build());
    }

    /**
     * Stores a bought book on the server. Each error recurses with one fewer retry, so a first
     * call with 3 allows up to four attempts, while success removes the local transaction record
     * for the book.
     */
    private void runRequestOnServer(final int bookId, final String skuId,final int retries) {
        HLApplication.getTracker()
                .send(new HitBuilders.EventBuilder()
                        .setCategory("UI")
                        .setAction("KISOK_Book_Purchase_Store_On_Server")
                        .set("KIOSK_Tier", skuId)
                        .setLabel("Book id: " + bookId)
                        .build());

        final Intent intent = RequestBuilder.getBookPurchaseIntent(context, User.get(), bookId);
        final RetainableResultReceiver resultReceiver;
        resultReceiver = new RetainableResultReceiver<>();

        resultReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {
            @Override
            public void onSuccess(Bundle resultData, PurchaseResponse response) {
                booksDb.removeBookTransaction(bookId);
            }

            @Override
            public void onError(Bundle resultData, String message) {
                if (retries > 0) {
                    runRequestOnServer(bookId, skuId, retries - 1);
                }
            }
        });
        intent.putExtra("resultReceiver", resultReceiver);
        context.startService(intent);
    }

    /**
     * The retry count travels in the intent, and the same listener object is attached again on
     * each retry, so its onError decides whether another attempt follows.
     */
    private void verifyPurchaseOnServer(String skuId, String purchaseToken,
                                        RetainableResultReceiver.Listener<PurchaseConfirmResponse> listener,int retries) {
        Intent intent = RequestBuilder.getPurchaseConfirmIntent(context, skuId, purchaseToken);
        intent.putExtra(RETRIES,retries);
        RetainableResultReceiver<PurchaseConfirmResponse> receiver = new RetainableResultReceiver<>();
        receiver.attach(listener);
        intent.putExtra("resultReceiver", receiver);
        context.startService(intent);
    }

    /**
     * When subscriptions are enabled in resources, their SKUs are queried alongside the given
     * products.
     */
    private void consumePurchases(List<String> skuList) {
        final List<String> skuListCall = skuList;
        final List<String> subsSkuList = new ArrayList<>();
        if (context.getResources().getBoolean(R.bool.subscriptions_enabled)) {
            for (Subscription subscription : subscriptionManager.getSubscriptions()) {
                subsSkuList.add(subscription.getSku());
            }
        }
        try {
            iabHelper.queryInventoryAsync(true, skuListCall, subsSkuList, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            try {
                                if (result.isSuccess()) {
                                    // Kept so getPrice can answer without another query.
                                    PurchaseManager.this.lastInventory = inv;
                                    for (PurchaseItem purchaseItem : consumablePurchaseItems) {
                                        SkuDetails skuDetails = inv.getSkuDetails(purchaseItem.getSkuId());
                                        if (skuDetails != null) {
                                            // Only consumable tiers are cached in the price table;
                                            // category prices are read from lastInventory instead.
                                            pricesDb.storePrice(skuDetails.getSku(), skuDetails.getPrice(), skuDetails.getPriceCurrencyCode(), skuDetails.getPriceAmountMicros());
                                        }

                                        com.evsanex.billing.Purchase purchaseInfo = inv.getPurchase(purchaseItem.getSkuId());
                                        if (purchaseInfo != null) {
                                            // A consumable still owned here is a book sale that
                                            // was never consumed: it is consumed with no callback,
                                            // the book id is read back from the payload written by
                                            // purchaseBook, and the book is marked bought locally
                                            // and stored on the server.
                                            iabHelper.consumeAsync(purchaseInfo, null);
                                            int bookId = Integer.parseInt(purchaseInfo.getDeveloperPayload());

                                            booksDb.storeBookPurchasedOnGoogle(bookId);
                                            runRequestOnServer(bookId, purchaseInfo.getSku(),3);
                                        }

                                    }

                                    if (inv.hasPurchase(ADS_REMOVED)) {
                                        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                        preferences.edit().putBoolean(ADS_REMOVED, true).apply();
                                    }
                            // The subscription manager updates its own state from the same
                            // inventory.
                            subscriptionManager.onQueryInventory(inv);

                                    List<String> listOwn = new ArrayList<String>(inv.getAllOwnedSkus());
                                    for ( String sku : listOwn) {
                                        // Проверяем не забыли ли мы отослать подтверждение для данной покупки
                                        if (purchasesDB.exists(sku)){
                                            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                            preferences.edit().putBoolean(ADS_REMOVED, true).apply();
                                            continue;
                                        }

                                        final String token = inv.getPurchase(sku).getToken();
                                        // A null category means verifications started here notify
                                        // no listener and write no analytics.
                                        CategoryPurchaseConfirmListener listener = new CategoryPurchaseConfirmListener(null, sku, token);
                                        verifyPurchaseOnServer(sku, token, listener, 3);
                                    }

                            // The static test product is consumed so it can be bought again.
                            if (inv.hasPurchase(SKU_ANDROID_TEST_PURCHASE_GOOD)) {
                                iabHelper.consumeAsync(inv.getPurchase(SKU_ANDROID_TEST_PURCHASE_GOOD), null);
                            }
                                    // Every owned SKU is then recorded as bought, so the next
                                    // query skips verification for it.
                                    Iterator<String> it = inv.getAllOwnedSkus().iterator();
                                    while (it.hasNext()) {
                                        String skus = it.next();
                                        com.evsanex.billing.Purchase purchase = inv.getPurchase(skus);
                                        Log.d(LOG_TAG, "purchase: " + purchase.toString());
                                        purchasesDB.storePurchaseDataSku(inv.getPurchase(skus).getSku());
                                    }

                                    // Fired only after a successful query; a failed result
                                    // notifies nobody.
                                    fireOnInventroyObtained();
                        }
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                System.out.println("onQueryInventoryFinished exception: "+e.getMessage());
                            }
                        }
                    });
        } catch (IabHelper.IabAsyncInProgressException e) {
            System.out.println("consumePurchases exception: " + e.getMessage());
        }

    }

    /**
     * Reports a book sale with price and currency read from the price cache. Each attempt stores
     * the pending record again before the request and deletes it on success, and errors retry up
     * to the given count, so a first call with 3 allows four attempts.
     */
    private void runRequestOnPurchase(final int bookId, final String skuId, final int retries) {
        String identityValue = User.get().getIdentityValue();
        String iType = User.get().getIdentityType();
        if (identityValue == null)
        {
            identityValue = User.get().getTempUserName();
            iType = "temp_username";
        }

        final String identityType = iType;

        final Intent intent = RequestBuilder.getBookPurchaseIntentNew(context,identityValue,identityType,bookId,pricesDb.getRawPrice(skuId), pricesDb.getCurrency(skuId));
        purchasesDB.storePurchaseData(bookId,pricesDb.getRawPrice(skuId), pricesDb.getCurrency(skuId), "",identityValue,identityType);
        final RetainableResultReceiver resultReceiver;
        resultReceiver = new RetainableResultReceiver<>();

        resultReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {
            @Override
            public void onSuccess(Bundle resultData, PurchaseResponse response) {
                purchasesDB.deletePurchaseData(bookId);
            }

            @Override
            public void onError(Bundle resultData, String message) {
                if (retries > 0) {
                    runRequestOnPurchase(bookId, skuId, retries - 1);
                }
            }
        });
        intent.putExtra("resultReceiver", resultReceiver);
        context.startService(intent);
    }

    /**
     * Resends books marked bought in the store but not stored on the server, each with up to three
     * retries.
     */
    private void storeOnServer() {
        List<LocalBookInfo> bookInfoList = booksDb.fetchBooks();
        for (LocalBookInfo bookInfo : bookInfoList) {
            if (bookInfo.isPurchasedOnGoogle() && !bookInfo.isStoredOnServer()) {
                runRequestOnServer(bookInfo.getBookId(), bookInfo.getSkuId(),3);
            }
        }

    }

    /**
     * Every fire method calls all listeners one after another on the caller's thread, often a
     * billing or result callback.
     */
    private void firePurchaseFinished(FullBookInfo bookInfo) {
        for (StatusListener listener : listeners) {
            listener.bookPurchased(bookInfo);
        }
    }

    private void firePurchaseFailed(FullBookInfo bookInfo) {
        for (StatusListener listener : listeners) {
            listener.bookFailed(bookInfo);
        }
    }

    private void firePurchaseFinished(Category bookInfo) {
        for (StatusListener listener : listeners) {
            listener.categoryPurchased(bookInfo);
        }
    }

    private void firePurchaseFailed(Category category) {
        for (StatusListener listener : listeners) {
            listener.categoryFailed(category);
        }
    }

    private void firePurchaseFinished(Subscription subscription) {
        for (StatusListener listener : listeners) {
            listener.subscriptionPurchased(subscription);
        }
    }

    private void firePurchaseFailed(Subscription subscription) {
        for (StatusListener listener : listeners) {
            listener.subscriptionFailed(subscription);
        }
    }

    private void fireOnInventroyObtained() {
        for (StatusListener listener : listeners) {
            listener.inventoryObtained();
        }
    }

    private void fireAdsRemovePurchased() {
        for (StatusListener listener : listeners) {
            listener.adsPurchased();
        }
    }

    private void fireAdsPurchaseFailed() {
        for (StatusListener listener : listeners) {
            listener.adsFailed();
        }
    }

    /**
     * The resource array alternates a SKU and its integer USD value, so the index advances twice
     * per loop: "tier_a", "1", "tier_b", "3" yields (tier_a, 1) and (tier_b, 3). It must hold an
     * even number of entries.
     */
    private void parseConsumablePurchases() {
        String[] skuItems = context.getResources().getStringArray(R.array.sku_items);
        for (int i = 0; i < skuItems.length; i++) {
            String skuKey = skuItems[i];
            String value = skuItems[++i];
            int usdValue = Integer.parseInt(value);
            consumablePurchaseItems.add(new PurchaseItem(skuKey, usdValue));
        }
    }

    /**
     * Callbacks for each purchase kind's success and failure, plus the end of an inventory query.
     */
    public interface StatusListener {
        void bookPurchased(FullBookInfo purchase);

        void bookFailed(FullBookInfo purchase);

        void categoryPurchased(Category category);

        void categoryFailed(Category category);

        void subscriptionPurchased(Subscription subscriptionSku);

        void subscriptionFailed(Subscription subscriptionSku);

        void inventoryObtained();

        void adsPurchased();

        void adsFailed();
    }

    /**
     * No-op versions of every callback, so a subclass overrides only the events it needs.
     */
    public static abstract class SimpleStatusListener implements StatusListener {
        @Override
        public void bookPurchased(FullBookInfo purchase) {

        }

        @Override
        public void categoryPurchased(Category bookInfo) {

        }

        @Override
        public void categoryFailed(Category category) {

        }

        @Override
        public void bookFailed(FullBookInfo purchase) {
        }

        @Override
        public void subscriptionPurchased(Subscription subscriptionSku) {

        }

        @Override
        public void subscriptionFailed(Subscription subscriptionSku) {

        }

        @Override
        public void inventoryObtained() {

        }

        @Override
        public void adsPurchased() {
        }

        @Override
        public void adsFailed() {
        }
    }

    /**
     * Turns the server's verification answer into listener events. It is created with a null
     * category by the inventory sync, in which case only the preference write below takes effect.
     */
    private class CategoryPurchaseConfirmListener implements RetainableResultReceiver.Listener<PurchaseConfirmResponse> {
        private final Category category;
        private final String sku;
        private final String token;

        public CategoryPurchaseConfirmListener( Category category, String sku, String token) {
            this.category = category;
            this.sku = sku;
            this.token = token;
        }

        @Override
        public void onSuccess(Bundle resultData, PurchaseConfirmResponse response) {
            String result = response.getResult();
            // Only the result text "Purchased", in any letter case, counts as success; any other
            // answer, null included, is a failure.
            if ("Purchased".equalsIgnoreCase(result)) {


                SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                preferences.edit().putBoolean(ADS_REMOVED, true).apply();

                if(category!=null) {
                    firePurchaseFinished(category);
                }
            } else {
                if(category!=null) {
                    firePurchaseFailed(category);
                // Only an "Error" answer is also sent to analytics.
                if(result!=null && "Error".equalsIgnoreCase(result)){
                    trackHLCategoryFailed(category, result);
                }}
            }
        }

        @Override
        public void onError(Bundle resultData, String message) {
            // The count comes back in the result bundle; each retry passes this same listener with
            // one fewer.
            int retries = resultData.getInt(RETRIES);
            if (retries > 0) {
                verifyPurchaseOnServer(this.sku, this.token, this, retries - 1);
            }
        }
    }

    /**
     * Finishes a book purchase once the server answers: it consumes the purchase whatever the
     * answer, so the tier can be bought again, then marks the book bought or reports failure.
     */
    private class BookPurchaseConfirmListener implements RetainableResultReceiver.Listener<PurchaseConfirmResponse> {
        private final com.evsanex.billing.Purchase info;
        private final FullBookInfo bookInfo;
        private final PurchaseItem purchaseItem;

        public BookPurchaseConfirmListener(com.evsanex.billing.Purchase info, FullBookInfo bookInfo, PurchaseItem purchaseItem) {
            this.info = info;
            this.bookInfo = bookInfo;
            this.purchaseItem = purchaseItem;
        }

        @Override
        public void onSuccess(Bundle resultData, PurchaseConfirmResponse response) {

            try {
                iabHelper.consumeAsync(info, null);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }

            String result = response.getResult();
            // A confirmed purchase is marked bought locally and stored on the server before
            // listeners are told.
            if ("Purchased".equalsIgnoreCase(result)) {
                booksDb.storeBookPurchasedOnGoogle(bookInfo.getId());
                runRequestOnServer(bookInfo.getId(), purchaseItem.getSkuId(), 3);
                firePurchaseFinished(bookInfo);
            } else {
                firePurchaseFailed(bookInfo);
                if(result!=null && "Error".equalsIgnoreCase(result)){
                    trackBookPurchaseFailed(bookInfo, purchaseItem, result);
                }

            }
        }

        @Override
        public void onError(Bundle resultData, String message) {
            // Retries use the tier SKU and the original purchase token, each with one fewer retry,
            // until the count reaches 0.
            int retries = resultData.getInt(RETRIES);
            if (retries > 0) {
                verifyPurchaseOnServer(purchaseItem.getSkuId(), info.getToken(), this, retries - 1);
            }
        }
    }

    /**
     * Gives each tier's USD price to Utils.getNearestValue when a book price is matched to a tier.
     */
    private Utils.Mapper<PurchaseItem> purchaseItemMapper = new Utils.Mapper<PurchaseItem>() {
        @Override
        public int map(PurchaseItem purchaseItem) {
            return purchaseItem.getUsdPrice();
        }
    };
}
