/*
 * Checks the Play billing provider against the billing client's in-process store under
 * Robolectric, where posted tasks wait until idle() runs them. setUp gives Globals an activity,
 * empties the static store, adds two in-app products and two subscriptions, and builds a connected
 * provider. Purchases go through buy, which arms TestStore.payNextFlow before startPurchase so
 * that the posted outcome is paid. Assertions compare the Recorder's lines, often cut short by
 * callHeads; the expected purchase statuses are 0 paid, 1 failed, 2 canceled, 3 pending and 4
 * restored.
 */
package com.cydevan.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.TestStore;
import com.cydevan.fusion.Globals;
import com.cydevan.rcs.ads.Recorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingProviderTest {
    private static final String[] SKUS = {"gem", "coins"};
    private static final String[] SUBS = {"monthly", "yearly"};

    private final Recorder recorder = new Recorder();
    private GooglePlayBillingProvider provider;

    @Before
    public void setUp() throws JSONException {
        Globals.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // The store's lists and serviceResponse are static, so without this reset a purchase or
        // error code from one test would leak into the next.
        BillingClient.resetStore();
        // Only gem carries every field, which initializeAnswersTheCatalog reads back; coins has
        // just an id and a type.
        BillingClient.addProduct(new SkuDetails("{productId: gem, type: inapp, title: Gem, price: '$1.99',"
            + " description: 'A gem', price_currency_code: USD, price_amount_micros: 1990000}"));
        BillingClient.addProduct(new SkuDetails("{productId: coins, type: inapp}"));
        // subscriptionPeriod is an ISO 8601 period; P12M is expected in the catalog as unit Month
        // with count 12.
        BillingClient.addProduct(new SkuDetails("{productId: monthly, type: subs, subscriptionPeriod: P1M}"));
        BillingClient.addProduct(new SkuDetails("{productId: yearly, type: subs, subscriptionPeriod: P12M}"));
        provider = connectedProvider(SUBS);
    }

    /**
     * initialize is answered only after idle() runs the setup callback that startConnection posts,
     * so a provider returned here has already recorded its catalog callback.
     */
    private GooglePlayBillingProvider connectedProvider(String[] subIds) {
        GooglePlayBillingProvider initialized = new GooglePlayBillingProvider(recorder, "account");
        initialized.initialize(SKUS, subIds);
        idle();
        return initialized;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Purchase> owned(String skuType) {
        return BillingClient.newBuilder(Globals.getActivity()).build().queryPurchases(skuType).getPurchasesList();
    }

    /** Buys through the provider with the store made to pay, and returns the store's purchase. */
    private Purchase buy(String productId, int purchaseState) {
        // Without this, the store's posted outcome is USER_CANCELED; the next launchBillingFlow
        // reads the value and clears it.
        TestStore.payNextFlow(purchaseState);
        provider.startPurchase(productId);
        idle();
        // The newest purchase of the product's type is last because the store appends; if none is
        // owned, get(-1) throws.
        List<Purchase> ofType = owned(Arrays.asList(SUBS).contains(productId)
            ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
        return ofType.get(ofType.size() - 1);
    }

    /** The recorded calls, each cut to its name and its first two arguments. */
    private List<String> callHeads() {
        List<String> heads = new ArrayList<>();
        // Tokens, receipts and signatures differ on each run, so each line keeps at most three
        // words: "onPurchase 3 coins <token> <json> <sig>" becomes "onPurchase 3 coins", while
        // "onRestoreSuccess" stays whole.
        for (String call : recorder.calls) {
            String[] words = call.split(" ");
            heads.add(String.join(" ", Arrays.asList(words).subList(0, Math.min(3, words.length))));
        }
        return heads;
    }

    @Test
    public void initializeAnswersTheCatalog() throws JSONException {
        // Index 0 is setUp's callback; after its prefix comes a JSON array with one entry per
        // requested product, the two SKUS plus the two SUBS.
        JSONArray catalog = new JSONArray(recorder.calls.get(0).substring("onInitializeSuccess ".length()));
        assertEquals(4, catalog.length());
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject entry = catalog.getJSONObject(i);
            String name = entry.getString("storeProductName");
            if (name.equals("gem")) {
                assertEquals("Gem $1.99 A gem USD 1990000", entry.getString("localizedTitle") + " "
                    + entry.getString("localizedPrice") + " " + entry.getString("localizedDesc") + " "
                    + entry.getString("currencyCode") + " " + entry.getLong("priceAmountMicros"));
                assertFalse(entry.has("subsPeriodUnit"));
            } else if (name.equals("yearly")) {
                assertEquals("Month 12", entry.getString("subsPeriodUnit") + " " + entry.getInt("subsPeriodNUnits"));
            }
        }
    }

    @Test
    public void initializeReportsAFailedDetailsQuery() {
        // querySkuDetailsAsync now answers with this code and a null list; the provider is already
        // connected, so the error is expected at index 1 without idle(), after setUp's success.
        BillingClient.serviceResponse = BillingResponseCode.SERVICE_UNAVAILABLE;
        provider.initialize(SKUS, SUBS);
        assertEquals("onInitializeError Failed to query iaps: " + BillingResponseCode.SERVICE_UNAVAILABLE,
            recorder.calls.get(1));
    }

    @Test
    public void waitingRequestsFailOnFailedSetupDisconnectOrMissingFeature() {
        recorder.calls.clear();
        GooglePlayBillingProvider unconnected = new GooglePlayBillingProvider(recorder, "account");
        // Requests made before setup finishes wait: the ERROR setup result fails the waiting
        // restore, the disconnect fails the waiting initialize, and with FEATURE_NOT_SUPPORTED the
        // last provider's restore fails once idle() finishes its connection.
        unconnected.restorePurchases();
        unconnected.onBillingSetupFinished(new BillingResult(BillingResponseCode.ERROR));
        unconnected.initialize(SKUS, SUBS);
        unconnected.onBillingServiceDisconnected();
        BillingClient.serviceResponse = BillingResponseCode.FEATURE_NOT_SUPPORTED;
        new GooglePlayBillingProvider(recorder, "account").restorePurchases();
        idle();
        assertEquals(Arrays.asList("onRestoreError", "onInitializeError BillingClient connection error",
            "onRestoreError"), recorder.calls);
    }

    @Test
    public void startPurchaseReportsCanceledWhenUnpaidAndSuccessWhenPaid() {
        recorder.calls.clear();
        // No payNextFlow here, so the posted outcome is a cancel, expected as status 2 with an
        // empty token, receipt and signature, which leave three trailing spaces.
        provider.startPurchase("gem");
        idle();
        Purchase purchase = buy("gem", Purchase.PurchaseState.PURCHASED);
        assertEquals(Arrays.asList("onPurchase 2 gem   ", "onPurchase 0 gem " + purchase.getPurchaseToken() + " "
            + purchase.getOriginalJson() + " " + purchase.getSignature()), recorder.calls);
    }

    @Test
    public void startPurchaseReportsFailedAndPending() {
        recorder.calls.clear();
        // A product outside the catalog is expected to fail with status 1 before any idle().
        provider.startPurchase("unknown");
        provider.startPurchase("gem");
        // The direct ITEM_UNAVAILABLE answer fails gem; the cancel that the store then posts for
        // the same flow at idle() has no line in the expected list.
        provider.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE), null);
        idle();
        buy("coins", Purchase.PurchaseState.PENDING);
        assertEquals(Arrays.asList("onPurchase 1 unknown", "onPurchase 1 gem", "onPurchase 3 coins"), callHeads());
    }

    @Test
    public void buyingAnotherSubscriptionReplacesTheOwnedOne() {
        buy("monthly", Purchase.PurchaseState.PURCHASED);
        // The store drops the purchase whose token arrives as the old token, so a single remaining
        // subscription means the provider passed the owned monthly token.
        buy("yearly", Purchase.PurchaseState.PURCHASED);
        List<Purchase> subs = owned(BillingClient.SkuType.SUBS);
        assertEquals(1, subs.size());
        assertEquals("yearly", subs.get(0).getSku());
    }

    @Test
    public void acknowledgePurchaseTakesOnlySeenTokensAndCanBeRetried() {
        Purchase purchase = buy("gem", Purchase.PurchaseState.PURCHASED);
        // A second provider that never saw this token is expected to leave it unacknowledged.
        connectedProvider(SUBS).acknowledgePurchase(purchase.getPurchaseToken());
        idle();
        assertFalse(purchase.isAcknowledged());
        provider.dispose();
        idle();
        // After dispose, this acknowledge does not complete even when a disconnect follows; the
        // next call on the same provider does complete, after idle().
        provider.acknowledgePurchase(purchase.getPurchaseToken());
        provider.onBillingServiceDisconnected();
        idle();
        assertFalse(purchase.isAcknowledged());
        provider.acknowledgePurchase(purchase.getPurchaseToken());
        idle();
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void consumePurchaseRemovesItFromTheStore() {
        Purchase purchase = buy("gem", Purchase.PurchaseState.PURCHASED);
        provider.consumePurchase(purchase.getPurchaseToken());
        idle();
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
    }

    @Test
    public void restorePurchasesReportsInAppThenSubscriptionsWhenInitializedWithThem() {
        buy("gem", Purchase.PurchaseState.PURCHASED);
        buy("coins", Purchase.PurchaseState.PENDING);
        buy("monthly", Purchase.PurchaseState.PURCHASED);
        GooglePlayBillingProvider withoutSubs = connectedProvider(new String[0]);
        recorder.calls.clear();
        // Both restores answer without idle(): owned purchases come as status 4 when purchased and
        // 3 when pending, in-app before subscriptions, then onRestoreSuccess; withoutSubs,
        // initialized with no subscriptions, is expected to leave out monthly.
        provider.restorePurchases();
        withoutSubs.restorePurchases();
        assertEquals(Arrays.asList("onPurchase 4 gem", "onPurchase 3 coins", "onPurchase 4 monthly", "onRestoreSuccess",
            "onPurchase 4 gem", "onPurchase 3 coins", "onRestoreSuccess"), callHeads());
    }

    @Test
    public void disposeEndsTheConnection() {
        recorder.calls.clear();
        provider.dispose();
        provider.restorePurchases();
        // After dispose, the restore waits for a new connection, whose setup callback only idle()
        // delivers.
        assertTrue(recorder.calls.isEmpty());
        idle();
        assertEquals(Arrays.asList("onRestoreSuccess"), recorder.calls);
    }
}
