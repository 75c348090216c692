// Stand-in for the Play Billing 3.x library, not the real one (see README): the store is in this process.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A client of the store on this machine. The store's products are added by a test or the example;
 * a billing flow stays unpaid: nothing here makes it pay, only test code under src/test sets s_nextPurchaseState.
 */
public class BillingClient {
    public interface SkuType {
        String INAPP = "inapp", SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    public interface BillingResponseCode {
        int OK = 0, ERROR = 1, ITEM_ALREADY_OWNED = 2, ITEM_NOT_OWNED = 3, USER_CANCELED = 4,
            SERVICE_TIMEOUT = 5, SERVICE_UNAVAILABLE = 6, BILLING_UNAVAILABLE = 7,
            FEATURE_NOT_SUPPORTED = 8, ITEM_UNAVAILABLE = 9, DEVELOPER_ERROR = 10,
            SERVICE_DISCONNECTED = 11;
    }

    private static final List<SkuDetails> s_products = new ArrayList<>();
    private static final List<Purchase> s_owned = new ArrayList<>();
    /** The next flow's paid purchase state; null (unpaid) unless test code sets it. */
    static Integer s_nextPurchaseState;
    /** The store service's answer to isFeatureSupported and querySkuDetailsAsync. */
    public static int serviceResponse = BillingResponseCode.OK;

    public static void addProduct(SkuDetails details) {
        s_products.add(details);
    }

    public static void resetStore() {
        s_products.clear();
        s_owned.clear();
        s_nextPurchaseState = null;
        serviceResponse = BillingResponseCode.OK;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener m_listener;

        /**
         * This has no effect here; Play Billing's build throws when pending purchases were not
         * enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            m_listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(m_listener);
        }
    }

    private final PurchasesUpdatedListener m_listener;
    private final Handler m_main = new Handler(Looper.getMainLooper());
    private boolean m_ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        m_listener = listener;
    }

    public boolean isReady() {
        return m_ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        m_main.post(() -> {
            m_ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        m_ready = false;
    }

    /**
     * The feature name is ignored and serviceResponse is returned, whereas the library checks the
     * named feature.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(serviceResponse);
    }

    /**
     * The listener is called before this returns, while the library answers later on the main
     * thread; acknowledgePurchase and consumeAsync below behave the same way.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : s_products) {
            if (details.getType().equals(params.m_type) && params.m_skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        boolean ok = serviceResponse == BillingResponseCode.OK;
        listener.onSkuDetailsResponse(new BillingResult(serviceResponse), ok ? found : null);
    }

    /** The outcome reaches the PurchasesUpdatedListener after this returns, as the real flow's does. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown and s_nextPurchaseState alone decides the outcome, unlike
        // the library, which shows Play's purchase screen to the user.
        Integer state = s_nextPurchaseState;
        s_nextPurchaseState = null;
        m_main.post(() -> {
            if (state == null) {
                m_listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            s_owned.remove(find(params.m_oldToken));
            Purchase purchase = new Purchase(params.m_details, state);
            s_owned.add(purchase);
            m_listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                Collections.singletonList(purchase));
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : s_owned) {
            if (purchase.m_details.getType().equals(skuType)) {
                purchases.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = find(params.m_token);
        if (purchase != null) {
            purchase.m_acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(
            purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean owned = s_owned.remove(find(params.m_token));
        listener.onConsumeResponse(new BillingResult(
            owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.m_token);
    }

    private static Purchase find(String token) {
        for (Purchase purchase : s_owned) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }
}
