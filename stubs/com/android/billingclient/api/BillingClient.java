package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Billing's BillingClient (the store cannot be reached here). The
 * connection always succeeds; SKU details are answered for every SKU asked, at the price a test
 * set or at the default 4.99 USD (subscriptions: one month); a purchase flow ends unpaid, as if
 * the user cancelled (USER_CANCELED, no purchase). No key is made and nothing is signed. Every
 * answer is posted to the main looper.
 *
 * TEST HOOK: the package-private static methods setSkuDetails, setPaid and reset below are for
 * tests only (a test helper in this package calls them); the app's code cannot reach them. Only
 * setPaid(true) makes a purchase flow end paid: the purchase is then owned (queryPurchases) until
 * consumed.
 */
public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    //region Store state and test hook
    static final long DEFAULT_PRICE_MICROS = 4990000;
    static final String DEFAULT_CURRENCY = "USD";
    static final String DEFAULT_PERIOD = "P1M";

    /** sku -> {price micros, currency code, subscription period}, as set by a test. */
    private static final Map<String, Object[]> prices = new HashMap<>();
    private static boolean paid;
    /** Purchases paid and not consumed, as Play keeps them for the account. */
    private static final List<Purchase> owned = new ArrayList<>();

    /** Test hook: the price the store answers for sku (period: for a subscription, e.g. "P6M"). */
    static void setSkuDetails(String sku, long priceAmountMicros, String currencyCode, String subscriptionPeriod) {
        prices.put(sku, new Object[]{priceAmountMicros, currencyCode, subscriptionPeriod});
    }

    /** Test hook: true makes each later purchase flow end paid; false (the default) cancelled. */
    static void setPaid(boolean paidPurchases) {
        paid = paidPurchases;
    }

    /** Test hook: forgets the prices, the owned purchases and the paid setting. */
    static void reset() {
        prices.clear();
        owned.clear();
        paid = false;
    }
    //endregion

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!connected) {
            post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        boolean subscription = SkuType.SUBS.equals(params.type);
        for (String sku : params.skus) {
            Object[] price = prices.get(sku);
            long micros = price == null ? DEFAULT_PRICE_MICROS : (Long) price[0];
            String currency = price == null ? DEFAULT_CURRENCY : (String) price[1];
            String period = !subscription ? "" : price == null || price[2] == null ? DEFAULT_PERIOD : (String) price[2];
            details.add(new SkuDetails(sku, params.type, micros, currency, period));
        }
        post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected)
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        SkuDetails sku = params.skuDetails;
        if (sku == null)
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        for (Purchase purchase : owned) {
            if (purchase.sku.equals(sku.getSku())) {
                answerFlow(BillingResponseCode.ITEM_ALREADY_OWNED, null);
                return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
        }
        if (paid) {
            Purchase purchase = new Purchase(context.getPackageName(), sku.getSku(), SkuType.SUBS.equals(sku.type));
            owned.add(purchase);
            answerFlow(BillingResponseCode.OK, Collections.singletonList(purchase));
        } else {
            answerFlow(BillingResponseCode.USER_CANCELED, null);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    private void answerFlow(int responseCode, List<Purchase> purchases) {
        if (purchasesUpdatedListener != null)
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(responseCode), purchases));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        // The subscriptions are the auto-renewing purchases.
        for (Purchase purchase : owned) {
            if (purchase.autoRenewing == SkuType.SUBS.equals(skuType))
                list.add(purchase);
        }
        return new Purchase.PurchasesResult(list);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = ownedPurchase(params.purchaseToken);
        if (purchase != null)
            owned.remove(purchase);
        int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> listener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = ownedPurchase(params.purchaseToken);
        if (purchase != null)
            purchase.acknowledged = true;
        int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    private static Purchase ownedPurchase(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken))
                return purchase;
        }
        return null;
    }
}
