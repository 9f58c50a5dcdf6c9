/*
 * Records purchases of books, bundles and subscriptions in a Realm file named purchases.db. Each
 * store method looks up a row by its key and creates one inside a transaction only if none exists,
 * then logs every stored row of that type. No method here changes an existing row. The key is
 * bookId for PurchaseData, inAppPurchaseId for PurchaseBundleData, and sku for
 * SubscriptionPurchaseData and Purchase; the exists and delete methods use the same keys. The
 * check methods return all rows of one type for the caller to inspect.
 */
package com.evsanex.user;

import android.util.Log;

import com.evsanex.HLApplication;
import com.evsanex.utils.AndroidUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.List;

public class PurchasesDB {
    private static final String LOG_TAG = PurchasesDB.class.getSimpleName();
    private final Realm realm;

    /**
     * Same schema version and migration as PricesDb, but a separate file name.
     */
    public PurchasesDB() {

        Realm.init(HLApplication.get());
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(7)
                .migration(new HLRealmMigration())
                .name("purchases.db")
                .build();
        realm = Realm.getInstance(config);
    }

    /**
     * True when any Purchase row has this sku; the result is also logged.
     */
    public boolean exists(String sku) {

        Purchase purchase = realm.where(Purchase.class)
                .equalTo("sku", sku)
                .findFirst();
        if (purchase != null) {
            Log.d("Purchases", sku + " is purchased");
        } else {
            Log.d("Purchases", sku + " not purchased");
        }

        return purchase != null;
    }

    /**
     * Matches the argument against inAppPurchaseId, the column the bundle store methods fill from
     * their sku argument.
     */
    public boolean existsBundle(String sku) {

        PurchaseBundleData purchase = realm.where(PurchaseBundleData.class)
                .equalTo("inAppPurchaseId", sku)
                .findFirst();

        if (purchase != null) {
            Log.d("Purchases bundle", sku + " is purchased");
        } else {
            Log.d("Purchases bundle", sku + " not purchased");
        }

        return purchase != null;
    }

    /**
     * Stores a bundle row holding only inAppPurchaseId, and every other column keeps Realm's
     * default. The transaction is committed even when the row already exists and nothing is
     * written.
     */
    public void storePurchaseDataSku(String sku) {

        PurchaseBundleData value = realm.where(PurchaseBundleData.class)
                .equalTo("inAppPurchaseId", sku)
                .findFirst();

        realm.beginTransaction();
        if (value == null) {
            PurchaseBundleData data = realm.createObject(PurchaseBundleData.class);

            data.setInAppPurchaseId(sku);


        }
        realm.commitTransaction();

        List<PurchaseBundleData> purchases = realm.where(PurchaseBundleData.class)
                .findAll();

        for (PurchaseBundleData purchase : purchases) {
            Log.d("Purchases", "stored purchase bundle" + purchase.getInAppPurchaseId());
        }
    }


    /**
     * Deduplicates on bookId alone, so a second call for the same book keeps the first price and
     * user. sku is not set here, and platformId is always the string "2".
     */
    public void storePurchaseData(int bookId, double price, int currencyId, String version, String userName, String userField) {

        PurchaseData value = realm.where(PurchaseData.class)
                .equalTo("bookId", bookId)
                .findFirst();

        realm.beginTransaction();
        if (value == null) {
            PurchaseData data = realm.createObject(PurchaseData.class);

            data.setBookId(bookId);
            data.setPrice(price);
            data.setCurrencyId(currencyId);
            data.setVersion(version);
            data.setUser(userName);
            data.setPlatformId(String.valueOf(2));
            data.setUserField(userField);

        }
        realm.commitTransaction();

        List<PurchaseData> purchases = realm.where(PurchaseData.class)
                .findAll();

        for (PurchaseData purchase : purchases) {
            Log.d("Purchases", "stored purchase " + purchase.getBookId());
        }
    }

    /**
     * Keyed by sku. All eleven arguments are copied into a new row only when no row with that sku
     * exists.
     */
    public void storePurchaseSubscriptionData(String sku, String soldAt, double price, int currencyId, String version, String username, String usernameField,
                                              String languageId, String receiptData, String country, int months) {

        SubscriptionPurchaseData value = realm.where(SubscriptionPurchaseData.class)
                .equalTo("sku", sku)
                .findFirst();

        realm.beginTransaction();
        if (value == null) {
            SubscriptionPurchaseData data = realm.createObject(SubscriptionPurchaseData.class);

            data.setSku(sku);
            data.setSoldAt(soldAt);
            data.setPrice(price);
            data.setCurrencyId(currencyId);
            data.setVersion(version);
            data.setUsername(username);
            data.setPlatformId(String.valueOf(2));
            data.setLanguageId(languageId);
            data.setCountry(country);
            data.setUsernameField(usernameField);
            data.setMonths(months);
            data.setReceiptData(receiptData);
        }
        realm.commitTransaction();

        List<SubscriptionPurchaseData> purchases = realm.where(SubscriptionPurchaseData.class)
                .findAll();

        Log.d("Purchases", "all purchases");
        for (SubscriptionPurchaseData purchase : purchases) {
            Log.d("Purchases", "stored purchase sub" + purchase.getSku());
        }
    }

    /**
     * Uses the same bundle key as storePurchaseDataSku, so a row created there stops this call
     * from filling in soldAt, price and the rest. The language id is read from AndroidUtils at
     * store time, not passed in.
     */
    public void storePurchaseBundleData(String sku, String soldAt, double price, int currencyId, String info,
                                        String version, String userName, String userField) {

        PurchaseBundleData value = realm.where(PurchaseBundleData.class)
                .equalTo("inAppPurchaseId", sku)
                .findFirst();

        realm.beginTransaction();
        if (value == null) {
            PurchaseBundleData data = realm.createObject(PurchaseBundleData.class);

            data.setInAppPurchaseId(sku);
            data.setSoldAt(soldAt);
            data.setPrice(price);
            data.setCurrencyId(currencyId);
            data.setUserField(userField);
            data.setVersion(version);
            data.setUser(userName);
            data.setPlatformId(String.valueOf(2));
            data.setLanguageId(AndroidUtils.getCurrentLanguageId());
            data.setInfo(info);
        }
        realm.commitTransaction();

        List<PurchaseBundleData> purchases = realm.where(PurchaseBundleData.class)
                .findAll();

        Log.d("PurchasesBundle", "all purchases bundle");
        for (PurchaseBundleData purchase : purchases) {
            Log.d("PurchasesBundle", "stored purchase " + purchase.getSku());
        }
    }

    /**
     * Deletes the first row with this bookId, and the transaction opens only when one is found, so
     * an unknown id does nothing. The store methods here never add a duplicate bookId, so this
     * normally removes the only match.
     */
    public void deletePurchaseData(int bookId) {

        PurchaseData value = realm.where(PurchaseData.class)
                .equalTo("bookId", bookId)
                .findFirst();

        if (value != null) {
            realm.beginTransaction();
            value.deleteFromRealm();;
            realm.commitTransaction();
        }
    }

    public void deletePurchaseSubscriptionData(final String sku) {

        SubscriptionPurchaseData value = realm.where(SubscriptionPurchaseData.class)
                .equalTo("sku", sku)
                .findFirst();

        if (value != null) {
            realm.beginTransaction();
            value.deleteFromRealm();;
            realm.commitTransaction();
        }
    }

    public void deletePurchaseBundleData(final String sku) {

        PurchaseBundleData value = realm.where(PurchaseBundleData.class)
                .equalTo("inAppPurchaseId", sku)
                .findFirst();

        if (value != null) {
            realm.beginTransaction();
            value.deleteFromRealm();
            realm.commitTransaction();
        }
    }

    /**
     * Returns the live query result of all rows rather than a boolean. It is empty, not null, when
     * no rows are stored, so callers test its size.
     */
    List<PurchaseData> checkIfPurchasesDbNotEmpty() {

        return realm.where(PurchaseData.class)
                .findAll();
    }

    List<PurchaseBundleData> checkIfPurchasesBundleDbNotEmpty() {

        return realm.where(PurchaseBundleData.class)
                .findAll();
    }


    List<SubscriptionPurchaseData> checkIfPurchasesSubsDbNotEmpty() {

        return realm.where(SubscriptionPurchaseData.class)
                .findAll();
    }
}
