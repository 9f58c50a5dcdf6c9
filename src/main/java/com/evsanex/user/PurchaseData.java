/*
 * Realm row for one bought book, created by PurchasesDB.storePurchaseData with at most one row per
 * bookId from that method. Columns match migration step 6, and usernameField is reached through
 * getUserField and setUserField.
 */
package com.evsanex.user;

import io.realm.RealmObject;

public class PurchaseData extends RealmObject{

    private String sku;
    /**
     * The key PurchasesDB searches, inserts and deletes by. PurchasesDB leaves sku unset.
     */
    private int bookId;
    private double price;
    private int currencyId;
    private String version;
    private String user;
    private String usernameField;
    private String platformId; //2

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getUserField() {
        return usernameField;
    }

    public void setUserField(String usernameField) {
        this.usernameField = usernameField;
    }


    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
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
}
