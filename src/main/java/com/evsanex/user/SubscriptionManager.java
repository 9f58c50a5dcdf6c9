/*
 * Tracks which store subscription the user owns and the books downloaded under it. The plans come
 * from a string resource at construction; onQueryInventory then fills in prices and records the
 * owned plan, its token and its auto-renew flag, and purchaseSubscription sets the same three
 * after a successful billing flow. Each purchase is stored in purchasesDB and reported to the
 * server through a started service, and checkIfSubsDbNotEmpty sends any stored reports again.
 * Downloaded files and book ids go into a Realm database, and each FullBookInfo is written as XML
 * to app-private storage, so files can be listed for removal once a subscription lapses.
 */
package com.evsanex.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.api.model.PurchaseResponse;
import com.evsanex.billing.IabHelper;
import com.evsanex.billing.IabResult;
import com.evsanex.billing.Inventory;
import com.evsanex.billing.Purchase;
import com.evsanex.billing.SkuDetails;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.utils.AndroidUtils;
import com.evsanex.utils.IoUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Completable;
import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SubscriptionManager {

    private static final String LOG_TAG = SubscriptionManager.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final String SKU_ANDROID_TEST_PURCHASE_GOOD = "android.test.purchased";

    /**
     * Preference key set to true whenever an owned or newly bought plan is seen. fileToRemoveSync
     * uses it to tell a lapsed subscriber from a user who never subscribed.
     */
    public static final String HAD_SUBSCRIPTION = "HAD_SUBSCRIPTION";

    private final Context context;
    private final PricesDb pricesDb;
    private final List<Subscription> subscriptions = new ArrayList<>();
    private final PurchasesDB purchasesDB;

    /**
     * Stays null until onQueryInventory finds a purchase or purchaseSubscription succeeds.
     * hasSubscription reads only this field.
     */
    private Subscription ownedSubscription;
    /**
     * Set from the purchase together with ownedSubscription, and read only through
     * userHasAutoRenew.
     */
    private boolean autoRenewEnabled;
    private final SharedPreferences preferences;
    private final Realm realm;
    /**
     * Purchase token of the owned plan. downloadBook puts it into the book URL.
     */
    private String subscriptionToken;

    public SubscriptionManager(Context context, PricesDb pricesDb) {
        purchasesDB = new PurchasesDB();
        this.context = context;
        this.pricesDb = pricesDb;
        this.preferences = context.getSharedPreferences("user_subscription_prefs", Context.MODE_PRIVATE);
        Realm.init(HLApplication.get());
        // Realm instances are confined to the thread that opened them, so the Realm-backed methods
        // below must run on the thread that built this manager. A schema version above the stored
        // one makes Realm run HLRealmMigration.
        this.realm = Realm.getInstance(new RealmConfiguration.Builder()
                .schemaVersion(7)
                .migration(new HLRealmMigration())
                .name("subscription_download.db").build());
        // Runs last, after the context it reads resources through has been assigned.
        parseSubscriptions();
    }

    // Each subscription takes seven consecutive entries of the resource array.
    private void parseSubscriptions() {
        String[] subscriptionParts = context.getResources().getStringArray(R.array.subscriptions);
        for (int i = 0; i < subscriptionParts.length; i++) {
            // The loop's own i++ moves to the next group after the six ++i reads. If the array
            // length is not a multiple of seven, a read runs past the end and throws
            // ArrayIndexOutOfBoundsException. A non-numeric months or trial-period entry throws
            // NumberFormatException.
            int months = Integer.parseInt(subscriptionParts[i]);
            String sku = subscriptionParts[++i];
            String title = subscriptionParts[++i];
            String priceExplanation = subscriptionParts[++i];
            // parseBoolean gives true only for "true" in any case; any other text gives false.
            boolean trial = Boolean.parseBoolean(subscriptionParts[++i]);
            int trialPeriod = Integer.parseInt(subscriptionParts[++i]);
            String bigDesc = subscriptionParts[++i];
            subscriptions.add(new Subscription(months, sku, title, priceExplanation, trial, trialPeriod, bigDesc));
        }

    }

    /**
     * Returns the internal list itself, so callers see the prices that onQueryInventory sets
     * later.
     */
    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Copies store prices onto each plan and into pricesDb, and records ownership from any
     * purchase. When several plans are owned, the last one in resource order wins because each
     * overwrites the fields. A plan with no purchase does not reset ownedSubscription, so an
     * earlier value stays.
     */
    public void onQueryInventory(Inventory inventory) {

        for (Subscription subscription : subscriptions) {
            SkuDetails details = inventory.getSkuDetails(subscription.getSku());
            if (details != null) {
                subscription.setPrice(details.getPrice());
                subscription.setCurrency(details.getPriceCurrencyCode());
                subscription.setPriceMicros(details.getPriceAmountMicros());
                // runRequestSubscriptionOnServer later reads the raw price and currency for this
                // SKU back from pricesDb.
                pricesDb.storePrice(details.getSku(), details.getPrice(), details.getPriceCurrencyCode(), details.getPriceAmountMicros());
            }
            Purchase purchase = inventory.getPurchase(subscription.getSku());
            if (purchase != null) {
                preferences.edit().putBoolean(HAD_SUBSCRIPTION, true).apply();
                ownedSubscription = subscription;
                subscriptionToken = purchase.getToken();
                autoRenewEnabled = purchase.isAutoRenewing();
            }
        }

    }

    public boolean hasSubscription() {
        return ownedSubscription != null;
    }

    public boolean subscriptionsEnabled() {
        return context.getResources().getBoolean(R.bool.subscriptions_enabled);
    }

    private boolean userHasAutoRenew() {
        return ownedSubscription != null && autoRenewEnabled;
    }

    public Subscription getOwnedSubscription() {
        return ownedSubscription;
    }

    /**
     * With an active auto-renewing plan, that plan is left out and the rest are offered. Otherwise
     * every plan is offered, including an owned plan that does not renew. Matching uses
     * Subscription.equals.
     */
    public List<Subscription> getAvailableForBuySubscriptions() {
        List<Subscription> availableForBuySubscriptions = new ArrayList<>();
        if (!userHasAutoRenew()) {
            availableForBuySubscriptions.addAll(subscriptions);
        } else {
            for (Subscription subscription : subscriptions) {
                if (!subscription.equals(ownedSubscription)) {
                    availableForBuySubscriptions.add(subscription);
                }
            }
        }
        return availableForBuySubscriptions;
    }

    /**
     * Nothing happens until the Single is subscribed, and each subscription launches a new billing
     * flow. The Single fails with BillingPurchaseException when billing reports a failure, or with
     * IabAsyncInProgressException when the helper is already busy.
     */
    Single<Subscription> purchaseSubscription(final Activity activity, final IabHelper helper, final Subscription subscription) {
        return Single.create(new Single.OnSubscribe<Subscription>() {
            @Override
            public void call(final SingleSubscriber<? super Subscription> singleSubscriber) {
                // null means a plain purchase. When the user has a different plan on auto-renew,
                // that plan's SKU goes into the flow along with the new one. Buying the same plan
                // again also leaves the list null.
                List<String> skus = null;
                if (userHasAutoRenew()) {
                    if (!subscription.equals(ownedSubscription)) {
                        skus = new ArrayList<>();
                        skus.add(ownedSubscription.getSku());
                    }
                }
                try {
                    helper.launchPurchaseFlow(activity, subscription.getSku(), "subs",
                            skus, 12311, new IabHelper.OnIabPurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                    // On failure the owned plan, token and flag stay as they were.
                                    if (result.isFailure()) {
                                        singleSubscriber.onError(new BillingPurchaseException(result.getResponse(), result.getMessage()));
                                        return;
                                    }
                                    // State is updated before onSuccess, so subscribers already
                                    // see hasSubscription() as true. The server report starts
                                    // afterwards, and its outcome does not reach this Single.
                                    ownedSubscription = subscription;
                                    subscriptionToken = purchase.getToken();
                                    autoRenewEnabled = purchase.isAutoRenewing();
                                    singleSubscriber.onSuccess(subscription);
                                    preferences.edit().putBoolean(HAD_SUBSCRIPTION, true).apply();
                                    runRequestSubscriptionOnServer(subscription, purchase);
                                }
                            }, "");
                } catch (IabHelper.IabAsyncInProgressException e) {
                    singleSubscriber.onError(e);
                }
            }
        });
    }

    /**
     * Reports a purchase to the server through a service. A user who is not logged in has a null
     * identity value, so the device's temp username is sent instead. A copy goes into purchasesDB
     * before the request starts, so checkIfSubsDbNotEmpty can send it again until the server
     * has it.
     */
    private void runRequestSubscriptionOnServer(Subscription subscription, Purchase purchase) {
        String username = User.get().getIdentityValue();
        String usernameFiled = User.get().getIdentityType();
        if (username == null) {
            username = User.get().getTempUserName();
            usernameFiled = "temp_username";
        }
        // Locale.ENGLISH keeps the digits ASCII on any device locale. The time uses the device's
        // default time zone; for example, a purchase time of 0 ms in a UTC zone gives "1970-01-01
        // 00:00:00".
        final String dateSold = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(purchase.getPurchaseTime()));
        // The price and currency come from pricesDb, so onQueryInventory must have stored them for
        // this SKU.
        purchasesDB.storePurchaseSubscriptionData(subscription.getSku(), dateSold, pricesDb.getRawPrice(subscription.getSku()), pricesDb.getCurrency(subscription.getSku()), AndroidUtils.getPackageVersion(context), username, usernameFiled, AndroidUtils.getCurrentLanguageId(), purchase.getToken(), AndroidUtils.getCurrentCountry(), subscription.getMonths());
        Intent intent = RequestBuilder.getPurchaseSubscriptionIntentNew(context,
                username,
                usernameFiled,
                purchase.getToken(), pricesDb.getRawPrice(subscription.getSku()), pricesDb.getCurrency(subscription.getSku()), dateSold, subscription.getMonths());
        RetainableResultReceiver<PurchaseResponse> receiver = new RetainableResultReceiver<>();
        receiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {
            @Override
            public void onError(Bundle request, String error) {

            }

            @Override
            public void onSuccess(Bundle request, PurchaseResponse value) {
                // The delete is keyed by SKU, so it removes the stored report for this plan.
                purchasesDB.deletePurchaseSubscriptionData(subscription.getSku());
            }
        });
        // The receiver travels inside the intent, and its listener runs when the service answers.
        intent.putExtra("resultReceiver", receiver);
        context.startService(intent);
    }

    /**
     * Throws IllegalStateException unless a plan is owned. The path and book id are recorded
     * before the download is queued, so they are listed even if the download never finishes.
     */
    public void downloadBook(DownloadServiceHelper downloadHelper, FullBookInfo bookInfo, DownloadModule module, String locale) {
        if (!hasSubscription()) {
            throw new IllegalStateException("Use this method only if user has Subscription.");
        }
        storeDownloadedFile(bookInfo, module.getFileForOpen().getAbsolutePath());
        downloadHelper.addPriorityDownload(module, RequestBuilder.constructBookUrlForSubscription(context, User.get(), bookInfo.getId(), locale, subscriptionToken));
    }

    /**
     * Active subscription gives an empty list, and a user who never subscribed also gets an empty
     * list. Only a lapsed subscriber gets every recorded DownloadedFile. The result is a live
     * Realm query result on this manager's Realm; clearFilesToRemove empties those rows.
     */
    public List<DownloadedFile> fileToRemoveSync() {
        if (hasSubscription()) {
            return new ArrayList<>();
        }
        if (!preferences.getBoolean(HAD_SUBSCRIPTION, false)) {
            return new ArrayList<>();
        }
        return realm.where(DownloadedFile.class).findAll();
    }

    /**
     * Deletes every SubscriptionBook row in one transaction. DownloadedFile rows and the XML files
     * stay.
     */
    public void clearSubscriptionBooksDb() {
        realm.beginTransaction();
        realm.delete(SubscriptionBook.class);
        realm.commitTransaction();
    }

    public boolean bookWasDownloadedAsSubscription(int id) {
        return realm.where(SubscriptionBook.class).equalTo("id", id).findFirst() != null;
    }

    public List<SubscriptionBook> subscriptionBooks() {
        return realm.where(SubscriptionBook.class).findAll();
    }

    /**
     * Looks up the path and the book id first, so repeated downloads add no duplicate rows; each
     * insert runs in its own transaction. The XML is written on the io scheduler, so this method
     * returns before the file exists, and neither completion nor errors reach the caller.
     */
    private void storeDownloadedFile(final FullBookInfo bookInfo, String fileForOpen) {
        DownloadedFile file = realm.where(DownloadedFile.class).equalTo("path", fileForOpen).findFirst();
        if (file == null) {
            realm.beginTransaction();
            realm.createObject(DownloadedFile.class).setPath(fileForOpen);
            realm.commitTransaction();
        }
        SubscriptionBook book = realm.where(SubscriptionBook.class).equalTo("id", bookInfo.getId()).findFirst();
        if (book == null) {
            realm.beginTransaction();
            realm.createObject(SubscriptionBook.class).setId(bookInfo.getId());
            realm.commitTransaction();
        }
        Completable.fromAction(new Action0() {
            @Override
            public void call() {
                // This permission set must stay the same as in loadSubscriptionBookInfo. A type
                // written here but not allowed there cannot be read back. Only null, primitives,
                // collections and com.evsanex types are allowed.
                XStream xStream = new XStream(new PureJavaReflectionProvider());
                xStream.addPermission(NoTypePermission.NONE);
                xStream.addPermission(NullPermission.NULL);
                xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
                xStream.allowTypeHierarchy(Collection.class);
                xStream.allowTypesByWildcard(new String[]{
                        "com.evsanex.**"
                });
                xStream.processAnnotations(FullBookInfo.class);
                xStream.ignoreUnknownElements();
                String output = xStream.toXML(bookInfo);
                // The file is named after the book id, for example 42.xml for id 42, in the
                // private "full_book_info" directory; loadSubscriptionBookInfo reads the same
                // path.
                IoUtils.writeToFile(new File(HLApplication.get().getDir("full_book_info", Context.MODE_PRIVATE), bookInfo.getId() + ".xml"), output);
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Action0() {
            @Override
            public void call() {

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

            }
        });

    }

    /**
     * Clears every DownloadedFile row, which empties the list fileToRemoveSync returns.
     */
    public void clearFilesToRemove() {
        realm.beginTransaction();
        realm.delete(DownloadedFile.class);
        realm.commitTransaction();
    }

    /**
     * Reads back the XML that storeDownloadedFile wrote for this id, on the calling thread.
     * XStream throws if the file is missing or its content does not fit the allowed types.
     */
    public FullBookInfo loadSubscriptionBookInfo(int id) {
        XStream xStream = new XStream(new PureJavaReflectionProvider());
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.allowTypeHierarchy(Collection.class);
        xStream.allowTypesByWildcard(new String[]{
                "com.evsanex.**"
        });
        xStream.ignoreUnknownElements();
        xStream.processAnnotations(FullBookInfo.class);
        return (FullBookInfo) xStream.fromXML(new File(HLApplication.get()
                .getDir("full_book_info", Context.MODE_PRIVATE), id + ".xml"));
    }

    /**
     * A SubscriptionBook row with this id must exist; otherwise findFirst gives null and the call
     * throws inside the open transaction. The XML file and the DownloadedFile rows are left as
     * they are.
     */
    public void bookWasRemoved(FullBookInfo bookInfo) {
        realm.beginTransaction();
        realm.where(SubscriptionBook.class).equalTo("id", bookInfo.getId()).findFirst().deleteFromRealm();
        realm.commitTransaction();
    }


    /**
     * Sends every stored purchase report again, each with its own receiver; a null or empty result
     * sends nothing. A successful reply deletes the stored entry for that item's SKU, and a failed
     * reply leaves it for the next call.
     */
    public void checkIfSubsDbNotEmpty() {
        List<SubscriptionPurchaseData> data = purchasesDB.checkIfPurchasesSubsDbNotEmpty();
        if (data != null && data.size() > 0) {
            Intent intent = null;
            for (SubscriptionPurchaseData item : data) {
                intent = RequestBuilder.getPurchaseSubscriptionIntentNew(context,
                        item.getUsername(),
                        item.getUsernameField(),
                        item.getReceiptData(), item.getPrice(), item.getCurrencyId(), item.getSoldAt(), item.getMonths());
                RetainableResultReceiver<PurchaseResponse> receiver = new RetainableResultReceiver<>();
                receiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {
                    @Override
                    public void onError(Bundle request, String error) {

                    }

                    @Override
                    public void onSuccess(Bundle request, PurchaseResponse value) {
                        purchasesDB.deletePurchaseSubscriptionData(item.getSku());
                    }
                });
                intent.putExtra("resultReceiver", receiver);
                context.startService(intent);
            }
        }
    }
}
