package com.anjlab.android.iab.v3;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Stand-in for android-inapp-billing-v3's SkuDetails (see BillingProcessor): a product's price.
 */
public class SkuDetails {
    public final String productId;
    public final String priceText;
    public final String currency;
    public final Double priceValue;
    public final String subscriptionPeriod;

    SkuDetails(String productId, double priceValue, String currency, String subscriptionPeriod) {
        this.productId = productId;
        this.priceValue = priceValue;
        this.currency = currency;
        this.subscriptionPeriod = subscriptionPeriod;
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        this.priceText = format.format(priceValue);
    }
}
