/*
 * Realm row for one bought bundle, created by PurchasesDB and found by its inAppPurchaseId rather
 * than its sku. Its columns match those HLRealmMigration step 6 declares. The usernameField column
 * is read and written through getUserField and setUserField.
 */
package com.evsanex.user;

import io.realm.RealmObject;

public class PurchaseBundleData extends RealmObject{
    private String sku;
    /**
     * Key column for PurchasesDB lookups, inserts and deletes. Its store methods fill it from
     * their sku arguments.
     */
    private String inAppPurchaseId;
    private String soldAt;
    private double price;
    private int currencyId;
    /**
     * Copied unchanged from the info argument of storePurchaseBundleData.
     */
    private String info;
    private String version;
    private String user;
    private String usernameField;
    private String platformId; //2
    private String languageId;

    public String getUserField() {
        return usernameField;
    }

    public void setUserField(String usernameField) {
        this.usernameField = usernameField;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getInAppPurchaseId() {
        return inAppPurchaseId;
    }

    public void setInAppPurchaseId(String inAppPurchaseId) {
        this.inAppPurchaseId = inAppPurchaseId;
    }

    public String getSoldAt() {
        return soldAt;
    }

    public void setSoldAt(String soldAt) {
        this.soldAt = soldAt;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public String getLanguageId() {
        return languageId;
    }

    public void setLanguageId(String languageId) {
        this.languageId = languageId;
    }
}
