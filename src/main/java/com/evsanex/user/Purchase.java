/*
 * Realm record marking one purchased SKU, which PurchasesDB.exists looks up.
 */
package com.evsanex.user;

import io.realm.RealmObject;

public class Purchase extends RealmObject {

    private String sku;

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
