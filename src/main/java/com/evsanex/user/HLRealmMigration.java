/*
 * Upgrades an older on-disk Realm schema to the current one, one version step at a time. Each
 * if-block handles one version: it adds classes or fields, then bumps oldVersion so the next block
 * runs in the same call. For example, a file at version 3 passes through steps 3, 4, 5 and 6 in
 * order. PricesDb and PurchasesDB both pass this migration with schema version 7, so prices.db and
 * purchases.db are upgraded by the same steps. The field names declared here must match the
 * private field names of the model classes.
 */
package com.evsanex.user;

import com.evsanex.hlscreens.downloadall.CategoryWrapper;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class HLRealmMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        RealmSchema realmSchema = realm.getSchema();

        // Step 0 to 1 adds PriceItem with its first two columns. The contains check skips creation
        // when the file already has that class.
        if (oldVersion == 0) {

            if (!realmSchema.contains(PriceItem.class.getSimpleName())){
                realmSchema.create(PriceItem.class.getSimpleName())
                        .addField("sku", String.class)
                        .addField("price", String.class);
            }
            // Incrementing instead of returning lets a file several versions behind take every
            // later step in order. Without it, only one step would run per migration.
            oldVersion++;
        }
        if (oldVersion == 1) {

            if (!realmSchema.contains(CategoryWrapper.class.getSimpleName())){
               realmSchema.create(CategoryWrapper.class.getSimpleName())
                        .addField("categoryId", String.class)
                        .addField("sectionId", String.class)
                        .addField("lang", String.class);
            }
            oldVersion++;
        }
        // Step 2 to 3 extends the CategoryWrapper class from step 1. It has no contains guard, so
        // it expects that class to be in the schema already.
        if  (oldVersion == 2){
            realmSchema.get(CategoryWrapper.class.getSimpleName())
                    .addField("restored", boolean.class);
            oldVersion++;
        }
        if (oldVersion == 3) {

            if (!realmSchema.contains(DownloadedFile.class.getSimpleName())){
                realmSchema.create(DownloadedFile.class.getSimpleName())
                        .addField("path", String.class);
            }
            oldVersion++;
        }
        if (oldVersion == 4) {

            if (!realmSchema.contains(SubscriptionBook.class.getSimpleName())){
                realmSchema.create(SubscriptionBook.class.getSimpleName())
                        .addField("id", int.class);
            }
            oldVersion++;
        }
        // Step 5 to 6 adds the currency code and micros amount that PricesDb formats. The text
        // price column from step 0 stays in place.
        if (oldVersion == 5) {

            realmSchema.get(PriceItem.class.getSimpleName())
                    .addField("currency", String.class)
                    .addField("micros", long.class);
            oldVersion++;
        }
        // Step 6 to 7 is the last step and adds the three purchase-record classes used by
        // PurchasesDB. Nothing follows it, so oldVersion is not bumped.
        if (oldVersion == 6) {
            if (!realmSchema.contains(PurchaseData.class.getSimpleName())){
                realmSchema.create(PurchaseData.class.getSimpleName())
                        .addField("sku", String.class)
                        .addField("bookId", int.class)
                        .addField("price", double.class)
                        .addField("currencyId", int.class)
                        .addField("version", String.class)
                        .addField("user", String.class)
                        .addField("usernameField", String.class)
                        .addField("platformId", String.class);
            }

            if (!realmSchema.contains(PurchaseBundleData.class.getSimpleName())){
                realmSchema.create(PurchaseBundleData.class.getSimpleName())
                        .addField("sku", String.class)
                        .addField("inAppPurchaseId", String.class)
                        .addField("soldAt", String.class)
                        .addField("price", double.class)
                        .addField("currencyId", int.class)
                        .addField("version", String.class)
                        .addField("user", String.class)
                        .addField("usernameField", String.class)
                        .addField("platformId", String.class)
                        .addField("info", String.class)
                        .addField("languageId", String.class);
            }

            if (!realmSchema.contains(SubscriptionPurchaseData.class.getSimpleName())){
                realmSchema.create(SubscriptionPurchaseData.class.getSimpleName())
                        .addField("sku", String.class)
                        .addField("soldAt", String.class)
                        .addField("price", double.class)
                        .addField("currencyId", int.class)
                        .addField("version", String.class)
                        .addField("username", String.class)
                        .addField("usernameField", String.class)
                        .addField("platformId", String.class)
                        .addField("languageId", String.class)
                        .addField("receiptData", String.class)
                        .addField("months", int.class)
                        .addField("country", String.class);
            }
        }
    }

    /**
     * A constant hash and type-only equality make every HLRealmMigration equal to every other.
     * Configurations built with fresh instances therefore compare equal when Realm opens the same
     * file again with a new configuration.
     */
    @Override
    public int hashCode() {
        return 37;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof HLRealmMigration);
    }
}
