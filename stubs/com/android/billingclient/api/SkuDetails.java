package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Stand-in for Google Play Billing's SkuDetails (see BillingClient): a product's price as the
 * stand-in store answers it.
 */
public class SkuDetails {
    private final String sku;
    final String type;
    private final long priceAmountMicros;
    private final String currencyCode;
    private final String subscriptionPeriod;

    SkuDetails(String sku, String type, long priceAmountMicros, String currencyCode, String subscriptionPeriod) {
        this.sku = sku;
        this.type = type;
        this.priceAmountMicros = priceAmountMicros;
        this.currencyCode = currencyCode;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return sku;
    }

    /** The price as shown, e.g. "$4.99". */
    public String getPrice() {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currencyCode));
        return format.format(priceAmountMicros / 1000000.0);
    }

    public String getPriceCurrencyCode() {
        return currencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    /** An ISO 8601 period such as "P1M" for a subscription, "" for a one-time product. */
    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    @Override
    public String toString() {
        try {
            return "SkuDetails: " + new JSONObject().put("productId", sku).put("type", type)
                    .put("price", getPrice()).put("price_amount_micros", priceAmountMicros)
                    .put("price_currency_code", currencyCode).put("subscriptionPeriod", subscriptionPeriod);
        } catch (JSONException e) {
            return "SkuDetails: " + sku;
        }
    }
}
