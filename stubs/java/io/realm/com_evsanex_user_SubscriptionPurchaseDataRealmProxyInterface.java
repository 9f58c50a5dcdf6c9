/*
 * Stand-in for the accessor interface that Realm Java's annotation processor generates for
 * com.evsanex.user.SubscriptionPurchaseData (see Realm in this package). Its model implements
 * these on its own fields, which this stand-in stores as they are.
 */
package io.realm;

public interface com_evsanex_user_SubscriptionPurchaseDataRealmProxyInterface {

    String realmGet$country();

    int realmGet$currencyId();

    String realmGet$languageId();

    int realmGet$months();

    String realmGet$platformId();

    double realmGet$price();

    String realmGet$receiptData();

    String realmGet$sku();

    String realmGet$soldAt();

    String realmGet$username();

    String realmGet$usernameField();

    String realmGet$version();

    void realmSet$country(String country);

    void realmSet$currencyId(int currencyId);

    void realmSet$languageId(String languageId);

    void realmSet$months(int months);

    void realmSet$platformId(String platformId);

    void realmSet$price(double price);

    void realmSet$receiptData(String receiptData);

    void realmSet$sku(String sku);

    void realmSet$soldAt(String soldAt);

    void realmSet$username(String username);

    void realmSet$usernameField(String usernameField);

    void realmSet$version(String version);
}
