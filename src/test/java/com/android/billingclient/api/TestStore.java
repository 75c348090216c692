package com.android.billingclient.api;

/** Test code alone makes the stand-in store pay. */
public class TestStore {
    /** The next billing flow is paid, with a purchase in the given state. */
    public static void payNextFlow(int purchaseState) {
        BillingClient.s_nextPurchaseState = purchaseState;
    }
}
