/*
 * Wraps the Play Billing client so a caller can load a product catalog, buy, acknowledge, consume
 * and restore items, with every outcome reported through the nested Listener. Each public
 * operation is wrapped by runRequest as a pair of success and failure runnables. The pair runs at
 * once if the client is ready; otherwise it is queued and a connection is started. The connection
 * callbacks then drain that queue, running the success runnable on a usable connection and the
 * failure runnable otherwise. Shared state tracks the fetched product details, the product ids
 * whose purchase flows were launched, and the purchase tokens still unacknowledged.
 */
package com.cydevan.beacon;

import android.util.Log;
import android.util.Pair;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cydevan.fusion.Globals;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingProvider implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "PlayBilling";

    /**
     * Callback surface for results; onPurchase receives a PurchaseStatus code as its int status
     * and empty strings, never null, for absent token, receipt or signature.
     */
    public interface Listener {
        void onInitializeSuccess(String catalog);
        void onInitializeError(String message);
        void onPurchase(int status, String skuId, String token, String receipt, String signature);
        void onRestoreSuccess();
        void onRestoreError();
    }

    private Listener m_listener;
    private String m_accountId;
    private BillingClient m_client;
    private HashMap<String, SkuDetails> m_skuDetails;
    /**
     * Requests waiting for a connection, each as a pair of success runnable and failure runnable;
     * emptied by onBillingSetupFinished or onBillingServiceDisconnected.
     */
    private Queue<Pair<Runnable, Runnable>> m_reqs = new ArrayDeque<>();
    /**
     * Product ids whose billing flow launched with OK, in launch order; each onPurchasesUpdated
     * removes the oldest entry and uses it only when the update carries no purchase list.
     */
    private Queue<String> m_pending = new ArrayDeque<>();
    /**
     * Purchase tokens seen without acknowledgement; acknowledgePurchase ignores any token not in
     * this set.
     */
    private HashSet<String> m_unacked = new HashSet<>();
    /**
     * Set when initialize was given subscription ids, so restorePurchases also queries
     * subscriptions.
     */
    private boolean m_hasSubs;

    /**
     * Each constant's value equals its ordinal because they are declared in order 0 to 4, which is
     * what lets fromInt index values() directly; an int outside 0..4 throws
     * ArrayIndexOutOfBoundsException.
     */
    private enum PurchaseStatus {
        SUCCESS(0),
        FAILED(1),
        CANCELED(2),
        PENDING(3),
        RESTORED(4);

        private final int value;

        private PurchaseStatus(int value) {
            this.value = value;
        }

        public static PurchaseStatus fromInt(int i) {
            return values()[i];
        }

        public int intValue() {
            return value;
        }
    };

    public GooglePlayBillingProvider(Listener listener, String accountId) {
        m_listener = listener;
        m_accountId = accountId;
        // Pending purchases must be enabled for the client to deliver purchases in the PENDING
        // state that reportPurchase maps to PurchaseStatus.PENDING.
        m_client = BillingClient.newBuilder(Globals.getActivity())
            .enablePendingPurchases()
            .setListener(this)
            .build();
    }

    public void dispose() {
        // Ends the connection only when it is ready; queued requests are left in m_reqs.
        Globals.runOnUiThread(() -> {
            if (m_client.isReady()) {
                m_client.endConnection();
            }
        });
    }

    /**
     * Fetches in-app details first and subscription details only after the in-app query succeeds,
     * so onInitializeSuccess fires once both lists are in m_skuDetails; any failed step calls
     * onInitializeError and stops.
     */
    public void initialize(String[] skuIds, String[] subIds) {
        List<String> skuIdsList = Arrays.asList(skuIds);
        List<String> subIdsList = Arrays.asList(subIds);

        runRequest(() -> {
            // The map is rebuilt on each initialize, so a later call drops details from an earlier
            // one.
            m_skuDetails = new HashMap<>();
            querySkuDetails(BillingClient.SkuType.INAPP, skuIdsList, (result, details) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null) {
                    for (SkuDetails det : details) {
                        m_skuDetails.put(det.getSku(), det);
                    }
                    DEBUG(TAG, "Got details for " + details.size() + " in-app entries");
                    // With an empty subscription list the catalog is finished from in-app entries
                    // alone and m_hasSubs stays false.
                    if (subIds != null && subIds.length > 0) {
                        m_hasSubs = true;
                        querySkuDetails(BillingClient.SkuType.SUBS, subIdsList, (res, dets) -> {
                           if (res.getResponseCode() == BillingClient.BillingResponseCode.OK && dets != null) {
                               DEBUG(TAG, "Got details for " + dets.size() + " subs entries");
                               for (SkuDetails det: dets) {
                                   m_skuDetails.put(det.getSku(), det);
                               }
                               completeInit();
                           } else {
                               m_listener.onInitializeError("Failed to query subs: " + res.getResponseCode());
                           }
                        });
                    } else {
                        completeInit();
                    }
                } else {
                    m_listener.onInitializeError("Failed to query iaps: " + result.getResponseCode());
                }
            });
        }, () -> {
            m_listener.onInitializeError("BillingClient connection error");
        });
    }

    /**
     * Requires a completed initialize, because m_skuDetails is created there; an unknown product
     * id is reported as FAILED at once without touching the client.
     */
    public void startPurchase(String productId) {
        SkuDetails details = m_skuDetails.get(productId);
        if (details == null) {
            Log.e(TAG, "Unable to purchase " + productId + ": SKU details not available");
            reportFailedPurchase(PurchaseStatus.FAILED, productId);
            return;
        }

        BillingFlowParams.Builder paramBuilder = BillingFlowParams.newBuilder()
            .setSkuDetails(details)
            .setObfuscatedAccountId(m_accountId);

        final String toBuySku = details.getSku();
        // The product type decides whether an owned subscription may need to be replaced by this
        // purchase.
        final boolean isSubscription = details.getType().equals(BillingClient.SkuType.SUBS);

        runRequest(() -> {
            String oldSkuId = null;
            String oldPurchaseToken = null;
            if (isSubscription) {
                // Runs inside the request runnable, so the client is connected when the
                // synchronous query is made.
                Purchase.PurchasesResult res = m_client.queryPurchases(BillingClient.SkuType.SUBS);
                if (res.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<Purchase> purchases = res.getPurchasesList();
                    if (purchases != null && !purchases.isEmpty()) {
                        // The last owned subscription is the one to be replaced
                        Purchase purchase = purchases.get(purchases.size() - 1);
                        oldSkuId = purchase.getSku();
                        oldPurchaseToken = purchase.getPurchaseToken();
                    }
                }

                // Buying the same subscription again, or owning none, leaves the params without an
                // old SKU, so no replacement is requested.
                if (oldSkuId != null && !oldSkuId.isEmpty() && !toBuySku.equals(oldSkuId)) {
                    DEBUG(TAG, "Replacing " + oldSkuId + " with " + toBuySku);
                    paramBuilder.setOldSku(oldSkuId, oldPurchaseToken);
                }
            }

            BillingFlowParams params = paramBuilder.build();
            BillingResult result = m_client.launchBillingFlow(Globals.getActivity(), params);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                DEBUG(TAG, "launchBillingFlow succeeded");
                // The final result arrives later in onPurchasesUpdated, which pairs it with this
                // queued product id.
                m_pending.add(productId);
            } else {
                Log.e(TAG, "launchBillingFlow failed");
                reportFailedPurchase(PurchaseStatus.FAILED, productId);
            }
        }, () -> {
            reportFailedPurchase(PurchaseStatus.FAILED, productId);
        });
    }

    /**
     * Only tokens seen in onPurchasesUpdated or restorePurchases and not yet acknowledged are
     * sent; the token leaves m_unacked only when the acknowledgement returns OK, so a failed one
     * can be retried.
     */
    public void acknowledgePurchase(String purchaseToken) {
        if (!m_unacked.contains(purchaseToken)) {
            return;
        }

        DEBUG(TAG, "acknowledgePurchase called for " + purchaseToken);

        AcknowledgePurchaseParams ackPurchase = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();

        runRequest(() -> {
            m_client.acknowledgePurchase(ackPurchase,
                result -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    DEBUG(TAG, "Ack success!");
                    m_unacked.remove(purchaseToken);
                } else {
                    Log.e(TAG, "Ack failed: " + responseToString(result.getResponseCode()));
                }
            });
        }, () -> {
            Log.e(TAG, "Ack failed");
        });
    }

    /**
     * Unlike acknowledgePurchase, this sends any token; a successful consume also clears it from
     * m_unacked so a later acknowledge call for it is skipped.
     */
    public void consumePurchase(String purchaseToken) {
        DEBUG(TAG, "consumePurchase called for " + purchaseToken);

        final ConsumeParams consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();

        runRequest(() -> {
            m_client.consumeAsync(consumeParams, ((result, outToken) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    DEBUG(TAG, "Consume success!");
                    if (m_unacked.contains(purchaseToken)) {
                        m_unacked.remove(purchaseToken);
                    }
                } else {
                    Log.e(TAG, "Consume failed: " + responseToString(result.getResponseCode()));
                }
            }));
        }, () -> {
            Log.e(TAG, "Consume failed");
        });
    }

    /**
     * Reports every owned in-app purchase, then every owned subscription when m_hasSubs is set,
     * each as RESTORED (or PENDING), and only then calls onRestoreSuccess; a non-OK query result
     * calls onRestoreError after any purchases already reported.
     */
    public void restorePurchases() {
        runRequest(() -> {
            Purchase.PurchasesResult res = m_client.queryPurchases(BillingClient.SkuType.INAPP);
            if (res.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : res.getPurchasesList()) {
                    if (!purchase.isAcknowledged()) {
                        m_unacked.add(purchase.getPurchaseToken());
                    }
                    reportPurchase(PurchaseStatus.RESTORED, purchase);
                }

                if (!m_hasSubs) {
                    m_listener.onRestoreSuccess();
                    return;
                }

                res = m_client.queryPurchases(BillingClient.SkuType.SUBS);
                if (res.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : res.getPurchasesList()) {
                        if (!purchase.isAcknowledged()) {
                            m_unacked.add(purchase.getPurchaseToken());
                        }
                        reportPurchase(PurchaseStatus.RESTORED, purchase);
                    }

                    m_listener.onRestoreSuccess();
                } else {
                    m_listener.onRestoreError();
                }
            } else {
                m_listener.onRestoreError();
            }
        }, () -> {
            m_listener.onRestoreError();
        });
    }

    /**
     * Treats support for subscription updates as the minimum billing level; onBillingSetupFinished
     * fails the connection without it.
     */
    private boolean isIABv6OrNewer() {
        return (m_client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE)
            .getResponseCode() == BillingClient.BillingResponseCode.OK);
    }

    /**
     * Readiness is checked inside the runnable passed to Globals.runOnUiThread, so the request
     * either runs then or is queued to wait for the next connection callback.
     */
    private void runRequest(Runnable runnable, Runnable failureCb) {
        Globals.runOnUiThread(() -> {
           if (m_client.isReady()) {
               runnable.run();
           } else {
               m_reqs.add(Pair.create(runnable, failureCb));
               // Every queued request starts a connection; all queued pairs are resolved together
               // by the next setup or disconnect callback.
               m_client.startConnection(this);
           }
        });
    }

    /**
     * The listener runs only after the client answers; a connection failure reports an
     * initialization error instead of calling it.
     */
    private void querySkuDetails(String skuType, List<String> productIds, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
            .setSkusList(productIds)
            .setType(skuType)
            .build();
        runRequest(() -> {
            m_client.querySkuDetailsAsync(params, listener);
        }, () -> {
            m_listener.onInitializeError("BillingClient connection error");
        });
    }

    /**
     * Serialization errors are turned into onInitializeError, so the listener gets exactly one of
     * the two initialization callbacks per completed query chain.
     */
    private void completeInit() {
        try {
            m_listener.onInitializeSuccess(detailsToString(m_skuDetails.values()));
        } catch (JSONException ex) {
            m_listener.onInitializeError("Failed to serialize catalog: " + ex.getMessage());
        }
    }

    private void reportPurchase(PurchaseStatus status, Purchase purchase) {
        String skuId = purchase.getSku();
        String receipt = purchase.getOriginalJson();
        String sig = purchase.getSignature();
        String token = purchase.getPurchaseToken();

        // A purchase still awaiting payment overrides the caller's status, whether SUCCESS,
        // FAILED, CANCELED or RESTORED.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            status = PurchaseStatus.PENDING;
        }

        m_listener.onPurchase(status.intValue(), skuId != null ? skuId : "",
            token != null ? token : "",
            receipt != null ? receipt : "",
            sig != null ? sig : "");
    }

    /**
     * Used when no Purchase object exists; only the product id is known, so the other fields are
     * empty strings.
     */
    private void reportFailedPurchase(PurchaseStatus status, String productId) {
        m_listener.onPurchase(status.intValue(), productId, "", "", "");
    }

    /**
     * Maps OK to SUCCESS and USER_CANCELED to CANCELED, with every other code FAILED. For example,
     * a USER_CANCELED result with no purchases while "gold" heads m_pending reports onPurchase(2,
     * "gold", "", "", "").
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        final int code = result.getResponseCode();
        DEBUG(TAG, "onPurchasesUpdated: Response=" + responseToString(code));

        // Removed even when purchases are present, so each update consumes one launched product id
        // and the queue stays aligned with launches.
        String pending = m_pending.isEmpty() ? null : m_pending.remove();

        final PurchaseStatus status;
        if (code == BillingClient.BillingResponseCode.OK) {
            status = PurchaseStatus.SUCCESS;
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            status = PurchaseStatus.CANCELED;
        } else {
            status = PurchaseStatus.FAILED;
        }

        if (purchases == null) {
            Log.e(TAG, "Got no purchases...");
            if (pending != null) {
                reportFailedPurchase(status, pending);
            }
        } else {
            for (Purchase purchase : purchases) {
                // Unacknowledged tokens are recorded before reporting so the listener can call
                // acknowledgePurchase for them right away from its callback.
                if (!purchase.isAcknowledged()) {
                    m_unacked.add(purchase.getPurchaseToken());
                }

                reportPurchase(status, purchase);
            }
        }
    }

    /**
     * A connection counts as usable only if setup returned OK and the subscription update feature
     * is supported; either way every queued request is resolved, success runnables on a usable
     * connection and failure runnables otherwise.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        boolean result;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            DEBUG(TAG, "Billing client connected!");
            if (isIABv6OrNewer()) {
                result = true;
            } else {
                Log.e(TAG, "IAB version is too old, initialization failed!");
                result = false;
            }
        } else {
            Log.e(TAG, "Got responseCode: " + billingResult.getResponseCode());
            result = false;
        }

        while (!m_reqs.isEmpty()) {
            Pair<Runnable, Runnable> pair = m_reqs.remove();
            if (result) {
                pair.first.run();
            } else {
                pair.second.run();
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.w(TAG, "Billing client disconnected!");
        while (!m_reqs.isEmpty()) {
            Pair<Runnable, Runnable> pair = m_reqs.remove();
            pair.second.run();
        }
    }

    /**
     * Reads the unit letter at the end of an ISO 8601 period. For "P1M", length 3, the last char
     * 'M' gives "Month"; strings of two chars or fewer and unknown letters give null.
     */
    private String subsPeriodGetUnit(String period) {
        if (period.length() > 2) {
            char c = period.charAt(period.length() - 1);
            if (c == 'D') {
                return "Day";
            } else if (c == 'M') {
                return "Month";
            } else if (c == 'W') {
                return "Week";
            } else if (c == 'Y') {
                return "Year";
            }
        }

        return null;
    }

    /**
     * Parses the text between the leading 'P' and the unit letter. "P3M" yields "3" and returns 3,
     * while "P1Y6M" yields "1Y6", which fails to parse and returns 0, as do strings of two chars
     * or fewer.
     */
    private int subsPeriodGetNumberOfUnits(String period) {
        if (period.length() > 2) {
            String numberOfUnits = period.substring(1, period.length() - 1);
            try {
                return Integer.parseInt(numberOfUnits);
            } catch (Exception e) {}
        }

        return 0;
    }

    /**
     * Builds one JSON object per product with localized text, currency code and price in micros
     * (millionths of the currency unit); subscription unit fields are added only when the product
     * has a non-empty subscription period.
     */
    private String detailsToString(Collection<SkuDetails> details) throws JSONException {
        JSONArray arr = new JSONArray();

        for (SkuDetails det : details) {
            JSONObject obj = new JSONObject();
            obj.put("localizedTitle", det.getTitle());
            obj.put("localizedPrice", det.getPrice());
            obj.put("localizedDesc", det.getDescription());
            obj.put("currencyCode", det.getPriceCurrencyCode());
            obj.put("priceAmountMicros", det.getPriceAmountMicros());
            obj.put("storeProductName", det.getSku());

            String subsPeriod = det.getSubscriptionPeriod();
            if (subsPeriod != null && !subsPeriod.isEmpty()) {
                obj.put("subsPeriodUnit", subsPeriodGetUnit(subsPeriod));
                obj.put("subsPeriodNUnits", subsPeriodGetNumberOfUnits(subsPeriod));
            }

            arr.put(obj);
        }

        return arr.toString();
    }

    private static void DEBUG(String TAG, String MSG) {
    }

    /**
     * Turns billing response codes into labels for log messages; codes not listed come back as
     * "UNKNOWN REASON".
     */
    private static String responseToString(int code) {
        switch (code) {
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM ALREADY OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM NOT OWNED";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE TIMEOUT";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING UNAVAILABLE";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE NOT SUPPORTED";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER ERROR";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE DISCONNECTED";
            default:
                return "UNKNOWN REASON";
        }
    }
}
