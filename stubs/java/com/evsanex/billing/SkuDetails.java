/*
 * Stand-in for the Google Play billing client's product details (see IabHelper, which answers
 * unpaid): a product of the stand-in's list and its price, only the fields the app reads.
 */
package com.evsanex.billing;

public class SkuDetails {

    private final String sku;
    private final String price;
    private final String priceCurrencyCode;
    private final long priceAmountMicros;

    SkuDetails(String sku, String price, String priceCurrencyCode, long priceAmountMicros) {
        this.sku = sku;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
