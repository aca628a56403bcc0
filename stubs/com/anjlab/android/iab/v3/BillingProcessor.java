package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for android-inapp-billing-v3's BillingProcessor (com.anjlab.android.iab.v3; the store
 * cannot be reached here). The service counts as available and initialize() succeeds; listing
 * details are answered for every product asked, at 4.99 USD (subscriptions: one month); nothing
 * is owned, and purchase() and subscribe() end unpaid, as if the user cancelled (onBillingError
 * with BILLING_RESPONSE_RESULT_USER_CANCELED). No key is checked or made. The handler's calls are
 * posted to the main looper.
 */
public class BillingProcessor {
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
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
        return new SkuDetails(productId, 4.99, "USD", subscriptionPeriod);
    }
}
