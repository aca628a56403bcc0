package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for android-inapp-billing-v3's BillingProcessor (com.anjlab.android.iab.v3; the store
 * cannot be reached here). The service counts as available and initialize() succeeds; listing
 * details are answered for every product asked, at the price a test set or at the default 4.99
 * USD (subscriptions: one month); nothing is owned, and purchase() and subscribe() end unpaid, as
 * if the user cancelled (onBillingError with BILLING_RESPONSE_RESULT_USER_CANCELED). No key is
 * checked or made. The handler's calls are posted to the main looper.
 *
 * TEST HOOK: the package-private static setPrice below is for tests only.
 */
public class BillingProcessor {
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /** productId -> {price, currency code}, as set by a test. */
    private static final Map<String, Object[]> prices = new HashMap<>();

    /** Test hook: the price answered for productId. */
    static void setPrice(String productId, double priceValue, String currencyCode) {
        prices.put(productId, new Object[]{priceValue, currencyCode});
    }

    private final IBillingHandler handler;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    private static void post(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }

    public void initialize() {
        post(() -> {
            if (handler != null)
                handler.onBillingInitialized();
        });
    }

    public void release() {
    }

    public boolean purchase(Activity activity, String productId) {
        return cancelled();
    }

    public boolean subscribe(Activity activity, String productId) {
        return cancelled();
    }

    private boolean cancelled() {
        post(() -> {
            if (handler != null)
                handler.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
        });
        return true;
    }

    public boolean consumePurchase(String productId) {
        return false;
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<>();
    }

    public List<String> listOwnedSubscriptions() {
        return new ArrayList<>();
    }

    public SkuDetails getPurchaseListingDetails(String productId) {
        return details(productId, null);
    }

    public SkuDetails getSubscriptionListingDetails(String productId) {
        return details(productId, "P1M");
    }

    public List<SkuDetails> getPurchaseListingDetails(ArrayList<String> productIds) {
        List<SkuDetails> list = new ArrayList<>();
        for (String productId : productIds)
            list.add(getPurchaseListingDetails(productId));
        return list;
    }

    public List<SkuDetails> getSubscriptionListingDetails(ArrayList<String> productIds) {
        List<SkuDetails> list = new ArrayList<>();
        for (String productId : productIds)
            list.add(getSubscriptionListingDetails(productId));
        return list;
    }

    private static SkuDetails details(String productId, String subscriptionPeriod) {
        Object[] price = prices.get(productId);
        double value = price == null ? 4.99 : (Double) price[0];
        String currency = price == null ? "USD" : (String) price[1];
        return new SkuDetails(productId, value, currency, subscriptionPeriod);
    }
}
