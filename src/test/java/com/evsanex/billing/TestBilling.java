package com.evsanex.billing;

/** Among the tests alone: sets the billing stand-in to paid, or back to unpaid. */
public final class TestBilling {
    private TestBilling() {
    }

    /** Purchase flows succeed from now on, as a user who pays. */
    public static void setPaid() {
        IabHelper.paid = true;
    }

    /** The store's price for a SKU, as Google Play would give it in the inventory. */
    public static void addPrice(String sku, String price, long priceAmountMicros) {
        IabHelper.store.addSkuDetails(new SkuDetails(sku, price, "USD", priceAmountMicros));
    }

    public static void reset() {
        IabHelper.paid = false;
        IabHelper.store = new Inventory();
    }
}
