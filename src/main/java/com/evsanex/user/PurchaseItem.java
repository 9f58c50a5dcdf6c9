package com.evsanex.user;

/**
 * Consumable in-app product of R.array.sku_items with its USD value, which a book price is matched
 * against.
 */
public class PurchaseItem {

    private final String skuId;
    private final int usdPrice;

    public PurchaseItem(String skuId, int usdPrice) {
        this.skuId = skuId;
        this.usdPrice = usdPrice;
    }

    public String getSkuId() {
        return skuId;
    }

    public int getUsdPrice() {
        return usdPrice;
    }
}
