/*
 * Realm row caching one store price per SKU, written and read by PricesDb. price holds the store's
 * text, while currency and micros, added by migration step 5, hold the code and the amount in
 * millionths used for formatted output.
 */
package com.evsanex.user;

import io.realm.RealmObject;

public class PriceItem  extends RealmObject {

    private String sku;
    private String price;
    private String currency;
    private long micros;

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setMicros(long micros) {
        this.micros = micros;
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    public String getCurrency() {
        return currency;
    }

    public long getMicros() {
        return micros;
    }
}
