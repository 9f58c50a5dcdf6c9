package com.evsanex.user;

/**
 * Thrown when there are problems buying an item.
 */
public class BillingPurchaseException extends Exception {
    /**
     * Keeps the numeric result given by the thrower alongside the message.
     */
    @SuppressWarnings("unused")
    private final int result;

    public BillingPurchaseException(final int result, final String message) {
        super(message);
        this.result = result;
    }
}
