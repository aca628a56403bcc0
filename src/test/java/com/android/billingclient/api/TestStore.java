package com.android.billingclient.api;

/**
 * Test code's hold on the billing stand-in: only tests may set the store to paid.
 */
public final class TestStore {
    private TestStore() {
    }

    public static void setPaid(boolean paid) {
        BillingClient.setPaid(paid);
    }

    public static void setPrice(String sku, long priceAmountMicros, String currencyCode, String subscriptionPeriod) {
        BillingClient.setSkuDetails(sku, priceAmountMicros, currencyCode, subscriptionPeriod);
    }

    public static void reset() {
        BillingClient.reset();
    }
}
