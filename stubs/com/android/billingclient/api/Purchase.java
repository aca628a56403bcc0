package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Google Play Billing's Purchase (see BillingClient). Only a test that set the store
 * to paid gets one. Its original JSON carries orderId, packageName, productId, purchaseTime,
 * purchaseToken and autoRenewing; its signature is empty, since no key exists to sign with.
 */
public class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    final String sku;
    final boolean autoRenewing;
    boolean acknowledged;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final String originalJson;

    Purchase(String packageName, String sku, boolean autoRenewing) {
        this.sku = sku;
        this.autoRenewing = autoRenewing;
        String json;
        try {
            json = new JSONObject().put("orderId", "local." + purchaseToken).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", purchaseToken).put("autoRenewing", autoRenewing).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        originalJson = json;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return "";
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
