package com.evsanex.billing;

/** Among the tests alone: sets the billing stand-in to paid, or back to unpaid. */
public final class TestBilling {
    private TestBilling() {
    }

    /** Purchase flows succeed from now on, as a user who pays. */
    public static void setPaid() {
        IabHelper.paid = true;
    }

    public static void reset() {
        IabHelper.paid = false;
        IabHelper.store = new Inventory();
    }
}
