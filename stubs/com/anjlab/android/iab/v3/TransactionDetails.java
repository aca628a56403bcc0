package com.anjlab.android.iab.v3;

/**
 * Stand-in for android-inapp-billing-v3's TransactionDetails (see BillingProcessor). The stand-in
 * never completes a purchase, so none is ever made.
 */
public class TransactionDetails {
    private TransactionDetails() {
    }
}
