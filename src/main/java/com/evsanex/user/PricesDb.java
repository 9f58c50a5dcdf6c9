/*
 * Caches store prices per SKU in a Realm file named prices.db and answers price lookups from it.
 * storePrice keeps one PriceItem per SKU. The getters find the first row with that SKU and derive
 * a display string, a currency code number or a plain amount from its micros. A timestamp in
 * default SharedPreferences records the last refresh; callers test it with lastUpdateOverOneDay
 * and reset it with setLastUpdatedDate.
 */
package com.evsanex.user;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evsanex.HLApplication;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Date;

public class PricesDb {

    private final Realm realm;
    public final static String TIERS_LAST_UPDATED_DATE = "tiersLastUpdatedDate";


    public PricesDb() {

        Realm.init(HLApplication.get());
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(7)
                .migration(new HLRealmMigration())
                .name("prices.db")
                .build();
        realm = Realm.getInstance(config);
    }

    /**
     * Upsert keyed by sku. The lookup runs before the transaction, a missing row is created inside
     * it, and price, currency and micros are overwritten either way.
     */
    public void storePrice(String sku, String price, String currency, long micros) {

        PriceItem item = realm
                .where(PriceItem.class)
                .equalTo("sku", sku)
                .findFirst();
        realm.beginTransaction();
        if (item == null) {
            item = realm.createObject(PriceItem.class);
            item.setSku(sku);
        }

        item.setPrice(price);
        item.setCurrency(currency);
        item.setMicros(micros);

        realm.commitTransaction();
    }

    public String getPrice(String sku) {

        PriceItem item = realm
                .where(PriceItem.class)
                .equalTo("sku", sku)
                .findFirst();

        if (item == null) {
            return "";
        }

        // Micros are millionths of the currency unit, so currency USD with 1990000 micros gives
        // "USD 1.99". The decimal separator follows the default locale. An unknown SKU returns an
        // empty string.
        return item.getCurrency() + " " + String.format("%.2f", item.getMicros()/1000000D);
    }

    public int getCurrency(String sku) {

        PriceItem item = realm
                .where(PriceItem.class)
                .equalTo("sku", sku)
                .findFirst();

        // An unknown SKU and any unlisted currency code both map to 0.
        int result = 0;
        if (item == null) {
            return result;
        }
        switch (item.getCurrency()) {
            case "RUB":
                result = 3;
                break;
            case "UAH":
                result = 1;
                break;
            case "USD":
                result = 2;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    public double getRawPrice(String sku) {

        PriceItem item = realm
                .where(PriceItem.class)
                .equalTo("sku", sku)
                .findFirst();

        if (item == null) {
            return 0D;
        }

        return item.getMicros()/1000000D;
    }

    public boolean isEmpty() {
        return realm.where(PriceItem.class).count() == 0;
    }

    public boolean lastUpdateOverOneDay() {

        Date date = new Date();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(HLApplication.get());
        // A missing key reads as 0, the epoch, so the check returns true before the first
        // setLastUpdatedDate.
        Date storedDate = new Date(sharedPref.getLong(TIERS_LAST_UPDATED_DATE, 0));
        long diff = date.getTime() - storedDate.getTime();
        // 86400000 ms is 24 hours. A gap of exactly 24 hours still counts as fresh.
        return diff > 86400000;
    }

    public void setLastUpdatedDate() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(HLApplication.get());
        Date date = new Date();
        sharedPref.edit().putLong(TIERS_LAST_UPDATED_DATE, date.getTime()).apply();
    }
}
