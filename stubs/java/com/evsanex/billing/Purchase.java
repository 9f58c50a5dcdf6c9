/*
 * Stand-in for the Google Play billing client's purchase record (see IabHelper), answering unpaid:
 * only a test-enabled purchase flow or a test creates one.
 */
package com.evsanex.billing;

public class Purchase {

    private final String itemType;
    private final String sku;
    private final String token;
    private final long purchaseTime;
    private final String developerPayload;
    private final boolean autoRenewing;

    /**
     * Takes its fields directly, unlike the IabHelper sample's Purchase, which parses them from
     * the store's JSON and keeps the signature.
     */
    Purchase(String itemType, String sku, String token, long purchaseTime, String developerPayload,
             boolean autoRenewing) {
        this.itemType = itemType;
        this.sku = sku;
        this.token = token;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
        this.autoRenewing = autoRenewing;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "): sku " + sku + ", time " + purchaseTime
                + ", payload " + developerPayload;
    }
}
