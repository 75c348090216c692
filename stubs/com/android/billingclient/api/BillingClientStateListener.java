// Stand-in for the Play Billing 3.x library, not the real one (see README): the store is in this process.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
