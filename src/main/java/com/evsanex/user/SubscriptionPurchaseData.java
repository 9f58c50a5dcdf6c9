/*
 * A Realm model for one subscription purchase report to the server: plan SKU, months, sale time,
 * price, currency, app version, user identity, language, country and receipt. Each public getter
 * and setter goes through a realmGet$ or realmSet$ method of the generated proxy interface. When
 * Realm manages the object, its proxy subclass overrides those accessors to read and write the
 * database. An unmanaged instance just uses the plain fields below.
 */
package com.evsanex.user;

import io.realm.RealmObject;
import io.realm.com_evsanex_user_SubscriptionPurchaseDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class SubscriptionPurchaseData extends RealmObject
        implements com_evsanex_user_SubscriptionPurchaseDataRealmProxyInterface {
    private int months;
    /**
     * Name of the identity field, such as the login identity type or "temp_username", sent
     * alongside username.
     */
    private String usernameField;
    /**
     * deletePurchaseSubscriptionData removes stored reports by this value once the server confirms
     * one.
     */
    private String sku;
    /**
     * Sale time text; checkIfSubsDbNotEmpty sends it back as the sold-at value.
     */
    private String soldAt;
    /**
     * Raw price sent to the server when the report is resent.
     */
    private double price;
    /**
     * Sent as the currency argument when the report is resent.
     */
    private int currencyId;
    private String version;
    private String username;
    private String platformId;
    private String languageId;
    /**
     * Sent as the purchase token when checkIfSubsDbNotEmpty resends the report.
     */
    private String receiptData;
    private String country;

    /**
     * A proxy instance needs its Realm object context injected at construction; a plain instance
     * skips this.
     */
    public SubscriptionPurchaseData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * All public accessors below delegate to the realm-prefixed methods, so the same calls work on
     * both managed and unmanaged objects.
     */
    public int getMonths() {
        return realmGet$months();
    }

    public void setMonths(int months) {
        realmSet$months(months);
    }

    public String getUsernameField() {
        return realmGet$usernameField();
    }

    public void setUsernameField(String usernameField) {
        realmSet$usernameField(usernameField);
    }

    public String getSku() {
        return realmGet$sku();
    }

    public void setSku(String sku) {
        realmSet$sku(sku);
    }

    public String getSoldAt() {
        return realmGet$soldAt();
    }

    public void setSoldAt(String soldAt) {
        realmSet$soldAt(soldAt);
    }

    public double getPrice() {
        return realmGet$price();
    }

    public void setPrice(double price) {
        realmSet$price(price);
    }

    public int getCurrencyId() {
        return realmGet$currencyId();
    }

    public void setCurrencyId(int currencyId) {
        realmSet$currencyId(currencyId);
    }

    public String getVersion() {
        return realmGet$version();
    }

    public void setVersion(String version) {
        realmSet$version(version);
    }

    public String getUsername() {
        return realmGet$username();
    }

    public void setUsername(String username) {
        realmSet$username(username);
    }

    public String getPlatformId() {
        return realmGet$platformId();
    }

    public void setPlatformId(String platformId) {
        realmSet$platformId(platformId);
    }

    public String getLanguageId() {
        return realmGet$languageId();
    }

    public void setLanguageId(String languageId) {
        realmSet$languageId(languageId);
    }

    public String getReceiptData() {
        return realmGet$receiptData();
    }

    public void setReceiptData(String receiptData) {
        realmSet$receiptData(receiptData);
    }

    public String getCountry() {
        return realmGet$country();
    }

    public void setCountry(String country) {
        realmSet$country(country);
    }

    /**
     * Field reads used by an unmanaged object; a managed proxy overrides each of these to read
     * from the database.
     */
    @Override
    public String realmGet$country() {
        return country;
    }

    @Override
    public int realmGet$currencyId() {
        return currencyId;
    }

    @Override
    public String realmGet$languageId() {
        return languageId;
    }

    @Override
    public int realmGet$months() {
        return months;
    }

    @Override
    public String realmGet$platformId() {
        return platformId;
    }

    @Override
    public double realmGet$price() {
        return price;
    }

    @Override
    public String realmGet$receiptData() {
        return receiptData;
    }

    @Override
    public String realmGet$sku() {
        return sku;
    }

    @Override
    public String realmGet$soldAt() {
        return soldAt;
    }

    @Override
    public String realmGet$username() {
        return username;
    }

    @Override
    public String realmGet$usernameField() {
        return usernameField;
    }

    @Override
    public String realmGet$version() {
        return version;
    }

    /**
     * Field writes for an unmanaged object; on a managed proxy the override writes to the
     * database, which needs an open write transaction.
     */
    @Override
    public void realmSet$country(String country) {
        this.country = country;
    }

    @Override
    public void realmSet$currencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    @Override
    public void realmSet$languageId(String languageId) {
        this.languageId = languageId;
    }

    @Override
    public void realmSet$months(int months) {
        this.months = months;
    }

    @Override
    public void realmSet$platformId(String platformId) {
        this.platformId = platformId;
    }

    @Override
    public void realmSet$price(double price) {
        this.price = price;
    }

    @Override
    public void realmSet$receiptData(String receiptData) {
        this.receiptData = receiptData;
    }

    @Override
    public void realmSet$sku(String sku) {
        this.sku = sku;
    }

    @Override
    public void realmSet$soldAt(String soldAt) {
        this.soldAt = soldAt;
    }

    @Override
    public void realmSet$username(String username) {
        this.username = username;
    }

    @Override
    public void realmSet$usernameField(String usernameField) {
        this.usernameField = usernameField;
    }

    @Override
    public void realmSet$version(String version) {
        this.version = version;
    }
}
