package com.evsanex.user;

/**
 * One subscription plan of R.array.subscriptions. Price, currency and micros are unknown (null,
 * null, 0) until the store's SkuDetails for the sku arrive.
 */
public class Subscription {

    private final int months;
    private final String sku;
    private final String title;
    private final String priceExplanation;
    private final boolean trial;
    private final int trialPeriod;
    private final String bigDesc;
    private String price;
    private String currency;
    private long priceMicros;

    /**
     * @param priceExplanation shown after the full price, e.g. "for 3 months"
     * @param trialPeriod      length of the free trial in days, used when trial is true
     * @param bigDesc          HTML for the about screen, with "{0}" where the price goes
     */
    public Subscription(int months, String sku, String title, String priceExplanation, boolean trial, int trialPeriod, String bigDesc) {
        this.months = months;
        this.sku = sku;
        this.title = title;
        this.priceExplanation = priceExplanation;
        this.trial = trial;
        this.trialPeriod = trialPeriod;
        this.bigDesc = bigDesc;
    }

    public int getMonths() {
        return months;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPriceExplanation() {
        return priceExplanation;
    }

    public boolean hasTrial() {
        return trial;
    }

    public int getTrialPeriod() {
        return trialPeriod;
    }

    public String getBigDesc() {
        return bigDesc;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Price times one million, e.g. 5990000 means 5.99.
     */
    public long getPriceMicros() {
        return priceMicros;
    }

    public void setPriceMicros(long priceMicros) {
        this.priceMicros = priceMicros;
    }
}
